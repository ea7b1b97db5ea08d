/*
 * Holds dialogs in a queue and shows them on the activity's fragment manager when the observed
 * lifecycle resumes. The queue is emptied after each resume and when the owner is destroyed. The
 * constructor's flag is not read by the shown code.
 */
package org.dradavia.myappstimelite.base.ui

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

class DialogFragmentPresenter(
    context: FragmentActivity,
    shouldStoreDialogs: Boolean
) : LifecycleObserver {
    /**
     * Pairs a dialog with the tag it is shown under; equals and hashCode use both, so one dialog
     * with two tags counts as two entries.
     */
    class DialogFragmentPresentation(
        val dialog: DialogFragment,
        val tag: String?
    ) {
        override fun equals(other: Any?): Boolean {
            when {
                this === other -> {
                    return true
                }
                other !is DialogFragmentPresentation -> {
                    return false
                }
                dialog != other.dialog -> {
                    return false
                }
                tag != other.tag -> {
                    return false
                }
            }

            return true
        }

        override fun hashCode(): Int {
            var result = dialog.hashCode()
            // A null tag adds 0, so equal dialogs with null tags hash alike.
            result = 31 * result + (tag?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "DialogFragmentPresentation(dialog=$dialog, tag=$tag)"
        }
    }

    val activity = context
    private val presentations = mutableListOf<DialogFragmentPresentation>()



    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(owner: LifecycleOwner) {
        // Queued dialogs are dropped so they are not shown or kept after the owner is gone.
        presentations.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume(owner: LifecycleOwner) {
        for (presentation in presentations) {
            presentation.dialog.show(activity.supportFragmentManager, presentation.tag)
        }
        // Clearing after showing stops the next resume from showing the same dialogs again.
        presentations.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause(owner: LifecycleOwner) {
    }
}
