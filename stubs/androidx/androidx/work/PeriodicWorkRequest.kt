/*
 * Stand-in for androidx.work (not served by the registries here): a request to run a worker
 * again and again, once each period.
 */
package androidx.work

import java.util.concurrent.TimeUnit

class PeriodicWorkRequest private constructor(
    val workerClass: Class<out CoroutineWorker>,
    val periodMillis: Long,
) {
    class Builder(
        private val workerClass: Class<out CoroutineWorker>,
        private val repeatInterval: Long,
        private val repeatIntervalUnit: TimeUnit,
    ) {
        fun build(): PeriodicWorkRequest =
            PeriodicWorkRequest(workerClass, repeatIntervalUnit.toMillis(repeatInterval))
    }
}
