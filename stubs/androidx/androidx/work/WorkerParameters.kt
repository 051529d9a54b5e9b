/*
 * Stand-in for androidx.work (not served by the registries here): what a worker is handed when
 * WorkManager creates it.
 */
package androidx.work

/** The parameters WorkManager hands a worker it creates. */
class WorkerParameters internal constructor()
