package app.stats.model

import android.app.usage.UsageStatsManager

/**
 * A statistics period: code is what preferences store, intervalType the bucket size asked of
 * UsageStatsManager.queryUsageStats.
 */
enum class StatPeriod(val code: Int, val intervalType: Int) {
    DAY(0, UsageStatsManager.INTERVAL_DAILY),
    YESTERDAY(1, UsageStatsManager.INTERVAL_DAILY),
    WEEK(2, UsageStatsManager.INTERVAL_DAILY),
    MONTH(3, UsageStatsManager.INTERVAL_WEEKLY),
    YEAR(4, UsageStatsManager.INTERVAL_YEARLY),
    YEAR2020(5, UsageStatsManager.INTERVAL_YEARLY),
    YEAR2021(6, UsageStatsManager.INTERVAL_YEARLY);

    companion object {
        /**
         * An unknown code gives DAY.
         */
        @JvmStatic
        fun fromCode(code: Int): StatPeriod = values().firstOrNull { it.code == code } ?: DAY
    }
}
