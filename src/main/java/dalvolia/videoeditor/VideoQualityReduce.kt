/*
 * Re-encodes the video whose path arrives in the launching intent into a small, low-bitrate MP4 on
 * external storage with FFmpeg, then plays the result in place. onCreate reads the source duration
 * to size a horizontal progress dialog, loads the FFmpeg binary and starts the encode right away.
 * The execute handler moves the dialog forward from FFmpeg's "time=" progress lines. On success it
 * registers the file with the media scanner, shows a saved dialog and starts playback. outputPath
 * is fixed once in onCreate and shared by the encode, the share button and both location dialogs,
 * and ffmpegInstance runs before compressVideo so that the ffmpeg field is set.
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
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView

import dalvolia.videoeditor.utils.Utilities

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class VideoQualityReduce : AppCompatActivity(){
    var videoView: VideoView? = null
    var backButton: LinearLayout? = null
    var shareVideo: ImageView? = null
    var progressDialog:ProgressDialog?=null
    var outputPath: String? = null
    private var ffmpeg: FFmpeg? = null
    var path:String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_quaility_reduce)
        shareVideo = findViewById(R.id.shareVideo)
        backButton = findViewById(R.id.backButton)
        videoView = findViewById(R.id.videoview)

        // A stamp down to the second, so runs started in different seconds write different files.
        val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)
        // The output goes in the external storage root, named from Utilities.COMPRESS_VIDEO,
        // "_nshis" and the stamp.
        outputPath = Environment.getExternalStorageDirectory().absolutePath + "/" + Utilities.COMPRESS_VIDEO + "_nshis" + timeStamp + ".mp4"
        path = intent.getStringExtra("path")

        //total duration
        val mp = MediaPlayer.create(this, Uri.fromFile(File(path)))
        // MediaPlayer.create returns null when it cannot open the file, so the duration in
        // milliseconds falls back to 0.
        val duration = mp?.duration ?: 0
        mp?.release()

        progressDialog=ProgressDialog(this)
        // The maximum is in milliseconds, the same unit onProgress passes to setProgress, so the
        // bar fills as FFmpeg's time approaches the source duration.
        progressDialog!!.setMax(duration)
        progressDialog!!.setMessage("Please wait...")
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        // The user cannot dismiss the dialog; it closes in onFinish, in onFailure or when a
        // command is already running.
        progressDialog!!.setCancelable(false)
        progressDialog!!.progress = 0
        progressDialog!!.show()

        ffmpegInstance()
        compressVideo()

        shareVideo?.setOnClickListener {
            try {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "video/mp4"
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(outputPath)))
                // Any exception raised while building or launching the chooser is reported with a
                // toast instead.
                startActivity(Intent.createChooser(share, "Share Video!"))
            } catch (e: Exception) {
                Toast.makeText(this@VideoQualityReduce, "Share Functionality not supported in this device.", Toast.LENGTH_LONG).show()
            }
        }

        var locationPath:ImageView=findViewById(R.id.locationPath)
        locationPath.setOnClickListener {

            val builder = AlertDialog.Builder(this@VideoQualityReduce)
            builder.setTitle("Compressed Video Location:")
            builder.setMessage(outputPath)
            builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
            val alert = builder.create()
            alert.show()
        }

        backButton?.setOnClickListener(View.OnClickListener {
            finish()
        })
    }

    //ffmpeg loading
    fun ffmpegInstance()
    {
        // loadBinary's handler only prints each stage, so a load failure shows up only in the
        // console output.
        ffmpeg=FFmpeg.getInstance(this)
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
            // Handle if FFmpeg is not supported by device
            e.printStackTrace()
        }
    }
    //video compression
    fun compressVideo()
    {
        try {
            val file = File(outputPath)
            // The old file is removed up front, and "-y" also lets FFmpeg overwrite it.
            if (file.exists()) {
                file.delete()
            }
            // The video is scaled to 160x120 at 25 fps as mpeg4 at 150k; the audio is 48000 bps,
            // stereo, resampled to 22050 Hz. The last argument is the output file.
            val command = arrayOf("-y", "-i", path, "-s", "160x120", "-r", "25", "-vcodec", "mpeg4", "-b:v", "150k", "-b:a", "48000", "-ac", "2", "-ar", "22050", outputPath)
            ffmpeg?.execute(command, object : ExecuteBinaryResponseHandler() {

                override fun onFailure(s: String?) {
                    Log.d("LOG", "FAILED with output : " + s!!)
                    println("onFailure..")
                    progressDialog?.cancel()
                }

                override fun onSuccess(s: String?) {
                    Log.d("LOG", "SUCCESS with output : " + s!!)
                    println("onSuccess..")
                    // The scan makes the new file visible to other media apps; file points at
                    // outputPath.
                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                    alertDialogBox()
                    print("compressed")
                    videoView?.setVideoPath(outputPath)
                    videoView?.start()
                    // Playback is moved to 100 ms in.
                    videoView?.seekTo(100)

                    val mediaController = MediaController(this@VideoQualityReduce)
                    mediaController.setAnchorView(videoView)
                    videoView?.setMediaController(mediaController)

                }

                override fun onProgress(s: String?) {
                    println("onProgress..")
                    Log.d("LOG", "progress : " + s)
                    var currentDuration: String? = null
                    // For a line like "size= 100kB time=00:00:02.04 bitrate= 401.2kbits/s", the
                    // text between "time=" and " bitrate" is "00:00:02.04".
                    val indexOfTime = s?.indexOf("time=")
                    val indexOfBitrate = s?.indexOf(" bitrate")
                    val endIndex = indexOfBitrate!!
                    if (indexOfTime != -1 && indexOfBitrate != -1) {
                        if (s != null) {
                            // Adding 5 skips the five characters of "time=".
                            val startIndex = indexOfTime!! + 5
                            currentDuration = s.substring(startIndex, endIndex)
                        }
                        // An empty slice has nothing to parse and is skipped.
                        if (currentDuration != "")
                        {
                            try {
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                                // The formatter uses UTC so that a date on the epoch day converts
                                // to elapsed milliseconds with no local offset.
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"))
                                if (progressDialog != null) {
                                    // The extra "0" turns hundredths into three-digit
                                    // milliseconds: "00:00:02.04" becomes "00:00:02.040", which
                                    // parses to 2040 ms.
                                    val date = sdf.parse("1970-01-01 " + currentDuration + "0")
                                    progressDialog!!.setProgress(date.time.toInt())
                                }
                            } catch (e: Exception) {
                                // A line that fails to parse is only logged, and the progress
                                // keeps its last value.
                                e.printStackTrace()
                            }

                        }
                    }
                }

                override fun onStart()
                {
                    println("onStart..")
                    Log.d("LOG", "Started command : ffmpeg " + command)
                }

                override fun onFinish() {
                    println("onFinish..")
                    Log.d("LOG", "Finished command : ffmpeg " + command)
                    // The dialog is closed when the command ends, whatever the result.
                    progressDialog?.cancel()
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            // Handle if FFmpeg is already running
            e.printStackTrace()
            // No encode was started, so the dialog is closed here.
            progressDialog?.cancel()
        }

    }


    // Dialog box instance
    fun alertDialogBox()
    {
        // Called from onSuccess to report where the compressed file was written.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Video Saved Successfully.")
        builder.setMessage("Location: " + outputPath)
        builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
        val alert = builder.create()
        alert.show()
    }


}
