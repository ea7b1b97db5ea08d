package app.core

import android.content.Context
import org.dradavia.myappstimelite.R

object TimeUtils {

    /**
     * Formats a duration given in seconds as decimal text, e.g. "3725" gives "1 h 2 min 5 s".
     */
    @JvmStatic
    fun formatDurationString(seconds: String, context: Context): String =
        formatDuration(seconds.toLong(), context, true)

    /**
     * Hours and minutes are shown when not zero; seconds when asked for, or when nothing else
     * would be shown.
     */
    @JvmStatic
    fun formatDuration(seconds: Long, context: Context, withSeconds: Boolean): String {
        val parts = ArrayList<String>()
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        if (hours > 0) parts.add(context.getString(R.string.duration_hours, hours))
        if (minutes > 0) parts.add(context.getString(R.string.duration_minutes, minutes))
        if ((withSeconds && seconds % 60 > 0) || parts.isEmpty()) {
            parts.add(context.getString(R.string.duration_seconds, seconds % 60))
        }
        return parts.joinToString(" ")
    }
}
