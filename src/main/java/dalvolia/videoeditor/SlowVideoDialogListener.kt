/*
 * Dialog button handler that leaves the current screen for SlowVideoScreen, passing along the
 * video path held by the screen of the click listener it is given.
 */
package dalvolia.videoeditor

import android.content.DialogInterface
import android.content.Intent

internal class SlowVideoDialogListener(private val clickListener: SlowVideoClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The click listener's screen supplies both the context and the path, and that screen
        // finishes before the dialog is cancelled.
        val intent = Intent(clickListener.screen, SlowVideoScreen::class.java)
        intent.putExtra("path", clickListener.screen.path)
        clickListener.screen.startActivity(intent)
        clickListener.screen.finish()
        dialog.cancel()
    }

}
