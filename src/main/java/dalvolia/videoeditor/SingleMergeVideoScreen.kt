/*
 * Plays a merged video from the "path" extra as soon as the screen opens and shows a "saved"
 * dialog with its location over the running player. Unlike the filter screen, playback does not
 * wait for the dialog, and the dialog can also be closed with back or an outside tap. The share,
 * location and back controls work like those on the other result screens: they send the file as
 * video/mp4, show the path, or finish the activity.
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
import android.widget.Toast
import android.widget.VideoView

import java.io.File

class SingleMergeVideoScreen : AppCompatActivity()
{
    /**
     * Video path from the "path" extra, used by the player, the dialogs and sharing.
     */
    var path:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_merge_video_screen)

        path=intent.getStringExtra("path")
        // Playback starts directly in `onCreate`, then seeks 100 ms into the clip.
        findViewById<VideoView>(R.id.videoView).setVideoPath(path)
        findViewById<VideoView>(R.id.videoView).start()
        findViewById<VideoView>(R.id.videoView).seekTo(100)
        // The controller is anchored to the video view so its controls appear over it.
        val mediaController=MediaController(this)
        mediaController.setAnchorView(findViewById<VideoView>(R.id.videoView))
        findViewById<VideoView>(R.id.videoView).setMediaController(mediaController)


        // Must run after `path` is set above, because the dialog message is built from it.
        alertDialogBox()

        findViewById<ImageView>(R.id.shareVideo).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {
                try {

                    val videoIntent = Intent(Intent.ACTION_SEND)
                    videoIntent.type = "video/mp4"
                    // Any exception from the file URI or the chooser launch is caught and reported
                    // with the toast below.
                    videoIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
                    startActivity(Intent.createChooser(videoIntent, "Share Video!"))
                }catch(e:Exception)
                {
                    Toast.makeText(this@SingleMergeVideoScreen,"Share Functionality not supported in this device.",Toast.LENGTH_LONG).show()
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

                // The location dialog only shows the path, and OK simply closes it.
                var builder = AlertDialog.Builder(this@SingleMergeVideoScreen)
                builder.setTitle("Video Location:")
                builder.setMessage(path)

                builder.setPositiveButton("OK", { dialog, which -> dialog.cancel() })
                var alert = builder.create()
                alert.show()
            }
        })
    }

    /**
     * Uses the default cancelable setting, so OK, back or an outside tap all close it without side
     * effects.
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
