package com.alteria.app.update

/**
 * Zero defaults read as never attempted, succeeded or snoozed, so timers never block.
 */
data class UpdatePreferences(
    val lastAttempt: Long = 0,
    val lastSuccess: Long = 0,
    /** versionCode that [lastSuccess] was a check *from*; a different current version invalidates it. */
    val checkedVersion: Int = 0,
    val snoozedAt: Long = 0,
    val ignoredVersion: Int = 0,
)
