/*
 * Speeds up a video with ffmpeg. onCreate reads the source path from the "path" extra, builds a
 * timestamped output path on external storage, loads the ffmpeg binary and starts the conversion
 * straight away. The outcome of loading the binary is only printed; fastVideoConvert does not wait
 * for it or check it. fastVideoConvert sizes a horizontal progress dialog from the source duration
 * and runs the filter command. Its handler moves the dialog forward from ffmpeg's "time=" lines.
 * On success it triggers a media scan, shows where the file was saved and plays the result. The
 * share and location buttons read the same outputPath field, so they point at a finished file only
 * after the command succeeds.
 */
package dalvolia.videoeditor

import android.app.ProgressDialog
import android.content.DialogInterface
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
import java.util.Date
import java.util.TimeZone

class FastVideoScreen : AppCompatActivity() {
    /**
     * Set by ffmpegInstance, which must run before fastVideoConvert; execute is reached through a
     * safe call, so a null instance would silently skip the conversion.
     */
    private var ffmpeg: FFmpeg? = null
    var progressDialog: ProgressDialog? = null
    var path: String? = null
    var outputPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fast_video_screen)
        path = intent.getStringExtra("path")
        val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        val currentDateandTime = sdf.format(Calendar.getInstance().time)
        val baseDir: String = Environment.getExternalStorageDirectory().absolutePath
        // The pattern gives underscore-separated fields from year down to second, so runs in
        // different seconds get distinct names. A name that repeats is overwritten by the delete
        // and the -y flag in fastVideoConvert.
        outputPath = "$baseDir/FastOutput_nshis$currentDateandTime.mp4"
        ffmpegInstance()
        fastVideoConvert()
        val shareVideo: ImageView = findViewById(R.id.shareVideo)
        shareVideo.setOnClickListener {
            try {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "video/mp4"
                // A plain file URI to the converted output; any exception while building or
                // launching the chooser falls through to the toast below.
                val uri= Uri.fromFile(File(outputPath))
                share.putExtra(Intent.EXTRA_STREAM,uri)
                startActivity(Intent.createChooser(share, "Share Video!"))
            } catch (e: Exception) {
                val toast =
                    Toast.makeText(this, "Share Functionality not supported in this device.", Toast.LENGTH_LONG)
                toast.show()
            }
        }
        val backButton: LinearLayout = findViewById(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }
        val locationPath: ImageView = findViewById(R.id.locationPath)
        // Shows outputPath even while the conversion is still running or after it has failed,
        // because nothing here checks that the file exists.
        locationPath.setOnClickListener {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle("Fast Video Saved Successfully.")
                .setMessage("Location: $outputPath").setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialogInterface, i -> // Let's close the dialog box
                        dialogInterface.cancel()
                    })

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }
    }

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

    fun fastVideoConvert() {

        val mp: MediaPlayer? = MediaPlayer.create(this, Uri.fromFile(File(path)))
        // MediaPlayer.create returns null when it cannot open the source, so duration becomes 0
        // and the progress bar gets a maximum of 0.
        val duration = mp?.duration ?: 0
        mp?.release()

        progressDialog = ProgressDialog(this)
        // MediaPlayer reports duration in milliseconds, the unit parsed in onProgress. ffmpeg
        // reports the output's time, and the output ends with its sound, which runs 2x faster.
        progressDialog!!.max = duration / 2
        progressDialog!!.setMessage("Please wait...")
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        // Not cancelable, so it stays up until onFailure, onFinish or the already-running catch
        // closes it.
        progressDialog!!.setCancelable(false)
        progressDialog!!.progress = 0
        progressDialog!!.show()
        try {
            val f = File(outputPath!!)
            // Removes any earlier file with the same name before ffmpeg writes to it.
            if (f.exists()) f.delete()
            // Speed up video 4x and audio 2x
            val command = arrayOf(
                "-y",
                "-i",
                path!!,
                "-filter_complex",
                "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0[a]",
                "-map",
                "[v]",
                "-map",
                "[a]",
                "-b:v",
                "2097k",
                "-r",
                "60",
                "-vcodec",
                "mpeg4",
                outputPath!!
            )
            // If another command is already running, execute throws
            // FFmpegCommandAlreadyRunningException, which is caught at the end of this method.
            ffmpeg?.execute(command, object : ExecuteBinaryResponseHandler() {
                override fun onSuccess(s: String?) {
                    Log.d("LOG", "SUCCESS with output : ${s!!}")
                    println("onSuccess..")
                    // Asks the media scanner to index the new file so that gallery and player apps
                    // can see it.
                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)))
                    alertDialogBox()
                    val videoView: VideoView = findViewById(R.id.videoView)
                    videoView.setVideoPath(outputPath)
                    videoView.start()
                    // Playback starts 100 ms in rather than at the very first frame.
                    videoView.seekTo(100)
                    val mediaController = MediaController(this@FastVideoScreen)
                    mediaController.setAnchorView(videoView);
                    videoView.setMediaController(mediaController)
                }

                override fun onProgress(message: String?) {
                    println("onProgress..")
                    Log.d("LOG", "progress : $message")

                    // Extract the elapsed time between "time=" and " bitrate"
                    val indexOfTime = message?.indexOf("time=")
                    var startIndex = 0
                    val indexOfBitrate = message?.indexOf(" bitrate")
                    val endIndex: Int = indexOfBitrate!!
                    // Only lines that contain both markers are parsed; other log lines leave the
                    // progress unchanged.
                    if (indexOfTime != -1 && indexOfBitrate != -1) {
                        // Skips the five characters of "time=". For a line such as
                        // "time=00:00:12.34 bitrate=…", the substring is "00:00:12.34".
                        startIndex = indexOfTime!! + 5
                        val progressTime = message?.substring(startIndex, endIndex)

                        //converting to Date
                        try {
                            if (progressTime != "") {
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                                sdf.timeZone = TimeZone.getTimeZone("UTC")
                                if (progressDialog != null) {
                                    // Appending "0" turns the two-digit fraction into the three
                                    // digits that SSS expects. Parsing "1970-01-01 00:00:12.340"
                                    // in UTC gives 12340 ms. For a 60000 ms source with a max of
                                    // 30000, that fills the bar to about 41%.
                                    val date: Date = sdf.parse("1970-01-01 " + progressTime + "0")
                                    progressDialog!!.setProgress(date.time.toInt())
                                }
                            }
                        } catch (e: Exception) {
                            // Times the pattern cannot parse throw here and are only printed, so
                            // the bar keeps its last value.
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(s: String?) {
                    Log.d("LOG", "FAILED with output : ${s!!}")
                    println("onFailure..")
                    // onFinish also cancels the dialog, so the dialog is closed on every result
                    // that reaches this handler.
                    if (progressDialog != null) {
                        progressDialog!!.cancel()
                    }
                }

                override fun onStart() {
                    println("onStart..")
                    Log.d("LOG", "Started command : ffmpeg ${command.contentToString()}")
                }

                override fun onFinish() {
                    println("onFinish..")
                    Log.d("LOG", "Finished command : ffmpeg ${command.contentToString()}")
                    if (progressDialog != null) {
                        // Closes the dialog after success and after failure alike; the dialog from
                        // alertDialogBox is separate and stays open.
                        progressDialog!!.cancel()
                    }
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
            // progressDialog was assigned earlier in this method, so the !! cannot fail here.
            progressDialog!!.cancel()
        }
    }

    /**
    Shows where the converted video was saved.
     */
    fun alertDialogBox(){
        // Called only from the success handler, so unlike the location button this dialog appears
        // only once the output file has been written.
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("Video Saved Successfully.").setMessage("Location: $outputPath")
            .setPositiveButton("OK",
                DialogInterface.OnClickListener { dialogInterface, i -> // Let's close the dialog box
                    dialogInterface.cancel()
                })
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }
}
