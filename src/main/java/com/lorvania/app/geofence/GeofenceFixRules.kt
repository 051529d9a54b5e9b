/*
 * Decides whether a location fix can judge the home band, from only its age, its reported accuracy
 * and the fence radius, so callers pass plain numbers and no location type is needed.
 */
package com.lorvania.app.geofence

/**
 * Pure rules for which location fix is good enough to judge an Easy Guard
 * home band. Kept Android-free, with no dependency on
 * android.location.Location.
 */
object GeofenceFixRules {
    /**
     * Past this a fix says nothing about where the phone is now. Easy Guard
     * acts on silence, so a stale fix is never good enough.
     */
    const val MAX_AGE_MILLIS = 15L * 60L * 1000L

    /**
     * The weakest allowance. With a small band, any accuracy under this
     * floor still counts.
     */
    const val MIN_ALLOWED_ACCURACY_METERS = 100f

    /**
     * Whether the fix may be trusted for an Easy Guard home check.
     *
     * Accuracy is judged against the fence radius with a floor. A wide home
     * then is not judged by an accuracy for a small place, and a small home
     * still gets a realistic allowance. Unknown accuracy is never good
     * enough because Easy Guard acts on silence.
     */
    fun usable(
        ageMillis: Long,
        accuracyMeters: Float?,
        radiusMeters: Float,
    ): Boolean {
        // A negative age, such as a fix stamped ahead of the clock, is rejected along with
        // anything older than fifteen minutes; an age of exactly fifteen minutes still passes.
        if (ageMillis < 0L || ageMillis > MAX_AGE_MILLIS) return false
        if (accuracyMeters == null) return false
        // Example: a radius of 40 gives an allowance of 100, so accuracy 80 passes; a radius of
        // 250 gives an allowance of 250, so accuracy 180 passes and accuracy 300 fails.
        val allowed = kotlin.math.max(radiusMeters, MIN_ALLOWED_ACCURACY_METERS)
        return accuracyMeters <= allowed
    }
}
