/*
 * Keeps the selected and previous pager tab as a registry service; updateItem shifts the current
 * tab into previous, and retire resets both to STATISTICS.
 */
package org.dradavia.myappstimelite.features.main

import app.registry.Service
import app.ui.main.PagerTab
import org.dradavia.myappstimelite.app.MyAppsTimeApplication

class MainFragmentRepository(app: MyAppsTimeApplication) : Service {
    var selectedItem = PagerTab.STATISTICS
    var previousSelectedItem = PagerTab.STATISTICS

    override fun retire() {
        selectedItem = PagerTab.STATISTICS
        previousSelectedItem = PagerTab.STATISTICS
    }

    override fun init() {

    }
    fun updateItem(pagerScreen: PagerTab) {
        // Calling it twice with one tab leaves both fields equal.
        previousSelectedItem = selectedItem
        selectedItem = pagerScreen
    }

}
