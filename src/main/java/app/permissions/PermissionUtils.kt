/*
 * Reports whether the usage-stats app op is allowed for this app's own uid and package. On Android
 * Q and later it calls unsafeCheckOpNoThrow, which replaces checkOpNoThrow, deprecated at that
 * level.
 */
package app.permissions

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.fragment.app.FragmentActivity

val FragmentActivity.hasUsageStatsPermission: Boolean
    get() {
        val appOps =
            getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), packageName
                )
            } else {
                appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), packageName
                )
            }
        // Only MODE_ALLOWED counts as granted. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
        // give false.
        return if (mode != AppOpsManager.MODE_ALLOWED) {
            false
        } else true
    }
