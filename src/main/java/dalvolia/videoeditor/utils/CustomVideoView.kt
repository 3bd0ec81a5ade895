/*
 * Wraps VideoView so that start and pause also notify one PlayPauseListener, which the play
 * screens use to hide and show their overlay. The platform call always runs first, and nothing is
 * sent while no listener is set.
 */
package dalvolia.videoeditor.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * A VideoView that tells its listener when playback starts and when it is paused.
 */
class CustomVideoView(context: Context, attrs: AttributeSet?) : VideoView(context, attrs) {
    private var playPauseListener: PlayPauseListener? = null

    fun setPlayPauseListener(listener: PlayPauseListener) {
        playPauseListener = listener
    }

    override fun start() {
        super.start()
        playPauseListener?.onPlay()
    }

    override fun pause() {
        super.pause()
        playPauseListener?.onPause()
    }

    interface PlayPauseListener {
        fun onPlay()
        fun onPause()
    }
}
