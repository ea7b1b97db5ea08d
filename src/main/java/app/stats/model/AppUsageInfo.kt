/*
 * Pairs a mutable foreground time with a launch count, both defaulting to zero.
 */
package app.stats.model

data class AppUsageInfo(
    var timeInForeground: Long = 0L,
    val launchCount: Int = 0
)
