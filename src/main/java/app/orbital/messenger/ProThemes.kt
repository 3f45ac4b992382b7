package app.orbital.messenger

/** Orbital Pro themes. */
object ProThemes {
    const val NEBULA = "nebula"   // Nebula Purple
    const val AURORA = "aurora"   // Aurora Night
    val ALL = listOf(NEBULA, AURORA)
    /**
     * Unknown ids are returned unchanged as their own label.
     */
    fun label(id: String) = when (id) {
        NEBULA -> "Nebula Purple"
        AURORA -> "Aurora Night"
        else -> id
    }
}
