package jp.evtetro.mixingcolors

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment

/**
 * あきらめる確認ダイアログ
 */
class GiveupDialogFragment : DialogFragment() {

    /**
     * Set in onAttach and cleared in onDetach, so a button click reaches the host only while the
     * fragment is attached; otherwise the click is dropped.
     */
    private var mLister: GiveupDialogLister? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Verify that the host activity implements the callback interface
        mLister = try {
            // Instantiate the GiveupDialogLister so we can send events to the host
            context as GiveupDialogLister
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((context.toString() +
                    " must implement NoticeDialogListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)

        // ダイアログの見た目指定
        builder.setTitle(getResources().getText(R.string.giveup).toString())
        // Both buttons only report to the host; what giving up does is decided there.
        builder.setPositiveButton("ok") { dialog, id ->
            // Send the positive button event back to the host activity
            mLister?.onGiveupDialogPositiveClick(this@GiveupDialogFragment)
        }
        builder.setNegativeButton("cancel") { dialog, id ->
            // Send the negative button event back to the host activity
            mLister?.onGiveupDialogNegativeClick(this@GiveupDialogFragment)
        }

        // Create the AlertDialog object
        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Drop the host reference so a detached fragment no longer holds on to the activity.
        mLister = null
    }


    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    interface GiveupDialogLister {
        fun onGiveupDialogPositiveClick(dialog: DialogFragment)
        fun onGiveupDialogNegativeClick(dialog: DialogFragment)
    }
}
