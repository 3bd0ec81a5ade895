/*
 * Shows a Yes/No dialog. Yes hands this listener, not the editor, to SlowVideoDialogListener, and
 * screen is public here, unlike in the sibling tool listeners.
 */
package dalvolia.videoeditor

import android.support.v7.app.AlertDialog
import android.view.View

/**
 * Asks before a slow-video run; OK goes through SlowVideoDialogListener.
 */
internal class SlowVideoClickListener(val screen: EditVideoScreen) : View.OnClickListener {
    override fun onClick(view: View) {
        val builder = AlertDialog.Builder(screen)
        builder.setTitle("Slow Video")
        builder.setMessage("Are you sure you want to convert video to Slow Video?")
        builder.setPositiveButton("Yes", SlowVideoDialogListener(this))
        builder.setNegativeButton("No", DialogCancelListener)
        builder.create().show()
    }

}
