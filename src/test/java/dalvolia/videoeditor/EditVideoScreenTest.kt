/*
 * Robolectric tests of EditVideoScreen, each opened through PhoneHost with the "path" extra
 * pointing at a freshly made 3-second clip. Button clicks are driven directly and checked through
 * the intents the screen starts, the dialogs it shows, the files it writes or deletes, and the
 * detail screen's labels. The conversion test waits for real ffmpeg work to end, and the last test
 * renders the window with native graphics to check that every tool and its word lie fully on
 * screen.
 */
package dalvolia.videoeditor

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import dalvolia.videoeditor.PhoneHost.dialog
import dalvolia.videoeditor.PhoneHost.open
import dalvolia.videoeditor.PhoneHost.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

/** The editor screen: its preview, its tool buttons and the video detail screen. */
@RunWith(RobolectricTestRunner::class)
class EditVideoScreenTest {
    private lateinit var video: File

    @Before
    fun setUp() {
        // install comes first; the clip is then made anew for every test.
        PhoneHost.install()
        video = PhoneHost.makeVideo("clip.mp4", 3.0)
    }

    /**
     * Defaults to the 3 s clip; other tests pass a shorter or longer file.
     */
    private fun editor(path: String = video.path) = open(EditVideoScreen::class.java, "path" to path)

    @Test
    fun previewPlaysTheVideo() {
        val videoView = editor().findViewById<VideoView>(R.id.videoView)
        assertEquals(video.path, shadowOf(videoView).videoPath)
        // START means the preview was started as the screen opened, with no tap.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
        // The preview loops without sound.
        val player = MediaPlayer()
        // The test calls the editor's stored prepared listener itself with a plain MediaPlayer,
        // which is where looping and muting are set.
        shadowOf(videoView).onPreparedListener.onPrepared(player)
        assertTrue(player.isLooping)
        // Only the left channel is read; setVolume(0f, 0f) zeroes both.
        assertEquals(0f, shadowOf(player).leftVolume)
    }

    @Test
    fun eachToolOpensItsScreenWithThePath() {
        val tools = mapOf(R.id.trimVideo to TrimmerActivity::class.java, R.id.frameVideo to FrameGrabberScreen::class.java,
                R.id.waterMark to AllWaterMarkScreen::class.java, R.id.audioMixer to Mp3ListScreen::class.java,
                R.id.removeAudio to RemoveAudioFromVIdeo::class.java, R.id.customQuality to VideoQualityReduce::class.java,
                R.id.merge to MergeVideoScreen::class.java, R.id.effects to VideoFiltersScreen::class.java,
                R.id.videoDetail to VideoDetailScreen::class.java, R.id.rotateVideo to VideoRotateScreen::class.java)
        for ((button, screen) in tools) {
            // A fresh editor for each tool, since a tool click can finish its editor, as the shown
            // listeners do.
            val editor = editor()
            editor.findViewById<ImageView>(button).performClick()
            assertEquals(video.path, started(editor, screen).getStringExtra("path"))
        }
    }

    @Test
    fun fastAsksByDurationFirst() {
        val short = PhoneHost.makeVideo("short.mp4", 1.0)
        editor(short.path).findViewById<ImageView>(R.id.fastVideo).performClick()
        // A 1 s clip is refused with a toast before any dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("less then 2 seconds"))

        // A 120 s clip draws the "some time" message instead of the plain question; both lead to
        // FastVideoScreen with the path.
        val long = PhoneHost.makeVideo("long.mp4", 120.0, size = "32x32", audio = false)
        val longEditor = editor(long.path)
        longEditor.findViewById<ImageView>(R.id.fastVideo).performClick()
        assertEquals("It will take some time to convert video to Fast Motion Video", dialog(DialogInterface.BUTTON_POSITIVE))
        assertEquals(long.path, started(longEditor, FastVideoScreen::class.java).getStringExtra("path"))

        val editor = editor()
        editor.findViewById<ImageView>(R.id.fastVideo).performClick()
        assertEquals("Are you sure you want to convert video to Fast Video?", dialog(DialogInterface.BUTTON_POSITIVE))
        assertEquals(video.path, started(editor, FastVideoScreen::class.java).getStringExtra("path"))
        // Only this last case checks that the editor finished.
        assertTrue(editor.isFinishing)
    }

    @Test
    fun slowAsksThenOpensSlowVideoScreen() {
        val editor = editor()
        editor.findViewById<ImageView>(R.id.slowVideo).performClick()
        assertEquals("Are you sure you want to convert video to Slow Video?", dialog(DialogInterface.BUTTON_POSITIVE))
        assertEquals(video.path, started(editor, SlowVideoScreen::class.java).getStringExtra("path"))
        assertTrue(editor.isFinishing)
    }

    @Test
    fun deleteAsksThenRemovesTheVideo() {
        val editor = editor()
        editor.findViewById<ImageView>(R.id.deleteVideo).performClick()
        // Cancel first: the file stays and the editor stays open.
        dialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(video.exists())
        assertFalse(editor.isFinishing)
        editor.findViewById<ImageView>(R.id.deleteVideo).performClick()
        // Then OK: the file is gone and the editor is finishing.
        dialog(DialogInterface.BUTTON_POSITIVE)
        assertFalse(video.exists())
        assertTrue(editor.isFinishing)
    }

    @Test
    fun videoToMp3WritesTheSound() {
        val editor = editor()
        editor.findViewById<ImageView>(R.id.videoToMp3).performClick()
        dialog(DialogInterface.BUTTON_POSITIVE)
        // The conversion ends off the main thread. Waiting for a support AlertDialog tells the
        // result dialog apart from the ProgressDialog, which is a platform dialog class.
        PhoneHost.waitFor { ShadowDialog.getLatestDialog() is android.support.v7.app.AlertDialog }
        // single fails when no MP3, or more than one, starts with "Audio", so both the name
        // pattern and the one-output rule are checked.
        val mp3 = PhoneHost.storage.listFiles()!!.single { it.name.startsWith("Audio") && it.name.endsWith(".mp3") }
        // The message shown by VideoToMp3ExecuteHandler.onSuccess, with the output's full path.
        assertEquals("Location: " + mp3.path, dialog())
        assertEquals(listOf("audio"), PhoneHost.streams(mp3))
        // Same length as the 3 s source within 0.2 s, and no video stream.
        assertEquals(3.0, PhoneHost.duration(mp3), 0.2)
        // onFinish must have cancelled the editor's dialog.
        assertFalse(editor.progressDialog!!.isShowing)
    }

    @Test
    fun shareSendsTheVideoAndBackCloses() {
        val editor = editor()
        editor.findViewById<ImageView>(R.id.shareVideo).performClick()
        // The share goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND that carries
        // the file Uri.
        val share = shadowOf(editor).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(Uri.fromFile(video), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        editor.findViewById<LinearLayout>(R.id.backButton).performClick()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun detailsShowTheFilesFacts() {
        val detail = open(VideoDetailScreen::class.java, "path" to video.path)
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        // Expected in layout order: the path, the name, "00:03" for 3 s, width and height, the
        // size in whole KB by integer division (51,300 bytes is "50KB"), and Date.toString of
        // lastModified.
        assertEquals(listOf(video.path, "clip.mp4", "00:03", "160", "120", "${video.length() / 1024}KB", Date(video.lastModified()).toString()),
                listOf(R.id.locationVideo, R.id.nameVideo, R.id.durationVideo, R.id.widthVideo, R.id.heightVideo, R.id.sizeVideo, R.id.dateVideo).map { text(it) })
        // 3,725,000 ms is 1 h, 2 min and 5 s, each padded to two digits.
        assertEquals("01:02:05", detail.convertMillieToHMmSs(3725000))
        // A file the retriever knows nothing of still gets its other facts.
        val unknown = video.copyTo(File(PhoneHost.storage, "unknown.mp4"))
        val unknownDetail = open(VideoDetailScreen::class.java, "path" to unknown.path)
        // Only the date is checked for this copy.
        assertEquals(Date(unknown.lastModified()).toString(), unknownDetail.findViewById<TextView>(R.id.dateVideo).text.toString())
    }

    /** The picture a person sees: the preview and every tool with its word, all on the screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun editorScreenShowsEveryToolWithItsWord() {
        val editor = editor()
        val root = editor.window.decorView
        // A bitmap the window's size; NATIVE mode makes the draw produce real pixels and real
        // layout sizes.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("screens").mkdirs()
        // The picture is saved under screens/ in the working directory for people to look at;
        // nothing reads it back.
        FileOutputStream("screens/edit_video_screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val words = listOf(R.id.trimVideo to "Trim", R.id.frameVideo to "Frames", R.id.waterMark to "Watermark", R.id.audioMixer to "Audio",
                R.id.removeAudio to "Mute", R.id.customQuality to "Quality", R.id.merge to "Merge", R.id.effects to "Effects",
                R.id.videoDetail to "Details", R.id.rotateVideo to "Rotate", R.id.fastVideo to "Fast", R.id.slowVideo to "Slow",
                R.id.deleteVideo to "Delete", R.id.videoToMp3 to "MP3", R.id.shareVideo to "Share")
        val screen = Rect(0, 0, root.width, root.height)
        // The preview rides along with a null word: it is checked for placement like the tools but
        // has no label, and "preview" names it in the failure message.
        for ((id, word) in words + (R.id.videoView to null)) {
            val view = editor.findViewById<View>(id)
            val place = Rect()
            // Each view must be visible, lie wholly inside the window and be taller than 30 px.
            assertTrue(word ?: "preview", view.getGlobalVisibleRect(place) && screen.contains(place) && place.height() > 30)
            if (word != null) {
                val cell = view.parent as ViewGroup
                // The word is the one TextView beside the button in its parent; single fails if
                // there are none or two.
                val label = (0 until cell.childCount).map { cell.getChildAt(it) }.filterIsInstance<TextView>().single()
                assertEquals(word, label.text.toString())
                assertTrue(word, label.getGlobalVisibleRect(place) && screen.contains(place))
            }
        }
    }
}
