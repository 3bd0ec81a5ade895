/*
 * Confirms with an OK/Cancel dialog. Only OK removes the file at the editor's path and finishes
 * the editor; Cancel goes to DialogCancelListener and leaves both the file and the editor as they
 * are.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import java.io.File

/**
 * Asks, then deletes the editor's video and closes the editor.
 */
internal class DeleteVideoClickListener(private val screen: EditVideoScreen) : View.OnClickListener {
    override fun onClick(view: View) {
        val builder = AlertDialog.Builder(screen)
        builder.setTitle("Delete Video")
        builder.setMessage("Are you sure you want to delete this video?")
        builder.setPositiveButton("OK") { dialog, _ ->
            val file = File(screen.path)
            // The result of delete is not read, so the scan and the finish run either way.
            file.delete()
            // The scan tells the media store that the file is gone.
            screen.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
            dialog.cancel()
            // The editor closes because the video it shows no longer exists.
            screen.finish()
        }
        builder.setNegativeButton("Cancel", DialogCancelListener)
        builder.create().show()
    }

}
