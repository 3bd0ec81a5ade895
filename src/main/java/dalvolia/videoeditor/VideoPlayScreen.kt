/*
 * Plays the video from the "path" extra in a CustomVideoView, with a MediaController for seeking
 * and pausing. The overlay relative1 follows playback: it is hidden on play and shown on pause or
 * completion. The back button closes the screen.
 */
package dalvolia.videoeditor

import android.media.MediaPlayer
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.RelativeLayout

import dalvolia.videoeditor.utils.CustomVideoView

class VideoPlayScreen : AppCompatActivity() {

    var path : String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play_screen)

        var backButton = findViewById<LinearLayout>(R.id.backButton)
        backButton.setOnClickListener(  object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Null if the extra is missing, and it reaches setVideoPath without a check.
        path=intent.getStringExtra("path")


        findViewById<CustomVideoView>(R.id.videoView).setVideoPath(path)

        // seek to 100 so it renders a frame
        findViewById<CustomVideoView>(R.id.videoView).seekTo(100)

        val mediaController = MediaController(this)
        // The controller's controls are positioned against the video view.
        mediaController.setAnchorView(findViewById<CustomVideoView>(R.id.videoView))
        findViewById<CustomVideoView>(R.id.videoView).setMediaController(mediaController)

        findViewById<CustomVideoView>(R.id.videoView).setPlayPauseListener(object : CustomVideoView.PlayPauseListener{
            override fun onPlay() {
                println("Play!")
                findViewById<RelativeLayout>(R.id.relative1).visibility = View.GONE
            }

            override fun onPause() {
                println("Pause!")
                findViewById<RelativeLayout>(R.id.relative1).visibility = View.VISIBLE
            }

        })
        // Started once the listener is in place, so the overlay hides for this first play too.
        findViewById<CustomVideoView>(R.id.videoView).start()

        // Brings the overlay back once the video ends, matching the pause state.
        findViewById<CustomVideoView>(R.id.videoView).setOnCompletionListener(object :
            MediaPlayer.OnCompletionListener {
            override fun onCompletion(player: MediaPlayer?) {
                findViewById<RelativeLayout>(R.id.relative1).visibility = View.VISIBLE
            }
        })

    }
}
