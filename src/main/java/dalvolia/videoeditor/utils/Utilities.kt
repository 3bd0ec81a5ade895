/*
 * Shared helpers for the ffmpeg screens: file-name words, a blocking wait dialog, and the parser
 * that turns ffmpeg status lines into progress values.
 */
package dalvolia.videoeditor.utils

import android.app.Activity
import android.app.ProgressDialog
import java.text.SimpleDateFormat
import java.util.TimeZone

object Utilities {
    // File-name words of the outputs
    const val COMPRESS_VIDEO = "CompressVideo"
    const val ROTATE_VIDEO = "RotateVideo"

    /**
     * Shows a spinning "Please wait..." dialog; the caller cancels it when its work is done.
     */
    fun createProgressDialog(activity: Activity): ProgressDialog {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage("Please wait...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        return progressDialog
    }

    /**
     * The elapsed time of an ffmpeg status line ("time=HH:mm:ss.xx bitrate="), in milliseconds as
     * the progress dialogs' max is; null for other lines and for a time that does not parse.
     */
    fun ffmpegProgressMillis(message: String?): Int? {
        // A null message gives -1 for both indexes, so null comes back.
        val timeIndex = message?.indexOf("time=") ?: -1
        val bitrateIndex = message?.indexOf(" bitrate") ?: -1
        if (timeIndex == -1 || bitrateIndex == -1) return null
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // The time= text is taken up to " bitrate" and given a trailing 0 so the hundredths
            // fit SSS, then read as a UTC time on the epoch day. For example, "00:01:23.45"
            // becomes "00:01:23.450", which is 83,450 ms.
            sdf.parse("1970-01-01 " + message!!.substring(timeIndex + 5, bitrateIndex) + "0").time.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
