package app.stats.model

import android.graphics.drawable.Drawable

/**
 * One row of usage statistics: time is in seconds, installTime is when the app was installed.
 */
class StatEntry @JvmOverloads constructor(
    var packageName: String? = null,
    var title: String = "",
    var installTime: Long = 0,
    var time: Long = 0
) {
    var icon: Drawable? = null
}
