package app.orbital.messenger

import android.content.Context

/** The signed-in server session: access and refresh tokens in their own private prefs; "" when absent. */
class TokenVault(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("orbital_vault", Context.MODE_PRIVATE)

    fun accessToken(): String = prefs.getString("access", "") ?: ""
    fun refreshToken(): String = prefs.getString("refresh", "") ?: ""

    /** commit(), not apply(): ApiClient reads the new pair back at once from other threads. */
    fun save(access: String, refresh: String) {
        prefs.edit().putString("access", access).putString("refresh", refresh).commit()
    }

    fun hasTokens(): Boolean = refreshToken().isNotEmpty()
    fun clear() { prefs.edit().clear().commit() }
}
