/*
 * Plays the video whose file path arrives in the launching intent and lets the user save the
 * paused frame as a JPEG. onCreate opens a MediaMetadataRetriever on the same path, starts the
 * CustomVideoView, and connects its play and pause callbacks so the save button hides while
 * playing and appears with a shake when paused. A save click reads the view's position in
 * milliseconds, asks the retriever for the frame at that time in microseconds, and hands the
 * bitmap to saveImage. saveImage writes the file, asks the media scanner to index it and shows the
 * saved path, and onDestroy releases the retriever.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast

import dalvolia.videoeditor.adapter.FrameGrabberAdapter
import dalvolia.videoeditor.utils.CustomVideoView

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

class FrameGrabberScreen : AppCompatActivity() {

    /**
     * Holds the playback position in milliseconds as read by the last save click, and nothing else
     * sets it.
     */
    var currentPosition: Int? = 0

    var bmFrame: Bitmap? = null
    var nameFrame: String? = null
    var mediaMetadataRetriever: MediaMetadataRetriever? = null
    var myMediaController: MediaController? = null
    var frameGrabberAdapter: FrameGrabberAdapter? = null
    var longPosition: Long? = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_frame_grabber_screen)

        findViewById<LinearLayout>(R.id.back).setOnClickListener({ finish() })
        // The retriever and the video view both read this one path from the "path" extra, so the
        // frame that is saved comes from the same file that is being shown.
        val path = intent.getStringExtra("path")
        println("filePath::" + path)
        // Frames are taken from this separate retriever on the same path, not from the video
        // view's surface. It stays open for the life of the screen because the save button reuses
        // it, and onDestroy releases it.
        val retriever = MediaMetadataRetriever()
        mediaMetadataRetriever = retriever
        retriever.setDataSource(path)

        findViewById<CustomVideoView>(R.id.videoView).setVideoPath(path)
        val controller = MediaController(this)
        findViewById<CustomVideoView>(R.id.videoView).setMediaController(controller)
        findViewById<CustomVideoView>(R.id.videoView).setOnCompletionListener(myVideoViewCompletionListener)
        findViewById<CustomVideoView>(R.id.videoView).setOnPreparedListener(myVideoViewPreparedListener)
        findViewById<CustomVideoView>(R.id.videoView).setOnErrorListener(myVideoViewErrorListener)

        findViewById<CustomVideoView>(R.id.videoView).requestFocus()
        findViewById<CustomVideoView>(R.id.videoView).start()

        // This runs on every onCreate, so the instruction dialog appears again whenever the
        // activity is recreated.
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Frame Grabber")
        builder.setMessage("Pause video and save the current frame using the save button on top right corner")
        builder.setPositiveButton("OK", { dialog, which -> dialog.cancel() })
        var dialog = builder.create()
        dialog.show()

        findViewById<CustomVideoView>(R.id.videoView).setPlayPauseListener(object : CustomVideoView.PlayPauseListener {

            override fun onPlay() {
                println("Play!")

                // Hiding the button during playback means saving is offered only while the video
                // is paused.
                findViewById<TextView>(R.id.saveAll).visibility = View.GONE

            }

            override fun onPause() {
                println("Pause!")

                findViewById<TextView>(R.id.saveAll).visibility = View.VISIBLE
                var anim = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_shake)
                findViewById<TextView>(R.id.saveAll).startAnimation(anim)
            }
        })

        findViewById<TextView>(R.id.saveAll).setOnClickListener({
            currentPosition = findViewById<CustomVideoView>(R.id.videoView).currentPosition
            println("currentPosition::" + currentPosition)
            // For example, a position of 12345 ms becomes 12,345,000 µs. This one-argument form
            // returns the nearest sync frame, which can differ from the exact paused picture.
            bmFrame = retriever.getFrameAtTime(currentPosition!!.toLong() * 1000) //unit in microsecond
            println("bmFrames::" + bmFrame)
            // The retriever returns null when it cannot produce a frame for that time, so the user
            // gets a hint instead of a save.
            if (bmFrame == null) {
                Toast.makeText(this, "Please pause the video and select a frame to save.", Toast.LENGTH_LONG).show()
            } else {
                // The name only resolves to the second, so two saves in the same second get the
                // same file name. saveImage deletes the existing file first, so the later save
                // replaces the earlier one.
                val ts = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)
                nameFrame = "image_" + ts
                saveImage(bmFrame!!, nameFrame!!)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaMetadataRetriever?.release()
    }

    var myVideoViewCompletionListener = MediaPlayer.OnCompletionListener { }

    var myVideoViewPreparedListener = MediaPlayer.OnPreparedListener { mp ->
        findViewById<CustomVideoView>(R.id.videoView).getDuration()
    }

    var myVideoViewErrorListener = MediaPlayer.OnErrorListener { mp, what, extra ->
        Toast.makeText(this@FrameGrabberScreen, "Error!!!", Toast.LENGTH_LONG).show()
        // Returning true marks the error as handled, so the player does not also report
        // completion.
        true
    }

    private fun saveImage(finalBitmap: Bitmap, imageName: String) {

        val root = Environment.getExternalStorageDirectory().toString()
        val myDir = File(root)
        // The frame goes directly into the root of external storage, and mkdirs does nothing when
        // that directory already exists.
        myDir.mkdirs()
        val fname = "Image-" + imageName + ".jpg"
        val file = File(myDir, fname)
        if (file.exists()) file.delete()
        Log.i("LOAD", root + fname)
        try {
            FileOutputStream(file).use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "The frame could not be saved.", Toast.LENGTH_LONG).show()
            return
        }
        // This point is reached only after a successful write because the catch block returns. The
        // scan lets gallery apps list the new image.
        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))

        var builder = AlertDialog.Builder(this)
        builder.setTitle("Frame Saved Successfully")
        builder.setMessage("Path: " + file.path)
        builder.setPositiveButton("OK", { dialog, which -> dialog.cancel() })
        var dialog = builder.create()
        dialog.show()
    }
}
