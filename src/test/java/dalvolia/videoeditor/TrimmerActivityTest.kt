/*
 * Checks the trim flow under Robolectric: a three-second clip goes from EditVideoScreen's trim
 * button to TrimmerActivity, whose saved output then opens in TrimedVideoScreen. Each screen is
 * opened from the path in the intent the previous screen started, so the handoff between screens
 * is tested along with trimming.
 */
package dalvolia.videoeditor

import android.content.DialogInterface
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import dalvolia.videoeditor.PhoneHost.assertShareAndLocation
import dalvolia.videoeditor.PhoneHost.dialog
import dalvolia.videoeditor.PhoneHost.open
import dalvolia.videoeditor.PhoneHost.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrimmerActivityTest {

    @Before
    fun setUp() {
        PhoneHost.install()
    }

    @Test
    fun trimWritesThePickedPartAndShowsIt() {
        val video = PhoneHost.makeVideo("clip.mp4", 3.0)
        val editor = open(EditVideoScreen::class.java, "path" to video.path)
        editor.findViewById<ImageView>(R.id.trimVideo).performClick()
        val trimmer = open(TrimmerActivity::class.java, "path" to started(editor, TrimmerActivity::class.java).getStringExtra("path")!!)
        val start = trimmer.findViewById<SeekBar>(R.id.startSeekBar)
        val end = trimmer.findViewById<SeekBar>(R.id.endSeekBar)
        // The bars count milliseconds, so a 3.0 s clip gives a max of 3000, and a new trimmer
        // selects the whole clip.
        assertEquals(listOf(3000, 0, 3000), listOf(start.max, start.progress, end.progress))
        // A start of 2000 ms after an end of 1000 ms is an inverted range, which saving must
        // refuse.
        start.progress = 2000
        end.progress = 1000
        trimmer.findViewById<TextView>(R.id.saveTrim).performClick()
        assertEquals("The end must come after the start.", ShadowToast.getTextOfLatestToast())

        start.progress = 500
        end.progress = 2000
        // Labels show minutes, seconds and tenths, so 500 ms reads 00:00.5 and 2000 ms reads
        // 00:02.0.
        assertEquals(listOf("Start: 00:00.5", "End: 00:02.0"), listOf(R.id.startTime, R.id.endTime).map { trimmer.findViewById<TextView>(it).text.toString() })
        trimmer.findViewById<TextView>(R.id.saveTrim).performClick()
        // Saving completes asynchronously, so the test waits for the trimmer to finish before it
        // reads the intent that the trimmer started.
        PhoneHost.waitFor { trimmer.isFinishing }
        val trimmed = File(started(trimmer, TrimedVideoScreen::class.java).getStringExtra("path")!!)
        assertTrue(trimmed.name.startsWith("TrimOutput_nshis"))
        // The expected 1.5 s comes from 2000 − 500 ms, and 0.1 s of slack allows for a measured
        // length that is not exact.
        assertEquals(1.5, PhoneHost.duration(trimmed), 0.1)

        val shown = open(TrimedVideoScreen::class.java, "path" to trimmed.path)
        assertEquals(trimmed.path, shadowOf(shown.findViewById<VideoView>(R.id.videoView)).videoPath)
        assertEquals("Location: " + trimmed.path, dialog(DialogInterface.BUTTON_POSITIVE))
        assertShareAndLocation(shown, trimmed.path)
    }
}
