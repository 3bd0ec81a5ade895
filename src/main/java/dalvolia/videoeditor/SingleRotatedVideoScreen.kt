/*
 * Plays a rotated video from the "path" extra as soon as the screen opens, under a heading taken
 * from the "videoHeadingStr" extra. A "saved" dialog showing the location pops up over the running
 * player and can be closed at any time without affecting playback. The share icon sends the file
 * as video/mp4 through the system chooser, the location icon shows the path again, and the back
 * bar finishes the activity. All handlers read the `path` field, which is set once at the start of
 * `onCreate`.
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

class SingleRotatedVideoScreen : AppCompatActivity() {

    /**
     * Null if the "path" extra is missing. The player, the dialogs and sharing all read it.
     */
    var path:String? = null
    var videoHeadingStr:String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_rotated_video_screen)
        path=intent.getStringExtra("path")
        videoHeadingStr=intent.getStringExtra("videoHeadingStr")

        // The heading comes straight from the extra with no fallback text.
        findViewById<TextView>(R.id.headingText).text=videoHeadingStr
        // Playback starts before the dialog is shown, then jumps 100 ms into the clip.
        findViewById<VideoView>(R.id.videoView).setVideoPath(path)
        findViewById<VideoView>(R.id.videoView).start()
        findViewById<VideoView>(R.id.videoView).seekTo(100)
        // The controller is tied to the video view so its controls show over the player.
        val mediaController=MediaController(this)
        mediaController.setAnchorView(findViewById<VideoView>(R.id.videoView))
        findViewById<VideoView>(R.id.videoView).setMediaController(mediaController)

        // Called after `path` is assigned, because the dialog message is built from it.
        alertDialogBox()

        findViewById<ImageView>(R.id.shareVideo).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {
                try {

                    val videoIntent = Intent(Intent.ACTION_SEND)
                    videoIntent.type = "video/mp4"
                    // Any failure to build the file URI or start the chooser is caught and shown
                    // as a toast.
                    videoIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
                    startActivity(Intent.createChooser(videoIntent, "Share Video!"))
                }catch(e:Exception)
                {
                    Toast.makeText(this@SingleRotatedVideoScreen,"Share Functionality not supported in this device.",Toast.LENGTH_LONG).show()
                }
            }
        })
        findViewById<ImageView>(R.id.locationPath).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {

                // OK only closes this dialog, and it is cancelable by default.
                var builder = AlertDialog.Builder(this@SingleRotatedVideoScreen)
                builder.setTitle("Video Location:")
                builder.setMessage(path)

                builder.setPositiveButton("OK", { dialog, which -> dialog.cancel() })
                var alert = builder.create()
                alert.show()
            }
        })

        findViewById<LinearLayout>(R.id.backButton).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * Closing the dialog does not touch the player, which keeps running underneath it.
     */
    fun alertDialogBox()
    {

        var builder = AlertDialog.Builder(this)
        builder.setTitle("Video Saved Successfully.")
        builder.setMessage("Location: "+path)

        builder.setPositiveButton("OK", { dialog, which -> dialog.cancel() })
        var alert = builder.create()
        alert.show()
    }

}
