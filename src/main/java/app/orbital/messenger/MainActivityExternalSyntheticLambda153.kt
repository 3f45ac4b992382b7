package app.orbital.messenger

import org.json.JSONObject

/**
 * Captured values are passed unchanged, in field order, to the MainActivity handler.
 */
class MainActivityExternalSyntheticLambda153(val `f$0`: MainActivity, val `f$1`: JSONObject, val `f$2`: String, val `f$3`: List<*>, val `f$4`: String, val `f$5`: () -> Any?) : Function0<Any?> {
    override fun invoke(): Any? {
        return MainActivity.`$r8$lambda$ZzwVSKT6HK0RiKiBGWjSE_cHtU8`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`)
    }
}
