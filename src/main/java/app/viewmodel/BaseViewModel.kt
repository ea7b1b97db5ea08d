/*
 * Base AndroidViewModel whose disposables are cleared in onCleared, so subscriptions added there
 * end with the view model.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import io.reactivex.disposables.CompositeDisposable

open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    val disposables = CompositeDisposable()

    override fun onCleared() {
        // clear() rather than dispose() leaves the container able to accept new disposables.
        disposables.clear()
        super.onCleared()
    }

    /**
     * The generic getApplication() casts to MyAppsTimeApplication at the call site.
     */
    open val app: MyAppsTimeApplication
        get() = getApplication()

}
