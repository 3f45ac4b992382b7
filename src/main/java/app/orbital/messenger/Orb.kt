package app.orbital.messenger

import android.graphics.Color

/** The palette of the current theme: "dark" (default), "light", or a Pro theme of [ProThemes]. */
object Orb {
    var theme = "dark"
    /** The dark theme's background, R.color.orbital_bg, set at start. */
    var darkBg = Color.parseColor("#0B0E1A")

    private fun pick(dark: String, light: String, nebula: String, aurora: String) = when (theme) {
        "light" -> Color.parseColor(light)
        ProThemes.NEBULA -> Color.parseColor(nebula)
        ProThemes.AURORA -> Color.parseColor(aurora)
        else -> Color.parseColor(dark)
    }

    fun bg(): Int = if (theme == "light" || theme in ProThemes.ALL) pick("", "#F4F6FB", "#1A0F2E", "#07201F") else darkBg
    fun card(): Int = pick("#161B2E", "#FFFFFF", "#2A1A47", "#0F3331")
    fun text(): Int = pick("#F2F4FA", "#111827", "#F5EEFF", "#E8FFF9")
    fun muted(): Int = pick("#8A90A6", "#6B7280", "#B9A6D9", "#8FBFB6")
    fun cyan(): Int = pick("#22D3EE", "#0891B2", "#67E8F9", "#2DD4BF")
    fun purple(): Int = pick("#8B5CF6", "#7C3AED", "#C084FC", "#34D399")
}
