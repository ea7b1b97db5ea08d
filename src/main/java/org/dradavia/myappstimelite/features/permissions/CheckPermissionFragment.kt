/*
 * Routes the user without showing any layout: once the activity is created it checks usage-stats
 * access and navigates to the main screen when granted, otherwise to the permission request
 * screen.
 */
package org.dradavia.myappstimelite.features.permissions

import android.os.Bundle
import androidx.navigation.fragment.findNavController
import app.permissions.hasUsageStatsPermission
import app.ui.base.BaseScreenFragment
import org.dradavia.myappstimelite.R

class CheckPermissionFragment: BaseScreenFragment() {

    override fun getLayoutId() = noLayoutId

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity != null && requireActivity().hasUsageStatsPermission) {
            findNavController().navigate(R.id.mainFragment)
        } else {
            findNavController().navigate(R.id.requestPermissionsFragment)
        }
    }
}
