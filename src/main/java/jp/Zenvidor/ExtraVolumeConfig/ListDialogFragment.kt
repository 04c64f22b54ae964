/*
 * Shows a single-choice list dialog whose title, items and click listener are set through chained
 * setters before it is shown. The values live only in fields, not in the saved Bundle, so the
 * fragment is retained across configuration changes to keep them.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log

class ListDialogFragment : DialogFragment() {
    private var title = ""
    private var items = arrayOf("null")
    private var listener: DialogInterface.OnClickListener? = null
    fun setTitle(title: String): ListDialogFragment {
        this.title = title
        return this
    }

    fun setItems(list: Array<String>): ListDialogFragment {
        items = list
        return this
    }

    fun setListener(listener: DialogInterface.OnClickListener): ListDialogFragment {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and so title, items and listener, through rotation, since
        // onCreateDialog rebuilds the dialog from these fields.
        retainInstance = true
        Log.d(tag, "onCreate()")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(tag, "onCreateDialog()")
        // If setItems was never called, the list shows a single entry "null".
        return AlertDialog.Builder(
                activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setItems(items, listener)
                .create()
    }

    override fun onDestroyView() {
        // Clearing the dismiss message means tearing down the view during a configuration change
        // does not report a dismiss back to the retained fragment.
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    companion object {
        private val tag = "SelectingDialogFragment"
    }

    init {
        Log.d(tag, "SelectingDialogFragment()")
    }
}
