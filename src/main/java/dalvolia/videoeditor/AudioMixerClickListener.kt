/*
 * Finishing the editor right after starting the MP3 list takes the editor off the back stack, so
 * Back does not return to it.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.view.View

/**
 * Opens Mp3ListScreen with the editor's "path", as the other tool buttons do.
 */
internal class AudioMixerClickListener(private val screen: EditVideoScreen) : View.OnClickListener {
    override fun onClick(view: View) {
        val intent = Intent(screen, Mp3ListScreen::class.java)
        intent.putExtra("path", screen.path)
        screen.startActivity(intent)
        screen.finish()
    }

}
