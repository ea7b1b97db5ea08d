/*
 * Classifies packages by whether they have a launch intent and by the text before their first dot.
 */
package app.core

import android.content.pm.PackageManager

class InstalledAppFilter {
    companion object {

        private val ignoredPackages = listOf("incallui")

        fun isIgnoredPackage(packageName: String): Boolean {
            // For example, "incallui.x" gives "incallui" and is ignored. A name with no dot is
            // compared whole.
            return ignoredPackages.contains(packageName.substringBefore("."))
        }

        fun isNotLaunchable(packageManager: PackageManager, packageName: String): Boolean {
            return packageManager.getLaunchIntentForPackage(packageName) == null && !isIgnoredPackage(packageName)
        }
    }
}
