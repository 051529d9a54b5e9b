/*
 * Stand-in for androidx.work (not served by the registries here): a worker whose work is a
 * suspending function, with only the members this project calls.
 */
package androidx.work

import android.content.Context

abstract class CoroutineWorker(context: Context, params: WorkerParameters) {

    val applicationContext: Context = context.applicationContext

    /** The work itself; WorkManager calls it on a background thread. */
    abstract suspend fun doWork(): Result

    /** How a run of the work ended. */
    class Result private constructor() {
        companion object {
            fun success(): Result = Result()
        }
    }
}
