/*
 * Keeps a list of page states in LiveData. It starts with a single PageState(0), and addState
 * appends to it while replaceStates resets it to one entry.
 */
package app.ui.pages

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.viewmodel.BaseViewModel
import org.dradavia.myappstimelite.model.PageState

class PageStateViewModel(application: Application): BaseViewModel(application) {
    val pageStates = MutableLiveData<MutableList<PageState>>()

    init {
        replaceStates(PageState(0))
    }

    fun addState(state: PageState) {
        // The same list instance is changed and then reassigned, which notifies observers, who
        // receive the list they already hold.
        val states = pageStates.value ?: mutableListOf()
        states.add(state)
        pageStates.value = states
    }

    fun addUserPage(userId: String) {
        addState(PageState(1, listOf(userId)))
    }

    fun replaceStates(state: PageState) {
        val states = pageStates.value ?: mutableListOf()
        states.clear()
        states.add(state)
        pageStates.value = states
    }
}
