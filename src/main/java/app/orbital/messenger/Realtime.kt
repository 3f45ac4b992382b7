package app.orbital.messenger

import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/**
 * Socket.IO realtime client.
 *
 * Authenticates with the token via `auth: { token }`, then forwards inbound
 * events to onEvent.
 */
class Realtime(
    private val baseUrl: String,
    private val tokenProvider: () -> String,
    // fired on the socket thread
    private val onEvent: (name: String, data: JSONObject) -> Unit,
) {
    private var socket: Socket? = null
    // True once the socket has connected at least once; every later connect is
    // reported as "__reconnected__" instead of "__connected__".
    private var everConnected = false
    // Token put into socket.auth at the last connect. socket.io reconnects under
    // its original auth, so when the provider's token differs from this one a
    // connect_error rebuilds the socket with fresh auth. Same-token errors are
    // left to socket.io's own reconnection.
    private var tokenAtConnect: String = ""

    /**
     * Does nothing while a socket exists. It is synchronized with disconnect because connect_error
     * calls both from the socket thread.
     */
    @Synchronized
    fun connect() {
        if (socket != null) return
        try {
            tokenAtConnect = tokenProvider()
            val opts = IO.Options().apply {
                auth = mapOf("token" to tokenAtConnect)
                transports = arrayOf("websocket", "polling")
                reconnection = true
                timeout = 20000
            }
            val url = baseUrl.trimEnd('/')
            val s = IO.socket(url, opts)
            s.on(Socket.EVENT_CONNECT) {
                // everConnected is never reset, so after a token rebuild the first connect is
                // reported as "__reconnected__".
                val first = !everConnected
                everConnected = true
                onEvent(if (first) "__connected__" else "__reconnected__", JSONObject())
            }
            s.on(Socket.EVENT_CONNECT_ERROR) {
                // Only rebuild when the token changed since the last connect.
                val current = try { tokenProvider() } catch (_: Exception) { "" }
                // An empty token, or a provider that throws, never triggers a rebuild.
                if (current.isNotEmpty() && current != tokenAtConnect) {
                    disconnect(); connect()
                }
            }
            // Only these events are forwarded. A payload that is not a JSONObject arrives as an
            // empty object, and exceptions from onEvent are swallowed.
            for (ev in listOf(
                "ready", "message.new", "message.updated", "message.deleted",
                "message.reaction", "poll.updated", "chat.updated", "messages.read", "typing",
                "call:invite", "call:accept", "call:ice",
                "call:reject", "call:end", "call:busy",
                "friend:request", "friend:accepted", "friend:follow",
            )) {
                s.on(ev) { args ->
                    try { onEvent(ev, (args.firstOrNull() as? JSONObject) ?: JSONObject()) }
                    catch (_: Exception) {}
                }
            }
            // Assigned before connecting so disconnect can reach a half-open socket. On any
            // exception it is reset to null so a later connect retries.
            socket = s
            s.connect()
        } catch (_: Exception) { socket = null }
    }

    fun joinChat(chatId: String) {
        try { socket?.emit("chat.join", JSONObject().put("chatId", chatId)) } catch (_: Exception) {}
    }

    /**
     * Does nothing while no socket exists.
     */
    fun emit(event: String, data: JSONObject) {
        try { socket?.emit(event, data) } catch (_: Exception) {}
    }

    fun isConnected(): Boolean = try { socket?.connected() == true } catch (_: Exception) { false }

    @Synchronized
    fun disconnect() {
        // off() comes first so no handler fires during teardown.
        try { socket?.off(); socket?.disconnect(); socket?.close() } catch (_: Exception) {}
        socket = null
    }
}
