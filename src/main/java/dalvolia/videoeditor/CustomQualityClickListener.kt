/*
 * Starts VideoQualityReduce first and only then finishes the editor, so the editor is gone from
 * the back stack once the quality screen shows.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.view.View

/**
 * Opens VideoQualityReduce with the editor's "path", as the other tool buttons do.
 */
internal class CustomQualityClickListener(private val screen: EditVideoScreen) : View.OnClickListener {
    override fun onClick(view: View) {
        val intent = Intent(screen, VideoQualityReduce::class.java)
        intent.putExtra("path", screen.path)
        screen.startActivity(intent)
        screen.finish()
    }

}
