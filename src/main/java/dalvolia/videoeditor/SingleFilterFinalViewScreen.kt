/*
 * Shows a finished video whose file path and heading arrive as intent extras. On creation it first
 * shows a "saved" dialog that can only be closed with OK, and only that button loads and plays the
 * video. The share icon sends the file through the system chooser as video/mp4, the location icon
 * shows the path again, and the back bar finishes the activity. Every handler reads the same
 * `path` field, which is set once in `onCreate` before any of them can run.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import java.io.File

class SingleFilterFinalViewScreen : AppCompatActivity()
{
    /**
     * File path taken from the "path" extra; stays null if the caller did not supply it.
     */
    var path:String? = null
    /**
     * Heading taken from the "videoHeadingStr" extra and shown in the heading text view.
     */
    var videoHeadingStr:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_filter_final_view_screen)
        path=intent.getStringExtra("path")
        videoHeadingStr=intent.getStringExtra("videoHeadingStr")
        println("Path::"+path+"::videoTypeStr::"+videoHeadingStr)

        // `show()` returns without waiting for the user, so the listeners below are attached while
        // the dialog is still open.
        alertDialogBox()
        findViewById<TextView>(R.id.headingText).text=videoHeadingStr
        findViewById<ImageView>(R.id.shareVideo).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {

                try {
                    val videoIntent = Intent(Intent.ACTION_SEND)
                    videoIntent.type = "video/mp4"
                    // Any exception from building the file URI or launching the chooser ends in
                    // the toast below instead of crashing the screen.
                    videoIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
                    startActivity(Intent.createChooser(videoIntent, "Share Video!"))
                }catch(e:Exception)
                {
                    Toast.makeText(this@SingleFilterFinalViewScreen,"Share Functionality not supported in this device.",Toast.LENGTH_LONG).show()
                }

            }
        })

        findViewById<LinearLayout>(R.id.backButton).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<ImageView>(R.id.locationPath).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {

                // Unlike the opening dialog, this one keeps the default cancelable setting, so
                // back or an outside tap also closes it.
                var builder = AlertDialog.Builder(this@SingleFilterFinalViewScreen)
                builder.setTitle("Video Location:")
                builder.setMessage(path)

                builder.setPositiveButton("OK", { dialog, which -> dialog.cancel() })
                var alert = builder.create()
                alert.show()
            }
        })

    }

    fun alertDialogBox()
    {
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Video Saved Successfully.")
        builder.setMessage("Location: "+path)

        // Playback starts only once the user has dismissed the dialog, which only OK can do
        builder.setCancelable(false)
        builder.setPositiveButton("OK", { dialog, which ->
            dialog.cancel()
            // The view is looked up again on each call, and all the calls go to the same
            // `videoView`.
            findViewById<VideoView>(R.id.videoView).setVideoPath(path)
            findViewById<VideoView>(R.id.videoView).start()
            // Playback starts first and then jumps 100 ms into the clip.
            findViewById<VideoView>(R.id.videoView).seekTo(100)
            // The controller is anchored to the video view, so its playback controls appear over
            // the player.
            val mediaController=MediaController(this@SingleFilterFinalViewScreen)
            mediaController.setAnchorView(findViewById<VideoView>(R.id.videoView))
            findViewById<VideoView>(R.id.videoView).setMediaController(mediaController)

        })

        var alert = builder.create()
        alert.show()
    }
}
