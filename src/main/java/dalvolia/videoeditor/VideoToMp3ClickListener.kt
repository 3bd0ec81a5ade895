/*
 * Confirms before the editor's video-to-MP3 conversion; OK dismisses the question and calls
 * videoToMp3Converter on the editor, whose run ends in a dialog naming the MP3's path.
 */
package dalvolia.videoeditor

import android.support.v7.app.AlertDialog
import android.view.View

/**
 * Asks, then extracts the editor's video sound to an MP3.
 */
internal class VideoToMp3ClickListener(private val screen: EditVideoScreen) : View.OnClickListener {
    override fun onClick(view: View) {
        val builder = AlertDialog.Builder(screen)
        builder.setTitle("Video to MP3")
        builder.setMessage("Do you want to convert this video to MP3?")
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.cancel()
            screen.videoToMp3Converter()
        }
        builder.setNegativeButton("Cancel", DialogCancelListener)
        builder.create().show()
    }

}
