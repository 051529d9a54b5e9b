/*
 * Rates a password weak, OK or strong from its length, its number of distinct characters and how
 * many of four character kinds it uses, and allows saving anything that is not weak.
 */
package com.lorvania.app.backup

/**
 * How strong a LorvaNia backup password is, judged from its length and the
 * kind of characters it uses.
 */
internal object BackupPasswordRules {

    /** Anything shorter than this is always weak. */
    const val MIN_LENGTH = 12

    enum class Strength { WEAK, OK, STRONG }

    fun strength(password: CharSequence): Strength {
        val length = password.length
        if (length < MIN_LENGTH) return Strength.WEAK
        // Too few distinct characters is not a password.
        if (password.toSet().size < 5) return Strength.WEAK

        val classes = listOf(
            password.any { it.isLowerCase() },
            password.any { it.isUpperCase() },
            password.any { it.isDigit() },
            password.any { !it.isLetterOrDigit() },
        ).count { it }
        // Example: a 16-character password of lowercase letters and digits has two kinds, so it is
        // STRONG, while an 18-character all-lowercase one stays OK until it reaches 20.
        return when {
            classes == 1 && length < 16 -> Strength.WEAK
            length >= 16 && classes >= 2 -> Strength.STRONG
            length >= 20 -> Strength.STRONG
            else -> Strength.OK
        }
    }

    /** A password may be saved unless it is weak. */
    fun mayBeSaved(password: CharSequence): Boolean = strength(password) != Strength.WEAK
}
