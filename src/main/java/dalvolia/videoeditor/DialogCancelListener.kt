/*
 * Reusable dialog button handler that cancels the dialog, whichever button fired.
 */
package dalvolia.videoeditor

import android.content.DialogInterface

internal object DialogCancelListener:DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
