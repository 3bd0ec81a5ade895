/*
 * Strips the audio track from the video whose path arrives in the "path" intent extra and writes a
 * stream-copied MP4 to external storage, which the user can then play, share or locate. onCreate
 * builds a timestamped output path, asks FFmpeg to load its binary and immediately runs the
 * command. removeAudio drives a horizontal progress dialog whose maximum is the source duration in
 * milliseconds, advanced from FFmpeg's progress lines. On success the file is sent to the media
 * scanner, a saved dialog appears and the VideoView plays the output. outputPath is shared by the
 * command, the share intent and both location dialogs.
 */
package dalvolia.videoeditor

import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class RemoveAudioFromVIdeo : AppCompatActivity() {
    private var ffmpeg: FFmpeg? = null
    var path: String? = null
    var progressDialog: ProgressDialog? = null
    var outputPath: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remove_audio_from_video)
        path = intent.getStringExtra("path")
        // The timestamp has second resolution, so each run in a different second gets a new file
        // name. The "_nshis" marker is one of the substrings the history screen filters paths on.
        val date = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)

        outputPath = Environment.getExternalStorageDirectory().absolutePath + "/RemoveAudOutput_nshis" + date + ".mp4"

        ffmpegInstance()
        removeAudio()
        // Shares the output file as video/mp4 through a chooser; any exception while building or
        // starting it shows a toast instead.
        findViewById<ImageView>(R.id.shareVideo).setOnClickListener {

            try {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "video/mp4"
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(outputPath)))
                startActivity(Intent.createChooser(share, "Share Video!"))
            } catch (e: Exception) {
                Toast.makeText(this, "Share Functionality not supported in this device.", Toast.LENGTH_LONG).show()
            }
        }
        findViewById<LinearLayout>(R.id.backButton).setOnClickListener { finish()

        }
        // Shows the same location message as alertDialogBox, so the user can see the saved path
        // again.
        findViewById<ImageView>(R.id.locationPath).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Video saved successfully.")
            builder.setMessage("Location: " + outputPath)
            builder.setPositiveButton("OK") { dialog, which -> dialog.cancel() }
            val alert = builder.create()
            alert.show()
        }

    }
    /**
     * Gets the FFmpeg singleton and asks it to load its binary. The callbacks only log, and
     * removeAudio is called right after without checking their outcome.
     */
    fun ffmpegInstance() {
        ffmpeg = FFmpeg.getInstance(this)
        try {
            ffmpeg?.loadBinary(object : LoadBinaryResponseHandler() {
                override fun onStart() {
                    println("FFMPEG onStart")
                }

                override fun onFailure() {
                    println("FFMPEG onFailure")
                }

                override fun onSuccess() {
                    println("FFMPEG onSuccess")
                }

                override fun onFinish() {
                    println("FFMPEG onFinish")
                }
            })
        } catch (e1: FFmpegNotSupportedException) {
            e1.printStackTrace()
        }

    }
    fun removeAudio() {
        // MediaPlayer.create returns null when the file cannot be opened, which gives a duration
        // of 0. The player is needed only for the duration in milliseconds, so it is released at
        // once.
        val mediaPlayer = MediaPlayer.create(this, Uri.fromFile(File(path)))
        val duration = mediaPlayer?.duration ?: 0
        mediaPlayer?.release()
        progressDialog = ProgressDialog(this)
        // The maximum is in milliseconds to match the values onProgress writes. For example, a
        // 120000 ms video reads halfway when FFmpeg reports time=00:01:00.00.
        progressDialog!!.max = duration
        progressDialog!!.setMessage("Please wait...")
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog!!.setCancelable(false)
        progressDialog!!.progress = 0
        progressDialog!!.show()

        try {
            // Removes any leftover file at the output path so the command starts without one
            // there.
            val file = File(outputPath)
            if (file.exists()) {
                file.delete()
            }

            // -c copy copies the remaining streams without re-encoding and -an drops audio, so the
            // output keeps the source's video codec.
            val cmd = arrayOf("-i", path!!, "-c", "copy", "-an", outputPath!!)
            ffmpeg?.execute(cmd, object : ExecuteBinaryResponseHandler() {

                override fun onSuccess(s: String?) {
                    Log.d("LOG", "SUCCESS with output : " + s!!)
                    println("onSuccess..")
                    // Asking the media scanner to index the new file is what lets MediaStore
                    // queries, including the history screen's, find it.
                    val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    scanIntent.data = Uri.fromFile(file)
                    sendBroadcast(scanIntent)
                    alertDialogBox()
                    findViewById<VideoView>(R.id.videoView).setVideoPath(outputPath)
                    findViewById<VideoView>(R.id.videoView).start()
                    findViewById<VideoView>(R.id.videoView).seekTo(100)
                    val mc = MediaController(this@RemoveAudioFromVIdeo)
                    mc.setAnchorView(findViewById<VideoView>(R.id.videoView))
                    findViewById<VideoView>(R.id.videoView).setMediaController(mc)
                }

                override fun onProgress(s: String?) {
                    System.out.println("onProgress..")
                    Log.d("LOG", "progress : " + s)

                    var timeStr: String? = null
                    // Takes the text between "time=" and " bitrate" in an FFmpeg status line, e.g.
                    // "frame=30 time=00:00:12.50 bitrate=..." yields "00:00:12.50", which the
                    // parse below turns into 12500. Lines lacking either marker are ignored.
                    val timeIndex = s!!.indexOf("time=")
                    val bitrateIndex = s.indexOf(" bitrate")
                    if (timeIndex != -1 && bitrateIndex != -1) {
                        timeStr = s.substring(timeIndex + "time=".length, bitrateIndex)

                        if (timeStr != "") {

                            try {
                                // Parsing the time on the epoch day in UTC turns it into elapsed
                                // milliseconds. Example: "00:01:05.20" becomes 65200, since the
                                // hundredths "20" get a "0" and are read as 200 ms.
                                val statusDf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                                statusDf.timeZone = TimeZone.getTimeZone("UTC")
                                val date = statusDf.parse("1970-01-01 " + timeStr + "0")
                                progressDialog?.progress = date.time.toInt()

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }

                }

                // Failure only logs and dismisses the dialog, with no message to the user;
                // onFinish dismisses it again.
                override fun onFailure(s: String?) {
                    Log.d("LOG", "FAILED with output : " + s!!)
                    println("onFailure..")
                    progressDialog?.cancel()

                }

                override fun onStart() {
                    System.out.println("onStart..")

                    Log.d("LOG", "Started command : ffmpeg " + cmd)
                }

                override fun onFinish() {
                    println("onFinish..")
                    Log.d("LOG", "Finished command : ffmpeg " + cmd)
                    progressDialog?.cancel()

                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
            progressDialog?.cancel()
        }

    }

    /**
     * Success dialog showing where the output was written; onSuccess calls it before playback
     * starts.
     */
    fun alertDialogBox() {
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Video Saved Successfully.")
        builder.setMessage("Location: " + outputPath)
        builder.setPositiveButton("OK") { dialog, which -> dialog.cancel() }
        var alert = builder.create()
        alert.show()
    }
}
