package com.lorvania.app.wallpaper

import android.content.Context
import android.os.UserManager
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lorvania.app.util.QuietLog
import java.util.concurrent.TimeUnit

/**
 * Periodic worker that rotates the wallpaper every [PERIOD_HOURS] hours
 * (see [WallpaperRotator.rotate]) while the wallpaper feature is enabled.
 */
class WallpaperWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Always reports success, even when the feature is off or the rotation throws, so WorkManager
     * never retries this run and the next rotation waits for the next period.
     */
    override suspend fun doWork(): Result {
        val context = applicationContext
        // The user may have turned the feature off since this was scheduled.
        if (WallpaperStore.isEnabled(context)) {
            // Any exception from the rotation is caught and only logged, so one failed rotation
            // does not fail the work.
            runCatching { WallpaperRotator.rotate(context) }
                .onFailure { QuietLog.w(TAG, "scheduled rotate failed", it) }
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "LorvaNia/Wallpaper"

        /**
         * The repeat interval passed to the periodic request, so a rotation runs about every 6
         * hours.
         */
        private const val PERIOD_HOURS = 6L

        private const val WORK_NAME = "lorvania_wallpaper_worker"

        /**
         * Returns true only when the unique work was enqueued, and false when the user is still
         * locked or the enqueue throws.
         */
        fun schedule(context: Context): Boolean {
            // Only scheduled once the user has unlocked the device.
            val userUnlocked = context.getSystemService(UserManager::class.java)
                ?.isUserUnlocked == true
            // A missing UserManager gives null, which fails the == true check and so also counts
            // as locked.
            if (!userUnlocked) return false

            // Exceptions from WorkManager.getInstance or the enqueue are logged and turned into
            // false rather than thrown.
            return runCatching {
                val request = PeriodicWorkRequest.Builder(
                    WallpaperWorker::class.java,
                    PERIOD_HOURS,
                    TimeUnit.HOURS,
                ).build()

                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    // KEEP, not REPLACE: re-scheduling leaves an existing periodic schedule untouched.
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
            }.onFailure { QuietLog.w(TAG, "could not schedule the wallpaper worker yet", it) }
                .isSuccess
        }

        /**
         * Unlike schedule, gives no result, and a failure is only logged.
         */
        fun cancel(context: Context) {
            runCatching {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            }.onFailure { QuietLog.w(TAG, "could not cancel the wallpaper worker", it) }
        }
    }
}
