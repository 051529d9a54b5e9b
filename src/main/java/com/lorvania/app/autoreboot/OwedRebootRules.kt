package com.lorvania.app.autoreboot

/**
 * The rhythm of retries for something owed: a short first retry, then a delay that grows with the
 * age of the debt, up to a bounded longest.
 */
internal object OwedRebootRules {

    /** The first, shortest wait. */
    const val FIRST_RETRY_MILLIS: Long = 60_000L

    /** The longest wait between two retries. */
    const val LONGEST_RETRY_MILLIS: Long = 30L * 60 * 1000

    /** Delay until the next retry: a quarter of the time owed, kept between the two bounds. */
    fun nextRetryMillis(owedForMillis: Long): Long =
        (owedForMillis / 4).coerceIn(FIRST_RETRY_MILLIS, LONGEST_RETRY_MILLIS)
}
