/*
 * Maps the pager's two tabs to their positions. fromPosition reverses this and throws
 * IllegalStateException for any other position, such as 2.
 */
package app.ui.main

enum class PagerTab(val position: Int) {
    TOP_APPS(0),
    STATISTICS(1);

    companion object {
        fun fromPosition(position: Int): PagerTab {
            return when (position) {
                0 -> TOP_APPS
                1 -> STATISTICS
                else -> error("Wrong position")
            }
        }
    }
}
