package com.lorvania.app.clock

/**
 * The result of a time-gated code: whether it was [accepted], whether it [grantsEntry], why, and
 * whether the clock it was judged by looked [tampered].
 */
internal data class PassedTime(
    val accepted: Boolean,
    val grantsEntry: Boolean,
    val reason: String,
    val tampered: Boolean,
)
