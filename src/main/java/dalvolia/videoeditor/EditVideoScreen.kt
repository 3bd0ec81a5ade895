/*
 * Hosts the editing menu for one video whose file path arrives as the "path" intent extra. It
 * previews that video in a VideoView and routes each tool button either to another screen or to an
 * FFmpeg job. The path is kept in a field and passed unchanged to each editing screen it opens,
 * and most buttons wired here directly also finish this activity. ffmpegInstance runs first in
 * onCreate, so the FFmpeg binary load starts before any execute call. The two FFmpeg jobs share
 * the progressDialog field: videoToMp3Converter creates it, and the frame-extraction callbacks
 * show, advance and cancel it only when it is non-null.
 */
package dalvolia.videoeditor

import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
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

public class EditVideoScreen : AppCompatActivity() {
    var savedUri: Uri? = null
    /**
     * Shared by videoToMp3Converter, which creates it with a max equal to the video duration in
     * ms, and by the frame-extraction callbacks, which null-check it before every use.
     */
    var progressDialog: ProgressDialog? = null
    var length: Long? = null
    /**
     * Source video path read from the intent in onCreate; it stays null if the extra is absent,
     * and onResume and both FFmpeg commands read it again later.
     */
    var path: String? = null
    var customLength: Double? = null

    val RQS_RECORDING = 1

    /**
     * Assigned in ffmpegInstance; each FFmpeg call below is skipped while it is null.
     */
    private var ffmpeg: FFmpeg? = null

    /**
     * Output folder of the extracted frames; it is set before the FFmpeg job starts and read in
     * that job's onSuccess to hand the folder to FrameGrabberScreen.
     */
    private var filePath: String? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_video_screen)

        // Starts the FFmpeg binary load before any button can run a command.
        ffmpegInstance()




        path = intent.getStringExtra("path")
        println("PathHERE::" + path)

        findViewById<ImageView>(R.id.trimVideo).setOnClickListener {

            val intent = Intent(this@EditVideoScreen, TrimmerActivity::class.java)
            intent.putExtra("path", path)
            startActivity(intent)
            finish()
        }
        // Unlike the other navigation buttons here, this one does not finish, so pressing back
        // returns to this screen.
        findViewById<ImageView>(R.id.frameVideo).setOnClickListener {
            val intent = Intent(this@EditVideoScreen, FrameGrabberScreen::class.java)
            intent.putExtra("path", path)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.waterMark).setOnClickListener {
            val intent = Intent(this@EditVideoScreen, AllWaterMarkScreen::class.java)
            intent.putExtra("path", path)
            startActivity(intent)
            finish()
        }
        // These listener classes take this activity as a constructor argument; their click
        // behaviour lives in those classes.
        findViewById<ImageView>(R.id.audioMixer).setOnClickListener(AudioMixerClickListener(this))
        findViewById<ImageView>(R.id.removeAudio).setOnClickListener(RemoveAudioClickListener(this))
        findViewById<ImageView>(R.id.customQuality).setOnClickListener(CustomQualityClickListener(this))
        findViewById<ImageView>(R.id.merge).setOnClickListener {
            val intent = Intent(this@EditVideoScreen, MergeVideoScreen::class.java)
            intent.putExtra("path", path)
            startActivity(intent)
            finish()
        }
        findViewById<ImageView>(R.id.effects).setOnClickListener {
            val intent = Intent(this@EditVideoScreen, VideoFiltersScreen::class.java)
            intent.putExtra("path", path)
            startActivity(intent)
            finish()
        }
        findViewById<ImageView>(R.id.videoDetail).setOnClickListener {
            val intent = Intent(this@EditVideoScreen, VideoDetailScreen::class.java)
            intent.putExtra("path", path)
            startActivity(intent)
            finish()
        }
        findViewById<ImageView>(R.id.rotateVideo).setOnClickListener {
            val intent = Intent(this@EditVideoScreen, VideoRotateScreen::class.java)
            intent.putExtra("path", path)
            startActivity(intent)
            finish()

        }
        // Duration is in milliseconds. If the duration key is missing, time!! throws. A
        // non-numeric value also throws. Either way the catch below prints the stack trace and
        // releases the retriever, and no dialog appears.
        findViewById<ImageView>(R.id.fastVideo).setOnClickListener {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                val timeInmillisec = java.lang.Long.parseLong(time!!)
                retriever.release()
                // Limits are in ms: 120000 or more (two minutes) gets a warning that conversion is
                // slow, 2000 to 119999 gets a plain confirmation, and anything shorter only shows
                // a toast; for example, 90000 ms falls into the middle branch.
                if (timeInmillisec > 119999) {
                    val builder = AlertDialog.Builder(this@EditVideoScreen)
                    builder.setTitle("Long Video Duration")
                    builder.setMessage("It will take some time to convert video to Fast Motion Video")
                    // Continue opens FastVideoScreen with the same path and finishes this screen
                    // before dismissing the dialog.
                    builder.setPositiveButton("Continue") { dialog, which ->
                        val intent = Intent(this@EditVideoScreen, FastVideoScreen::class.java)
                        intent.putExtra("path", path)
                        startActivity(intent)
                        finish()

                        dialog.cancel()
                    }
                    builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                    val dialog = builder.create()
                    dialog.show()
                } else if (timeInmillisec > 1999) {
                    val builder = AlertDialog.Builder(this@EditVideoScreen)
                    builder.setTitle("Fast Video")
                    builder.setMessage("Are you sure you want to convert video to Fast Video?")
                    builder.setPositiveButton("Yes") { dialog, which ->
                        val intent = Intent(this@EditVideoScreen, FastVideoScreen::class.java)
                        intent.putExtra("path", path)
                        startActivity(intent)
                        finish()
                        dialog.cancel()
                    }
                    builder.setNegativeButton("No") { dialog, which -> dialog.cancel() }
                    val dialog = builder.create()
                    dialog.show()
                } else {
                    Toast.makeText(this@EditVideoScreen, "This video cannot convert to Fast Motion Video. Because the duration of video less then 2 seconds.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                retriever.release()
            }

        }
        findViewById<ImageView>(R.id.slowVideo).setOnClickListener(SlowVideoClickListener(this))
        findViewById<ImageView>(R.id.deleteVideo).setOnClickListener(DeleteVideoClickListener(this))
        findViewById<ImageView>(R.id.videoToMp3).setOnClickListener(VideoToMp3ClickListener(this))
        findViewById<ImageView>(R.id.shareVideo).setOnClickListener{
            try {
                // Shares the file as a file Uri with MIME type video/mp4; any exception while
                // building or launching the chooser shows the toast instead of crashing.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "video/mp4"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
                startActivity(Intent.createChooser(intent, "Share Video!"))
            } catch (e: Exception) {
                Toast.makeText(this@EditVideoScreen, "Share Functionality not supported in this device.", Toast.LENGTH_LONG).show()
            }
        }
        findViewById<LinearLayout>(R.id.backButton).setOnClickListener {
            finish()

        }
    }

    /**
     * Extracts one JPEG per second of video between startMs and endMs into Pictures/VideoEditor,
     * then opens FrameGrabberScreen on that folder once FFmpeg succeeds. Both bounds are in ms but
     * become whole seconds by integer division: startMs 2500 and endMs 10000 give -ss 2 and -t 7.
     */
    private fun extractImagesVideo(startMs: Int, endMs: Long) {
        val directory = File("storage/emulated/0/Pictures/VideoEditor")
        if (directory.isDirectory) {
            System.out.println("directoryTRUE")
            for (child in directory.list()) {
                File(directory, child).delete()
            }

        }
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val timeStamp = "extract_picture" + SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)

        val imagesDirectory = File(path, "VideoEditor")
        // Empties the public Pictures/VideoEditor folder first, so frames from an earlier run are
        // not mixed with new ones; mkdir then only creates the folder if it is missing.
        deleteImagesFolder()
        imagesDirectory.mkdir()
        filePath = imagesDirectory.absolutePath
        // %03d is FFmpeg's image-sequence counter, giving names such as the timestamp followed by
        // 001.jpg, 002.jpg and so on.
        val destinationPath = File(imagesDirectory, timeStamp + "%03d.jpg")
        Log.d("EditVideoScreen", "startTrim: dest: " + destinationPath.absolutePath)

        println("after ffmpeg")

        try {
            // -y overwrites existing files, -an drops audio and -r 1 writes one frame per second
            // of video.
            val complexCommand = arrayOf("-y", "-i", this.path, "-an", "-r", "1", "-ss", "" + startMs / 1000, "-t", "" + (endMs - startMs) / 1000, destinationPath.absolutePath)
            if (ffmpeg != null) {
                // Results arrive through the callbacks below, which drive the shared progress
                // dialog and the navigation.
                ffmpeg!!.execute(complexCommand, object : ExecuteBinaryResponseHandler() {

                    override fun onFailure(s: String?) {
                        Log.d("LOG", "FAILED with output : " + s!!)
                    }

                    override fun onSuccess(s: String?) {
                        Log.d("LOG", "SUCCESS with output : " + s!!)
                        // Hands FrameGrabberScreen the frames folder rather than the video path,
                        // then closes this screen.
                        val intent = Intent(this@EditVideoScreen, FrameGrabberScreen::class.java)
                        intent.putExtra("path", filePath)
                        startActivity(intent)
                        finish()

                    }

                    override fun onProgress(message: String?) {
                        println("onProgress..")
                        Log.d("LOG", "progress : " + message)
                        // Read the "time=" value from the ffmpeg output to update the progress bar
                        var progressMsg: String? = null
                        // FFmpeg progress lines contain text like "time=00:00:05.12 bitrate=...";
                        // the elapsed time sits between the end of "time=" (index plus 5) and "
                        // bitrate".
                        val indexOfTime = message?.indexOf("time=")

                        val indexOfBitrate = message?.indexOf(" bitrate")
                        val endIndex = indexOfBitrate!!
                        if (indexOfTime != -1 && indexOfBitrate != -1) {
                            if (message != null) {
                                progressMsg = message.substring(indexOfTime!! + 5, endIndex)
                            }

                            if (progressMsg != "") {
                                try {
                                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
                                    if (progressDialog != null) {
                                        // Appending "0" turns centiseconds into milliseconds, and
                                        // the 1970-01-01 date parsed in UTC makes the epoch value
                                        // equal the elapsed time: 00:00:05.12 becomes 5120, the
                                        // same ms unit as the dialog max.
                                        progressDialog!!.setProgress(simpleDateFormat.parse("1970-01-01 " + progressMsg + "0").time.toInt())
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }

                    override fun onStart() {
                        Log.d("LOG", "Started command : ffmpeg " + complexCommand)
                        // Shows the shared dialog when FFmpeg starts, if videoToMp3Converter has
                        // created one.
                        if (progressDialog != null) {
                            progressDialog!!.setMessage("Processing...")
                        }
                        if (progressDialog != null) {
                            progressDialog!!.show()
                        }
                    }

                    override fun onFinish() {
                        Log.d("LOG", "Finished command : ffmpeg " + complexCommand)
                        // Closes the dialog once the command ends.
                        if (progressDialog != null) {
                            progressDialog!!.cancel()
                        }
                    }
                })
            }
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()

            if (progressDialog != null) {
                progressDialog!!.cancel()
            }
        }

    }

    /**
     * Fetches the FFmpeg instance and starts loading its binary. The load callbacks only print
     * their state, so a failed load is never shown to the user.
     */
    fun ffmpegInstance() {

        ffmpeg = FFmpeg.getInstance(this)
        try {
            if (ffmpeg != null) {
                ffmpeg!!.loadBinary(object : LoadBinaryResponseHandler() {

                    override fun onStart() {
                        System.out.println("FFMPEG onStart")
                    }

                    override fun onFailure() {
                        System.out.println("FFMPEG onFailure")
                    }

                    override fun onSuccess() {
                        System.out.println("FFMPEG onSuccess")
                    }

                    override fun onFinish() {
                        System.out.println("FFMPEG onFinish")
                    }
                })
            }
        } catch (e: FFmpegNotSupportedException) {
            e.printStackTrace()
        }

    }

    /**
     * Delete all old files in the images folder to avoid keeping files which are no longer used
     */
    fun deleteImagesFolder() {
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VideoEditor")
        if (directory.isDirectory) {
            // Deletes only the folder's direct entries; File.delete returns false without throwing
            // for a non-empty subfolder, which therefore remains.
            for (children in directory.list()) {
                File(directory, children).delete()
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so playback is set up again from the current
        // path each time; seekTo(100) then moves to 100 ms.
        findViewById<VideoView>(R.id.videoView).setVideoPath(path)
        findViewById<VideoView>(R.id.videoView).start()
        findViewById<VideoView>(R.id.videoView).seekTo(100)
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener ( VideoPreparedListener )

    }

    fun videoToMp3Converter() {
        // MediaPlayer is used only to read the duration in ms; if create returns null, the length
        // falls back to 0.
        val mp = MediaPlayer.create(this, Uri.fromFile(File(path)))
        val length = mp?.duration ?: 0
        mp?.release()


        // The dialog is horizontal and cannot be cancelled by the user, and its max is the
        // duration in ms.
        progressDialog = ProgressDialog(
            this
        )
        progressDialog!!.setMax(length)
        progressDialog!!.setMessage("Please wait...")
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog!!.setCancelable(false)
        progressDialog!!.setProgress(0)
        progressDialog!!.show()
        val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)
        // This local path shadows the field. It is the output MP3 in the external storage root,
        // named "Audio" directly followed by the timestamp, while this.path below is still the
        // source video.
        val path = Environment.getExternalStorageDirectory().absolutePath + "/Audio" + timeStamp + ".mp3"
        try {

            val f = File(path)
            // Removes a leftover file of the same name, since the command has no -y flag to
            // overwrite it.
            if (f.exists()) {
                f.delete()
            }

            // -b:a 192k sets the audio bitrate and -vn drops the video stream, leaving only audio
            // in the output.
            val command = arrayOf("-i", this.path, "-b:a", "192k", "-vn", path)
            if (ffmpeg != null) {
                // Results go to VideoToMp3ExecuteHandler, which is given this activity, the output
                // path and the command.
                ffmpeg!!.execute(command,VideoToMp3ExecuteHandler(this,path,command ))

            }
        } catch (e2: FFmpegCommandAlreadyRunningException) {
            e2.printStackTrace()
            // Cancels the dialog here because the user cannot dismiss it, so it would otherwise
            // stay on screen.
            progressDialog!!.cancel()

        }

    }



}
