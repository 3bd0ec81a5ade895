/*
 * A stateless singleton, so one instance serves every editor; it runs once the player is ready.
 */
package dalvolia.videoeditor

import android.media.MediaPlayer

/**
 * The editor's preview loops silently, since it is only shown behind the tool buttons.
 */
internal object VideoPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        mp.isLooping = true
        mp.setVolume(0f, 0f)
    }

}
