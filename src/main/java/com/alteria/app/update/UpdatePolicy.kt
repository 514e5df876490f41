package com.alteria.app.update

/** Pure rate-limit / reminder decisions for automatic update checks. */
object UpdatePolicy {

    const val DAY = 24L * 60 * 60 * 1000

    private const val RETRY_INTERVAL_MS = 30L * 60 * 1000
    private const val SNOOZE_INTERVAL_MS = 7L * DAY

    /**
     * A zero or negative time counts as never recorded, and a time after now (clock moved back)
     * counts as elapsed, so neither blocks forever.
     */
    private fun passed(at: Long, now: Long, interval: Long): Boolean =
        at <= 0 || now < at || now - at >= interval

    fun shouldCheck(p: UpdatePreferences, current: Int, now: Long): Boolean {
        if (p.checkedVersion != current) return true
        // Needs a full day since the last success and 30 minutes since any attempt; an attempt 20
        // minutes ago still blocks.
        return passed(p.lastSuccess, now, DAY) && passed(p.lastAttempt, now, RETRY_INTERVAL_MS)
    }

    fun shouldRemind(
        info: UpdateInfo,
        p: UpdatePreferences,
        current: Int,
        now: Long,
    ): Boolean {
        if (info.versionCode <= current) return false
        // Only forced updates, or ones that raise the minimum recommended version past the current one.
        val forced = info.force ||
            (info.minRecommendedVersionCode != null &&
                current < info.minRecommendedVersionCode &&
                info.versionCode >= info.minRecommendedVersionCode)
        if (!forced) return false
        // Remind only when there is something actionable: a downloadable APK or a release page.
        return (info.apkUrl != null || info.releaseUrl != null) &&
            info.versionCode != p.ignoredVersion &&
            passed(p.snoozedAt, now, SNOOZE_INTERVAL_MS)
    }
}
