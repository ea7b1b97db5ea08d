/*
 * Turns on the options menu for every subclass. Tracks whether state has been saved since the last
 * onCreate or onResume, so subclasses can check isInstanceStateSaved before changing fragment
 * state.
 */
package app.ui.base

import android.os.Bundle

abstract class BaseFragment : BaseScreenFragment() {

    var isInstanceStateSaved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        isInstanceStateSaved = false
    }

    override fun onResume() {
        super.onResume()
        isInstanceStateSaved = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isInstanceStateSaved = true
    }
}
