/*
 * Base fragment that inflates the layout from getLayoutId() and exposes the application object and
 * the view's context to subclasses.
 */
package app.ui.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.dradavia.myappstimelite.app.MyAppsTimeApplication

abstract class BaseScreenFragment : Fragment() {
    /**
     * Set in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var app: MyAppsTimeApplication
    /**
     * Set only in onViewCreated. With noLayoutId no view is created, onViewCreated never runs, and
     * reading this throws.
     */
    lateinit var mContext: Context

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the application class is not MyAppsTimeApplication.
        app = requireContext().applicationContext as MyAppsTimeApplication
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return if (getLayoutId() == noLayoutId) {
            null
        } else inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mContext = view.context
        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        // Layout id telling onCreateView to inflate no view
        val noLayoutId: Int = -1
    }
}
