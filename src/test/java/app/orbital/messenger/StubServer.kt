package app.orbital.messenger

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Starts stubs/server (node) once per named instance and gives its URL. */
object StubServer {
    private val started = HashMap<String, String>()

    init {
        // Android's HttpURLConnection sends PATCH (ApiClient.changeUsername); the JVM's, which the
        // Robolectric host uses, refuses it unless its method list allows it.
        val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods), (methods.get(null) as Array<*>).map { it as String }.plus("PATCH").toTypedArray())
    }

    @Synchronized
    fun url(instance: String = "shared", vararg env: Pair<String, String>): String = started.getOrPut(instance) {
        val pb = ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true)
        pb.environment()["PORT"] = "0"
        env.forEach { (k, v) -> pb.environment()[k] = v }
        val p = pb.start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val line = p.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        "http://127.0.0.1:" + line.substringAfterLast(' ').trim()
    }
}

/** Registers a new user at [url] and signs [vault] in as that user; gives the user. */
fun registerUser(url: String, vault: TokenVault): org.json.JSONObject {
    val name = "u" + java.util.UUID.randomUUID().toString().replace("-", "").take(10)
    val r = ApiClient(url).register("Name $name", name, "$name@example.com", "Secret#123")
    vault.save(r.getString("accessToken"), r.getString("refreshToken"))
    return r.getJSONObject("user")
}

/** A context whose preferences (and so Store and TokenVault) are its own: one signed-in user each. */
class UserContext(base: Context, private val tag: String) : ContextWrapper(base) {
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-$tag", mode)
}

/** Runs the main looper until [cond] holds, letting background threads finish their work. */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Every view below [v], depth first. */
fun allViews(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

fun texts(v: View): List<String> = allViews(v).filterIsInstance<TextView>().map { it.text.toString() }

/** The TextView (or Button, or EditText by hint) whose text or hint is [text]. */
fun find(v: View, text: String): TextView =
    allViews(v).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text || it.hint?.toString() == text }
        ?: throw AssertionError("no view with text '$text' in ${texts(v)}")

/** Clicks the nearest view at or above the one showing [text] that listens for clicks. */
fun click(v: View, text: String) {
    var view: View = find(v, text)
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
}
