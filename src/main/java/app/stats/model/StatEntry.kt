package app.stats.model

import android.graphics.drawable.Drawable

/**
 * One row of usage statistics: time is in seconds, duration holds the app's install time.
 */
class StatEntry @JvmOverloads constructor(
    var packageName: String? = null,
    var title: String = "",
    var duration: Long = 0,
    var time: Long = 0
) {
    var icon: Drawable? = null
}
