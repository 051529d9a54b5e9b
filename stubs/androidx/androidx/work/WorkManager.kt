/*
 * Stand-in for androidx.work's WorkManager (not served by the registries here), doing the real
 * scheduling in this process: a unique periodic work creates its worker and runs doWork on a
 * background thread at once and then once each period, until it is cancelled. Nothing outlives
 * the process.
 */
package androidx.work

import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class WorkManager private constructor(private val context: Context) {

    private val unique = HashMap<String, ScheduledFuture<*>>()
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "WorkManager").apply { isDaemon = true }
    }

    @Synchronized
    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    ) {
        // KEEP, the one policy: a work of that name that is still scheduled stays as it is.
        if (unique[uniqueWorkName]?.isDone == false) return
        val worker = request.workerClass
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters())
        unique[uniqueWorkName] = executor.scheduleAtFixedRate(
            { runQuietly(worker) }, 0L, request.periodMillis, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun cancelUniqueWork(uniqueWorkName: String) {
        unique.remove(uniqueWorkName)?.cancel(false)
    }

    /** Runs one doWork to its end; a failed run leaves the next period's run in place. */
    private fun runQuietly(worker: CoroutineWorker) {
        val done = CountDownLatch(1)
        suspend { worker.doWork() }.startCoroutine(Continuation(EmptyCoroutineContext) { done.countDown() })
        done.await()
    }

    companion object {
        private var instance: WorkManager? = null

        /** The one WorkManager of the process's application (a new one only for a new application). */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
