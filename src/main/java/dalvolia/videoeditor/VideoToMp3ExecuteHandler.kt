package dalvolia.videoeditor

import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.util.Log
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * Follows the video-to-MP3 command: its progress in the editor's dialog, then where the MP3 went.
 */
internal class VideoToMp3ExecuteHandler(private val screen: EditVideoScreen, private val outputPath: String, private val command: Array<String?>) : ExecuteBinaryResponseHandler() {

    override fun onStart() {
        Log.d("LOG", "Started command : ffmpeg " + command.contentToString())
    }

    override fun onProgress(message: String?) {
        // "time=HH:mm:ss.xx bitrate=" carries the elapsed time, read in milliseconds as the
        // dialog's max is.
        val timeIndex = message?.indexOf("time=") ?: -1
        val bitrateIndex = message?.indexOf(" bitrate") ?: -1
        if (timeIndex != -1 && bitrateIndex != -1) {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                screen.progressDialog?.progress = sdf.parse("1970-01-01 " + message!!.substring(timeIndex + 5, bitrateIndex) + "0").time.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onSuccess(message: String?) {
        Log.d("LOG", "SUCCESS with output : " + message)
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
