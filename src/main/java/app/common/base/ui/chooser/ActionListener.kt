package app.common.base.ui.chooser

/**
 * Receives the index of the action picked in the app chooser and the package it was picked for.
 */
interface ActionListener {
    fun onActionSelected(which: Int, packageName: String)
}
