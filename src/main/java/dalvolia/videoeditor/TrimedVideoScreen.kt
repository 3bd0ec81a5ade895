/*
 * Shows a video whose path comes from the launching intent, plays it with media controls and opens
 * a saved-location dialog at once. The path field is read by the player and by the share, location
 * and dialog code; this screen writes no files. The back button just finishes the activity.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.MediaController
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_trimed_video_screen.*
import java.io.File

class TrimedVideoScreen : AppCompatActivity() {
    var path:String?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trimed_video_screen)

        path = intent.getStringExtra("path")
        println("Path::"+path)

        videoView.setVideoPath(path)
        videoView.start()
        // After start, seekTo(100) moves playback 100 ms in.
        videoView.seekTo(100)

        var mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)

        // The dialog opens each time onCreate runs, including when the activity is recreated after
        // a configuration change.
        alertDialogBox()

        shareVideo.setOnClickListener {
            try{
                var share : Intent = Intent(Intent.ACTION_SEND)
                share.setType("video/mp4")
                // The file Uri of path is sent with MIME type video/mp4; an exception while
                // opening the chooser shows the toast instead.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
                startActivity(Intent.createChooser(share,"Share Video!"))
            }
            catch (e: Exception) {
                Toast.makeText(this, "Share Functionality not supported in this device.", Toast.LENGTH_LONG).show()
            }
        }

        backButton.setOnClickListener {
            finish()
        }

        locationPath.setOnClickListener {
            val builder = AlertDialog.Builder(this)

            builder.setTitle("Trimmed Video Location:")
            // Unlike alertDialogBox, this dialog shows the bare path with no "Location: " prefix.
            builder.setMessage(path)

            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.cancel()
            }

            val alert = builder.create()
            alert.show()
        }
    }

    fun alertDialogBox(){
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Video Saved Successfully.")
        builder.setMessage("Location: "+path)

        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.cancel()
        }

        val alert = builder.create()
        alert.show()
    }
}
