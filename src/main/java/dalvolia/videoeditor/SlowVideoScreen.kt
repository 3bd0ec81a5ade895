/*
 * Makes a half-speed copy of the video whose path arrives in the launching intent, then plays the
 * copy and offers share and location actions. onCreate builds a time-stamped output path on
 * external storage, asks FFmpeg to load its binary and then starts the conversion. The output path
 * and the progress dialog are fields shared by the click handlers and the FFmpeg callbacks. The
 * dialog's maximum comes from the source duration, and each FFmpeg progress line is parsed into
 * milliseconds within that range. On success the saved-location dialog opens and the VideoView
 * plays the new file.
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
import android.widget.MediaController
import android.widget.Toast
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import kotlinx.android.synthetic.main.activity_slow_video_screen.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class SlowVideoScreen : AppCompatActivity() {
    var path: String? = null
    var outputPath: String? = null
    private var ffmpeg: FFmpeg? = null
    var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slow_video_screen)

        path = intent.getStringExtra("path")
        // The pattern gives year_month_day_hour_minute_second in the device's time zone, so runs
        // started in different seconds get different output names.
        val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)

        outputPath = Environment.getExternalStorageDirectory().absolutePath + "/SlowOutput_nshis$timeStamp.mp4"

        // The binary load is requested before the conversion starts, but its result is only
        // printed, so slowVideoConvert runs whether or not loading succeeded.
        ffmpegInstance()
        slowVideoConvert()

        shareVideo.setOnClickListener {
            try {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "video/mp4"
                // The file Uri of outputPath is sent with MIME type video/mp4; any exception while
                // building the intent or opening the chooser shows the toast instead.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(outputPath)))
                startActivity(Intent.createChooser(share, "Share Video!"))
            } catch (e: Exception) {
                Toast.makeText(this, "Share Functionality not supported in this device.", Toast.LENGTH_LONG).show()
            }
        }

        backButton.setOnClickListener {
            finish()
        }

        locationPath.setOnClickListener {
            val builder = AlertDialog.Builder(this)

            builder.setTitle("Slow Video Saved Successfully.")
            builder.setMessage("Location: " + outputPath)

            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.cancel()
            }

            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Gets the FFmpeg instance for this context and asks it to load its binary; every handler
     * stage only prints, and an unsupported device is caught and printed, which leaves ffmpeg set
     * but not loaded.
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
        } catch (e: FFmpegNotSupportedException) {
            e.printStackTrace()
        }

    }

    fun slowVideoConvert() {
        // Duration is in milliseconds, so the progress bar's max uses the same unit as the times
        // parsed in onProgress. Those are the output's times, and the output runs twice as long.
        val player = MediaPlayer.create(this, Uri.fromFile(File(path)))
        // MediaPlayer.create returns null when the file can't be opened, so duration falls back to
        // 0; a 10 s source gives 10000 here and a maximum of 20000.
        val duration = player?.duration ?: 0
        player?.release()
        progressDialog = ProgressDialog(this)
        progressDialog!!.max = duration * 2
        progressDialog!!.setMessage("Please wait...")
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        // The user cannot dismiss the dialog; it closes only in onFailure, in onFinish, or when
        // the command-already-running exception is caught.
        progressDialog!!.setCancelable(false)
        progressDialog!!.progress = 0
        progressDialog!!.show()

        try {
            val file = File(outputPath)
            // Any earlier file with the same name is removed first; a failed delete is only
            // printed, and -y still lets ffmpeg overwrite.
            if (file.exists())
                file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // setpts=2.0*PTS doubles every video timestamp and atempo=0.5 halves the audio speed,
            // so both streams stay in step at half speed; the two -map options keep only the
            // filtered streams, which are written with mpeg4 video at 2097k and 60 fps.
            val cmdSlowVideo = arrayOf("-y", "-i", path, "-filter_complex", "[0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4",
                    outputPath)

            ffmpeg?.execute(cmdSlowVideo, object : ExecuteBinaryResponseHandler() {
                override fun onFailure(s: String?) {
                    Log.d("LOG", "FAILED with output : " + s!!)
                    println("onFailure..")

                    progressDialog?.cancel()
                }

                override fun onSuccess(s: String?) {
                    Log.d("LOG", "SUCCESS with output : " + s!!)
                    println("onSuccess..")

                    // The dialog shows first, then outputPath is loaded into the VideoView;
                    // seekTo(100) moves playback 100 ms in after start.
                    alertDialogBox()

                    videoView.setVideoPath(outputPath)
                    videoView.start()
                    videoView.seekTo(100)

                    var mediaController = MediaController(this@SlowVideoScreen)
                    mediaController.setAnchorView(videoView)
                    videoView.setMediaController(mediaController)
                }

                override fun onProgress(message: String?) {
                    println("onProgress..")
                    Log.d("LOG", "progress : " + message)
                    var progressString: String? = null
                    // Example: for a line containing "time=00:00:05.12 bitrate=", the substring
                    // runs from 5 characters past "time=" up to " bitrate", giving "00:00:05.12".
                    var indexOfTime = message?.indexOf("time=", 0, false)
                    var indexOfBitrate = message?.indexOf(" bitrate", 0, false)!!

                    if (indexOfTime != -1 && indexOfBitrate != -1) {
                        if (message != null)
                            progressString = message.substring(indexOfTime!! + 5, indexOfBitrate)
                        if (progressString != "")
                            try {
                                var formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                                formatter.setTimeZone(TimeZone.getTimeZone("UTC"))
                                if (progressDialog != null)
                                    // Adding "0" makes "00:00:05.120", and parsing it as
                                    // 1970-01-01 in UTC gives 5120 ms, the same unit as the
                                    // dialog's maximum; a parse error is printed and leaves the
                                    // progress unchanged.
                                    progressDialog!!.progress = (formatter.parse("1970-01-01 " + progressString + "0").getTime()).toInt()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                    }
                }

                override fun onStart() {
                    println("onStart..")
                    Log.d("LOG", "Started command : ffmpeg " + cmdSlowVideo)
                }

                // onFinish runs after either success or failure, so the dialog closes in both
                // cases, even if onFailure already closed it.
                override fun onFinish() {
                    println("onFinish..")
                    Log.d("LOG", "Finished command : ffmpeg " + cmdSlowVideo)
                    progressDialog?.cancel()
                }
            })
        } catch (e1: FFmpegCommandAlreadyRunningException) {
            e1.printStackTrace()
            progressDialog?.cancel()
        }

    }

    /**
     * Shows the output location once the conversion succeeds; the locationPath button shows the
     * same message under a different title.
     */
    fun alertDialogBox() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Video Saved Successfully.")
        builder.setMessage("Location: " + outputPath)

        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.cancel()
        }

        val alert = builder.create()
        alert.show()
    }
}
