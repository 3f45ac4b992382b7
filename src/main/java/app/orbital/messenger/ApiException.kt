package app.orbital.messenger

/** An error from the Orbital backend: HTTP status (0 = network, -1 = local mode), error code and message. */
class ApiException(val status: Int, val code: String, override val message: String) : Exception(message)
