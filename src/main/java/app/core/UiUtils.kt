package app.core

import android.content.Context
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication

object UiUtils {

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun hideKeyboard(context: Context, view: View?) {
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Every error text the server sent, one per line; the generic message when there is none.
     */
    fun getErrorDescription(errors: Set<String>?): String =
        if (errors.isNullOrEmpty()) genericError() else errors.joinToString("\n")

    /**
     * The first error text the server sent; the generic message when there is none.
     */
    fun getErrorMessage(errors: Set<String>?): String = errors?.firstOrNull() ?: genericError()

    private fun genericError() = MyAppsTimeApplication.instance.getString(R.string.something_went_wrong)
}
