package app.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.common.base.ui.chooser.ActionListener

/**
 * Lists the "options" of its arguments under their "title" and hands the picked index, with the
 * "packageName", to the hosting activity.
 */
class AppChooserDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setItems(args.getCharSequenceArray("options")) { _, which ->
                (activity as? ActionListener)?.onActionSelected(which, args.getString("packageName") ?: "")
            }
            .create()
    }
}
