/*
 * Return a user-facing message for the first rule an input breaks, or null if it passes every
 * rule.
 */
package app.orbital.messenger

fun usernameError(raw: String): String? {
    // One leading "@" is stripped after trimming, so " @ab12" is checked as "ab12" and fails as
    // too short.
    val u = raw.trim().removePrefix("@")
    return when {
        u.length < 5 -> "Username must be at least 5 characters"
        u.length > 32 -> "Username must be at most 32 characters"
        !u[0].isLetter() -> "Username must start with a letter"
        u.any { !it.isLetterOrDigit() && it != '_' } -> "Only letters, numbers and _ are allowed"
        else -> null
    }
}

fun strongPasswordError(pw: String): String? = when {
    pw.length < 8 -> "Password must be at least 8 characters"
    pw.none { it.isLowerCase() } -> "Password needs a lowercase letter"
    pw.none { it.isUpperCase() } -> "Password needs an uppercase letter"
    pw.none { it.isDigit() } -> "Password needs a number"
    // Any character that is not a letter or digit counts as a symbol, including a space.
    pw.none { !it.isLetterOrDigit() } -> "Password needs a symbol"
    else -> null
}
