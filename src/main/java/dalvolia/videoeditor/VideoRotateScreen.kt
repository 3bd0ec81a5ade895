/*
 * Lets the user pick a rotation angle for a video given by path, confirm it, and save a copy whose
 * video stream carries that angle as "rotate" metadata. onCreate loads the FFmpeg binary, then
 * wires four angle buttons; each confirm handler sets videoHeadingStr and outputPath before
 * calling rotateVideo. onResume plays the source muted and looping as a preview. rotateVideo runs
 * an FFmpeg stream copy behind a progress dialog that FFmpeg's progress lines advance. On success
 * the new file goes to the media scanner, and the activity passes its path and heading to
 * SingleRotatedVideoScreen and finishes.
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
import android.widget.TextView
import android.widget.VideoView
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import dalvolia.videoeditor.utils.Utilities
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/*
 * This activity is used for rotating video at 90,180,270,360 degree.
 ** */
class VideoRotateScreen : AppCompatActivity() {
    /**
     * Set by a confirm dialog just before rotateVideo and sent as the "videoHeadingStr" extra to
     * the result screen.
     */
    var videoHeadingStr: String? = null
    /**
     * Built in each confirm handler and read again by alertDialogBox.
     */
    var outputPath: String? = null
    /**
     * Replaced on every rotateVideo call and dismissed from onFailure, onFinish, or the
     * already-running catch.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Source video path from the "path" extra; it is both the preview source and the FFmpeg input.
     */
    var path: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_rotate_screen)
        path = intent.getStringExtra("path")
        // Computed once per onCreate, so saving the same angle twice from one screen yields the
        // same file name; rotateVideo deletes an existing file at that path for this reason.
        val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)
        // Loaded before any button can start a command; the load callbacks only print, so a failed
        // load shows up later only as a failed or absent execute.
        ffmpegInstance()

        //at this action for rotate video at 90 degree
        findViewById<TextView>(R.id.degree90).setOnClickListener {
            val builder = AlertDialog.Builder(this@VideoRotateScreen)
            builder.setTitle("90° Video")
            builder.setMessage("Do you want to save this video?")
            builder.setPositiveButton("OK") { dialogInterface, i ->
                videoHeadingStr = "90° VIDEO"
                // With angle 90 the name ends in "_yshis_90_" plus the timestamp and ".mp4", under
                // the external storage root.
                outputPath = Environment.getExternalStorageDirectory().absolutePath + "/" + Utilities.ROTATE_VIDEO + "_yshis_" + "90" + "_" + timeStamp + ".mp4"
                // The angle string becomes the value of the rotate metadata in the FFmpeg command.
                rotateVideo(outputPath!!, "90")
            }

            // Cancel leaves videoHeadingStr and outputPath untouched.
            builder.setNegativeButton("Cancel") { dialogInterface, i -> dialogInterface.cancel() }
            val alertDialog = builder.create()
            alertDialog.show()
        }

        //at this action for rotate video at 180 degree
        findViewById<TextView>(R.id.degree180).setOnClickListener {
            val builder = AlertDialog.Builder(this@VideoRotateScreen)
            builder.setTitle("180° Video")
            builder.setMessage("Do you want to save this video?")
            builder.setPositiveButton("OK") { dialogInterface, i ->

                videoHeadingStr = "180° VIDEO"
                // Same naming as the 90° case; only the angle text differs.
                outputPath = Environment.getExternalStorageDirectory().absolutePath + "/" + Utilities.ROTATE_VIDEO + "_yshis_" + "180" + "_" + timeStamp + ".mp4"
                rotateVideo(outputPath!!, "180")

            }
            builder.setNegativeButton("Cancel") { dialogInterface, i -> dialogInterface.cancel() }
            val alertDialog = builder.create()
            alertDialog.show()
        }

        //at this action for rotate video at 270 degree
        findViewById<TextView>(R.id.degree270).setOnClickListener {
            val builder = AlertDialog.Builder(this@VideoRotateScreen)
            builder.setTitle("270° Video")
            builder.setMessage("Do you want to save this video?")
            builder.setPositiveButton("OK") { dialogInterface, i ->
                videoHeadingStr = "270° VIDEO"
                outputPath = Environment.getExternalStorageDirectory().absolutePath + "/" + Utilities.ROTATE_VIDEO + "_yshis_" + "270" + "_" + timeStamp + ".mp4"
                rotateVideo(outputPath!!, "270")
            }
            builder.setNegativeButton("Cancel") { dialogInterface, i -> dialogInterface.cancel() }
            val alertDialog = builder.create()
            alertDialog.show()
        }

        //at this action for rotate video at 360 degree
        findViewById<TextView>(R.id.degree360).setOnClickListener {
            val builder = AlertDialog.Builder(this@VideoRotateScreen)
            builder.setTitle("360° Video")

            builder.setMessage("Do you want to save this video?")
            builder.setPositiveButton("OK") { dialogInterface, i ->
                videoHeadingStr = "360° VIDEO"
                outputPath = Environment.getExternalStorageDirectory().absolutePath + "/" + Utilities.ROTATE_VIDEO + "_yshis_" + "360" + "_" + timeStamp + ".mp4"
                // Same flow as the other angles; only the title, file name and metadata value
                // change.
                rotateVideo(outputPath!!, "360")
            }
            builder.setNegativeButton("Cancel") { dialogInterface, i -> dialogInterface.cancel() }
            val alertDialog = builder.create()
            alertDialog.show()
        }
        // Leaves the screen without saving anything.
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }
    }
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the preview restarts after returning to this screen;
        // seekTo(100) jumps 100 ms in.
        findViewById<VideoView>(R.id.videoView).setVideoPath(path)
        findViewById<VideoView>(R.id.videoView).start()
        findViewById<VideoView>(R.id.videoView).seekTo(100)

        // Looping and zero volume are applied only once the player is prepared.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener { mediaPlayer->
            mediaPlayer.isLooping = true
            mediaPlayer.setVolume(0f, 0f)
        }

    }
    /**
     * Stays null until ffmpegInstance runs; the safe calls skip loading and executing if it is
     * null.
     */
    private var ffmpeg: FFmpeg? = null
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
    fun rotateVideo(rotatedVideoPath: String, rotation: String) {
        // The player is opened only to read the duration in milliseconds and is released at once;
        // if it cannot be created, the duration falls back to 0.
        val player = MediaPlayer.create(this@VideoRotateScreen, Uri.fromFile(File(path)))
        val timeMilli = player?.duration ?: 0
        player?.release()
        progressDialog = ProgressDialog(this@VideoRotateScreen)
        // The maximum is in milliseconds so it matches the values that onProgress parses from
        // FFmpeg's time= field.
        progressDialog?.setMax(timeMilli)
        progressDialog?.setMessage("Please wait...")
        progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        // Not cancelable, so the user cannot dismiss it while FFmpeg is writing.
        progressDialog?.setCancelable(false)
        progressDialog?.setProgress(0)
        progressDialog?.show()
        try {
            val fileRotate = File(rotatedVideoPath)
            // Clears a file left by an earlier save of the same angle and timestamp.
            if (fileRotate.exists()) {
                fileRotate.delete()
            }
            // "-c copy" copies the streams without re-encoding, and "-metadata:s:v:0" sets the tag
            // only on the first video stream, so the pixels are not rotated.
            val cmd = arrayOf("-i", path, "-c", "copy", "-metadata:s:v:0", "rotate=" + rotation,
                    rotatedVideoPath)
            ffmpeg?.execute(cmd, object : ExecuteBinaryResponseHandler() {

                override fun onFailure(s: String?) {
                    Log.d("LOG", "FAILED with output : ${s!!}")
                    println("onFailure..")
                    progressDialog?.cancel()
                }

                override fun onSuccess(s: String?) {
                    Log.d("LOG", "SUCCESS with output : ${s!!}")
                    println("onSuccess..")
                    // Asks the media scanner to index the new file so gallery apps can list it.
                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileRotate)))
                    val rotatedVideoIntent = Intent(this@VideoRotateScreen, SingleRotatedVideoScreen::class.java)
                    rotatedVideoIntent.putExtra("path", rotatedVideoPath)
                    rotatedVideoIntent.putExtra("videoHeadingStr", videoHeadingStr)
                    startActivity(rotatedVideoIntent)
                    // Finishing removes this screen, so Back from the result screen does not
                    // return here.
                    finish()
                }

                override fun onProgress(s: String?) {
                    println("onProgress..")
                    Log.d("LOG", "progress : $s" )
                    // Takes the text between "time=" and " bitrate"; for "time=00:00:12.34
                    // bitrate=…" the substring is "00:00:12.34".
                    val indexOfTime = s?.indexOf("time=")
                    val indexOfBitrate = s?.indexOf(" bitrate")!!
                    var timetaken: String? = null
                    // Lines without both markers, such as header output, leave the progress
                    // unchanged.
                    if (indexOfTime != -1 && indexOfBitrate != -1) {
                        timetaken = s?.substring(indexOfTime!! + 5, indexOfBitrate)
                        if (timetaken != "") {
                            try {
                                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                                // Parsing in UTC keeps the epoch offset at zero, so the parsed
                                // time equals the elapsed milliseconds.
                                simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                                // Appending "0" gives three fraction digits, so "00:00:12.34"
                                // becomes "1970-01-01 00:00:12.340", which parses to 12340 ms.
                                val startTime = "1970-01-01 ${timetaken}0"
                                if (progressDialog != null) {
                                    val progressValue = simpleDateFormat.parse(startTime)
                                    progressDialog!!.progress = progressValue.time.toInt()
                                }
                            } catch (e: Exception) {
                                // Text that cannot be parsed is logged and skipped; the dialog
                                // keeps its last value.
                                e.printStackTrace()
                            }

                        }
                    }


                }

                override fun onStart() {
                    println("onStart..")
                    Log.d("LOG", "Started command : ffmpeg $cmd")

                }

                override fun onFinish() {
                    println("onFinish..")
                    Log.d("LOG", "Finished command : ffmpeg ${cmd}")
                    // Runs after either success or failure, so the dialog is dismissed in both
                    // cases.
                    progressDialog?.cancel()
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            // Handle if FFmpeg is already running
            e.printStackTrace()
            // If a command is already running, the new dialog is dismissed and no new command
            // starts.
            progressDialog?.cancel()
        }

    }

    /*
    * This method for show alert dialog box
    **/
    fun alertDialogBox() {
        // Shows the location stored in outputPath from the last confirmed angle.
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Video Saved Successfully.")
        builder.setMessage("Location: " + outputPath)

        builder.setPositiveButton("OK") { dialogInterface, i -> dialogInterface.cancel() }
        var alertDialog = builder.create()
        alertDialog.show()
    }
}
