/*
 * Chooses the system installer from candidate package names, each tagged with whether it is a
 * system app, using plain lists only.
 */
package com.lorvania.app.notes

/**
 * Which package is the stock, system installer on this device. Kept pure, no
 * android imports.
 *
 * The system installer does not have a single package name across devices.
 * Trust on a name alone, with no check that it is a system app, would trust
 * a name any APK could declare.
 */
object NotesInstallerRules {

    /**
     * The installer names Android itself ships. Only a candidate that is one
     * of these AND a system app is preferred.
     */
    val KNOWN_INSTALLERS: List<String> = listOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
    )

    /**
     * Picks the system installer from the candidates, each a package name
     * paired with whether it is a system app.
     *
     * Candidates that are not system apps are dropped. Of the rest, a known
     * installer wins, in the order of [KNOWN_INSTALLERS]; otherwise the first
     * system candidate is returned, or null when there is none.
     */
    fun pickSystemInstaller(candidates: List<Pair<String, Boolean>>): String? {
        // Example: for (com.example.a, false), (com.example.installer, true) and
        // (com.android.packageinstaller, true), the first is dropped and the known
        // com.android.packageinstaller wins; without it, com.example.installer would win as the
        // first system candidate. Duplicates keep their first position, and an empty list gives
        // null.
        val systemOnly = candidates.filter { it.second }.map { it.first }.distinct()
        return KNOWN_INSTALLERS.firstOrNull { it in systemOnly } ?: systemOnly.firstOrNull()
    }
}
