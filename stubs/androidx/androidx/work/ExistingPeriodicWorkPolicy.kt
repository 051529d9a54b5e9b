/*
 * Stand-in for androidx.work (not served by the registries here): what to do when a unique
 * periodic work of the same name is already scheduled.
 */
package androidx.work

enum class ExistingPeriodicWorkPolicy {
    /** Leave the work already scheduled alone. */
    KEEP,
}
