/*
 * Passed to ffmpeg's execute along with the command it logs. It shares the editor's
 * progressDialog: progress lines set its bar, and onFinish cancels it. On success the MP3 is
 * announced to the media scanner and its path is shown in a dialog; a failure is only logged.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.util.Log
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import dalvolia.videoeditor.utils.Utilities
import java.io.File

/**
 * Follows the video-to-MP3 command: its progress in the editor's dialog, then where the MP3 went.
 */
internal class VideoToMp3ExecuteHandler(private val screen: EditVideoScreen, private val outputPath: String, private val command: Array<String?>) : ExecuteBinaryResponseHandler() {

    override fun onStart() {
        Log.d("LOG", "Started command : ffmpeg " + command.contentToString())
    }

    override fun onProgress(message: String?) {
        // Lines without a readable time= leave the bar as it is.
        Utilities.ffmpegProgressMillis(message)?.let { screen.progressDialog?.progress = it }
    }

    override fun onSuccess(message: String?) {
        Log.d("LOG", "SUCCESS with output : " + message)
        // The scan lets the media store list the new MP3.
        screen.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(outputPath))))
        val builder = AlertDialog.Builder(screen)
        builder.setTitle("Audio Saved Successfully.")
        builder.setMessage("Location: " + outputPath)
        builder.setPositiveButton("OK", DialogCancelListener)
        builder.create().show()
    }

    override fun onFailure(message: String?) {
        Log.d("LOG", "FAILED with output : " + message)
    }

    override fun onFinish() {
        screen.progressDialog?.cancel()
    }
}
