/*
 * Reads the video length once through a throwaway MediaPlayer and lets two SeekBars pick a start
 * and an end in milliseconds. On Save it runs one ffmpeg command that cuts that span into a
 * timestamped MP4 in external storage. The shared seek listener only rewrites the two time labels;
 * the preview VideoView plays on its own and never follows the bars. trimVideo owns a horizontal
 * ProgressDialog whose max is the cut length, fed by Utilities.ffmpegProgressMillis and closed in
 * onFinish, or at once when another command is already running. Only a successful run moves on,
 * and the trimmer finishes as it opens the result.
 */
package dalvolia.videoeditor

import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.SeekBar
import android.widget.Toast
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import dalvolia.videoeditor.utils.Utilities
import kotlinx.android.synthetic.main.activity_trimmer.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Lets the user pick a start and an end of the video from the "path" extra, writes that part and
 * opens TrimedVideoScreen on it.
 */
class TrimmerActivity : AppCompatActivity() {
    /**
     * Set from the "path" extra in onCreate and used both for the preview and as ffmpeg's input;
     * null if the extra is absent.
     */
    var path: String? = null
    /**
     * Fixed in onCreate, so every save from one opening of the screen writes the same file; "-y"
     * in the command lets ffmpeg overwrite it.
     */
    var outputPath: String? = null
    /**
     * Created anew by each trimVideo call; the handler's callbacks reach it through this field.
     */
    var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trimmer)

        path = intent.getStringExtra("path")
        val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)
        // The "_nshis" marker lets MyVideosHistoryScreen list the trimmed file.
        outputPath = Environment.getExternalStorageDirectory().absolutePath + "/TrimOutput_nshis" + timeStamp + ".mp4"

        videoView.setVideoPath(path)
        videoView.start()
        videoView.seekTo(100)

        // Both bars run over the video's length in milliseconds; the end starts at the very end.
        val player = MediaPlayer.create(this, Uri.fromFile(File(path)))
        // MediaPlayer.create returns null for a file it cannot open. The duration then falls back
        // to 0 and both bars get max 0, so Save can only show the toast, since 0 <= 0.
        val duration = player?.duration ?: 0
        player?.release()
        startSeekBar.max = duration
        endSeekBar.max = duration
        endSeekBar.progress = duration
        val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Both labels are rebuilt from the bars' own progress whichever bar moved, so the
                // progress argument is not needed.
                startTime.text = "Start: " + timeText(startSeekBar.progress)
                endTime.text = "End: " + timeText(endSeekBar.progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        startSeekBar.setOnSeekBarChangeListener(seekBarChangeListener)
        endSeekBar.setOnSeekBarChangeListener(seekBarChangeListener)
        // Called once by hand so the labels are filled before any drag; for a 3 s video they read
        // "Start: 00:00.0" and "End: 00:03.0".
        seekBarChangeListener.onProgressChanged(startSeekBar, 0, false)

        saveTrim.setOnClickListener {
            // Equal times are refused as well as a reversed pair, so the cut is always at least 1
            // ms long.
            if (endSeekBar.progress <= startSeekBar.progress) {
                Toast.makeText(this, "The end must come after the start.", Toast.LENGTH_LONG).show()
            } else {
                trimVideo(startSeekBar.progress, endSeekBar.progress)
            }
        }

        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Gives minutes, seconds and tenths: 83,450 ms gives 83450/60000 = 1, 83450/1000 % 60 = 23 and
     * 83450/100 % 10 = 4, so "01:23.4". Minutes are not wrapped into hours.
     */
    fun timeText(millis: Int): String = String.format("%02d:%02d.%d", millis / 60000, millis / 1000 % 60, millis / 100 % 10)

    fun trimVideo(startMs: Int, endMs: Int) {
        progressDialog = ProgressDialog(this)
        // The max is the cut length in ms because ffmpeg's time= counts from the start of the
        // output, which begins at startMs.
        progressDialog!!.max = endMs - startMs
        progressDialog!!.setMessage("Please wait...")
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog!!.setCancelable(false)
        progressDialog!!.progress = 0
        progressDialog!!.show()

        val file = File(outputPath)
        // Seeking before the input and re-encoding cuts at the chosen times, not at key frames.
        val command = arrayOf("-y", "-ss", String.format(Locale.US, "%.3f", startMs / 1000.0), "-i", path,
                "-t", String.format(Locale.US, "%.3f", (endMs - startMs) / 1000.0), "-b:v", "2097k", "-vcodec", "mpeg4", outputPath)
        val ffmpeg = FFmpeg.getInstance(this)
        try {
            // The empty handler ignores the load result; if the device is not supported, the trace
            // is printed and execute is still tried.
            ffmpeg.loadBinary(object : LoadBinaryResponseHandler() {})
        } catch (e: FFmpegNotSupportedException) {
            e.printStackTrace()
        }
        try {
            ffmpeg.execute(command, object : ExecuteBinaryResponseHandler() {
                override fun onProgress(message: String?) {
                    // Lines without a parsable time= are skipped; the others move the bar, in ms
                    // like its max.
                    Utilities.ffmpegProgressMillis(message)?.let { progressDialog?.progress = it }
                }

                override fun onSuccess(s: String?) {
                    Log.d("LOG", "SUCCESS with output : " + s)
                    // The scan broadcast lets the media store pick up the new file.
                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                    val intent = Intent(this@TrimmerActivity, TrimedVideoScreen::class.java)
                    intent.putExtra("path", outputPath)
                    startActivity(intent)
                    // finish() takes the trimmer off the back stack, so Back from the result does
                    // not return here.
                    finish()
                }

                override fun onFailure(s: String?) {
                    Log.d("LOG", "FAILED with output : " + s)
                    Toast.makeText(this@TrimmerActivity, "The video could not be trimmed.", Toast.LENGTH_LONG).show()
                }

                override fun onFinish() {
                    // Runs after success or failure, so the dialog closes on both paths.
                    progressDialog?.cancel()
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
            // The library runs one command at a time; this branch only closes the dialog, and the
            // user may press Save again later.
            progressDialog?.cancel()
        }
    }
}
