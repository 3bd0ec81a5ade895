/*
 * Robolectric tests that drive the MP3 list, the merge screen, the frame grabber and the single
 * frame view against real media files that PhoneHost writes with ffmpeg into the emulated external
 * storage. Each test opens a screen with PhoneHost.open, clicks its views, and then checks three
 * things: the activity it starts (read through shadowOf(...).nextStartedActivity), the toast it
 * raises and the file it writes. PhoneHost.install must run before a screen opens, because the
 * lists query its MediaStore provider and the video views read its MediaPlayer info. Files made
 * earlier in a test stay in the storage and appear in later queries in the same test.
 */
package dalvolia.videoeditor

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import dalvolia.videoeditor.PhoneHost.assertShareAndLocation
import dalvolia.videoeditor.PhoneHost.dialog
import dalvolia.videoeditor.PhoneHost.open
import dalvolia.videoeditor.PhoneHost.started
import dalvolia.videoeditor.utils.CustomVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The MP3 list, the merge screen, the frame grabber and the single frame view. */
@RunWith(RobolectricTestRunner::class)
class ListsMergeFramesTest {

    @Before
    fun setUp() {
        // Runs before every test, so each one has the provider and the player info in place for
        // the storage it fills.
        PhoneHost.install()
    }

    @Test
    fun mp3ListOpensTheMixerForTheVideo() {
        val video = PhoneHost.makeVideo("clip.mp4", 1.0)
        val mp3 = PhoneHost.makeFile("tone.mp3", "sine=duration=1")
        val screen = open(Mp3ListScreen::class.java, "path" to video.path)
        val list = screen.findViewById<ListView>(R.id.listView)
        // One row although clip.mp4 sits in the same storage, because the provider's audio table
        // keeps only mp3, m4a, aac and wav files.
        assertEquals(1, list.adapter.count)
        assertEquals("tone.mp3", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.videoName).text.toString())
        // The click goes to a row view built by the adapter, not through the ListView, so the
        // row's own listener starts the mixer.
        list.adapter.getView(0, null, list).performClick()
        val mixer = started(screen, AudioMixerScreen::class.java)
        // The mixer gets the video the list was opened for as path and the chosen MP3 as
        // audioPath.
        assertEquals(listOf(video.path, mp3.path), listOf(mixer.getStringExtra("path"), mixer.getStringExtra("audioPath")))
    }

    /** Opens the clip list of the merge screen and gives back its list. */
    private fun offered(screen: MergeVideoScreen): ListView {
        screen.findViewById<ImageView>(R.id.addVideo).performClick()
        // The clip list shows in a plain Dialog, the latest one raised. Each call opens a new
        // dialog, so callers use the returned list for one pick only.
        return (ShadowDialog.getLatestDialog() as Dialog).findViewById(R.id.list)
    }

    @Test
    fun mergeOffersThePhonesVideosAndJoinsTheChosenOnes() {
        // The only video on the phone has an output-style name. The add button offers nothing and
        // toasts, and the list later in this test leaves that file out as well.
        val output = PhoneHost.makeVideo("SlowOutput_nshis1.mp4", 1.0)
        open(MergeVideoScreen::class.java, "path" to output.path).findViewById<ImageView>(R.id.addVideo).performClick()
        assertEquals("No video found", ShadowToast.getTextOfLatestToast())

        val current = PhoneHost.makeVideo("current.mp4", 1.0)
        // The modification times set the order: current is two minutes back, older one minute back
        // and newer is now, and the list is expected newest first.
        current.setLastModified(System.currentTimeMillis() - 120000)
        // mp4parser 1.1.22 drops the codec boxes when it joins three or more tracks whose sample
        // entries differ (ffmpeg writes each file's bit rate into them), so the clips are alike.
        val older = PhoneHost.makeVideo("older.mp4", 1.0)
        older.setLastModified(System.currentTimeMillis() - 60000)
        val newer = PhoneHost.makeVideo("newer.mp4", 1.0)
        // The screen is opened on current.mp4, yet that same file is still offered as a row in its
        // list.
        val screen = open(MergeVideoScreen::class.java, "path" to current.path)
        val merge = screen.findViewById<TextView>(R.id.selectVideo)
        // The merge button stays hidden until a clip has been added to the grid.
        assertEquals(View.GONE, merge.visibility)
        val list = offered(screen)
        assertEquals(listOf("newer.mp4", "older.mp4", "current.mp4"), (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.videoName).text.toString() })
        // Position 1 picks older.mp4. The next pick reopens the list through offered and takes
        // position 0, newer.mp4.
        list.performItemClick(null, 1, 1)
        offered(screen).performItemClick(null, 0, 0)
        // The grid holds only the two picked clips, not the screen's own video.
        assertEquals(2, screen.findViewById<GridView>(R.id.gridView).adapter.count)
        assertEquals(View.VISIBLE, merge.visibility)

        merge.performClick()
        // The clips are joined on a worker thread while the dialog shows.
        assertTrue(screen.progressDialog!!.isShowing)
        // The progress dialog was checked right after the click. waitFor then idles the main
        // looper until the worker's result has started the next screen.
        PhoneHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val merged = File(started(screen, SingleMergeVideoScreen::class.java).getStringExtra("path")!!)
        assertTrue(merged.name.startsWith("Merge_Video_yshis"))
        // Three one-second clips give about three seconds: the screen's own video is joined with
        // the two picks, though the grid shows only the picks.
        assertEquals(3.0, PhoneHost.duration(merged), 0.2)
        val shown = open(SingleMergeVideoScreen::class.java, "path" to merged.path)
        // The result screen opens with a location dialog. Pressing OK returns its message, and
        // then the share and location buttons are checked.
        assertEquals("Location: " + merged.path, dialog(DialogInterface.BUTTON_POSITIVE))
        assertShareAndLocation(shown, merged.path)
    }

    @Test
    fun mergeWithoutTheListOrWithAnUnreadableClipStaysOnTheScreen() {
        val video = PhoneHost.makeVideo("clip.mp4", 1.0)
        // Made a minute old so that empty.mp4, created later, becomes row 0 of the list.
        video.setLastModified(System.currentTimeMillis() - 60000)
        // The media query answers nothing.
        ShadowContentResolver.reset()
        // With the provider gone, the add button toasts just as it does when storage has no
        // videos.
        open(MergeVideoScreen::class.java, "path" to video.path).findViewById<ImageView>(R.id.addVideo).performClick()
        assertEquals("No video found", ShadowToast.getTextOfLatestToast())

        // install registers the provider again for the second half of the test.
        PhoneHost.install()
        // A zero-byte mp4 is the newest file, so it is the row picked below, and it can't be read
        // as video.
        File(PhoneHost.storage, "empty.mp4").createNewFile()
        val screen = open(MergeVideoScreen::class.java, "path" to video.path)
        offered(screen).performItemClick(null, 0, 0)
        screen.findViewById<TextView>(R.id.selectVideo).performClick()
        // The failure is reported by toast once the worker ends; waitFor idles the looper until
        // that text appears.
        PhoneHost.waitFor { ShadowToast.getTextOfLatestToast() == "The videos could not be merged." }
        assertEquals(null, shadowOf(screen).peekNextStartedActivity())
        // No result screen is started, and the merge screen stays open with its progress dialog
        // closed.
        assertFalse(screen.isFinishing || screen.progressDialog!!.isShowing)
    }

    @Test
    fun mergeTakesAtMostFiveVideos() {
        val video = PhoneHost.makeVideo("clip.mp4", 1.0)
        val screen = open(MergeVideoScreen::class.java, "path" to video.path)
        // Four picks of the same row, together with the screen's own video, make five, so the next
        // press of the add button is refused.
        repeat(4) { offered(screen).performItemClick(null, 0, 0) }
        // Clears earlier toasts so the check reads only the one from that press.
        ShadowToast.reset()
        screen.findViewById<ImageView>(R.id.addVideo).performClick()
        assertEquals("You cannot merge more then 5 videos.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun frameGrabberSavesThePausedFrame() {
        // A copy under a new name has no frame or metadata registered, since describe runs only
        // inside makeVideo, so no frame can be saved from it.
        val unknown = PhoneHost.makeVideo("clip.mp4", 1.0).copyTo(File(PhoneHost.storage, "no_frames.mp4"))
        open(FrameGrabberScreen::class.java, "path" to unknown.path).findViewById<TextView>(R.id.saveAll).performClick()
        assertEquals("Please pause the video and select a frame to save.", ShadowToast.getTextOfLatestToast())

        val screen = open(FrameGrabberScreen::class.java, "path" to File(PhoneHost.storage, "clip.mp4").path)
        // The first dialog on a readable video gives the instructions; OK closes it.
        assertEquals("Pause video and save the current frame using the save button on top right corner", dialog(DialogInterface.BUTTON_POSITIVE))
        val save = screen.findViewById<TextView>(R.id.saveAll)
        // The save button is hidden while the video plays and shows once it is paused.
        assertEquals(View.GONE, save.visibility)
        screen.findViewById<CustomVideoView>(R.id.videoView).pause()
        assertEquals(View.VISIBLE, save.visibility)
        // Storage that can't be written to.
        val storage = PhoneHost.storage
        // Pointing external storage at a regular file means no folder can be created under it, so
        // saving fails with a toast.
        ShadowEnvironment.setExternalStorageDirectory(File(storage, "clip.mp4").toPath())
        save.performClick()
        assertEquals("The frame could not be saved.", ShadowToast.getTextOfLatestToast())
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        save.performClick()
        // Exactly one jpg with this prefix must be in storage; single fails on none or several.
        val frame = PhoneHost.storage.listFiles()!!.single { it.name.startsWith("Image-image_") && it.name.endsWith(".jpg") }
        assertEquals("Path: " + frame.path, dialog())
        // The saved frame keeps the video's size, the 160x120 that makeVideo uses by default.
        assertEquals("160x120", PhoneHost.size(frame))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun singleFrameViewShowsSavesAndSharesTheImage() {
        val missing = open(SingleFrameViewScreen::class.java, "path" to File(PhoneHost.storage, "missing.jpg").path)
        // Saving may write into this absolute folder outside PhoneHost.storage. Its listing before
        // the click lets the test delete only what the click added.
        val pictures = File("/storage/emulated/0/Pictures")
        val before = pictures.list()?.toSet() ?: setOf()
        missing.findViewById<ImageView>(R.id.saveFrame).performClick()
        pictures.listFiles()?.filter { it.name !in before }?.forEach { it.delete() }
        assertEquals("The frame could not be saved.", ShadowToast.getTextOfLatestToast())
        // A failed save leaves the screen open.
        assertFalse(missing.isFinishing)

        // A 64x48 solid blue JPEG made from one lavfi frame.
        val image = PhoneHost.makeFile("frame.jpg", "color=c=blue:size=64x48")
        val screen = open(SingleFrameViewScreen::class.java, "path" to image.path)
        // The image loads after the screen opens, so the test waits up to 10 seconds for the
        // drawable.
        PhoneHost.waitFor(10) { screen.findViewById<ImageView>(R.id.frameImage).drawable != null }

        screen.findViewById<ImageView>(R.id.shareVideo).performClick()
        // Sharing starts a chooser, and the send intent itself travels in EXTRA_INTENT.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, Uri.fromFile(image)), listOf(share.action, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))

        screen.findViewById<ImageView>(R.id.saveFrame).performClick()
        // The saved dialog's message is "Location: " followed by the copy's path, so removing the
        // prefix gives the file.
        val copy = File(dialog(DialogInterface.BUTTON_POSITIVE).removePrefix("Location: "))
        try {
            assertTrue(copy.name.startsWith("videoNewData_"))
            // The copy is byte for byte the source image, and pressing OK closes the screen.
            assertEquals(image.readBytes().toList(), copy.readBytes().toList())
            assertTrue(screen.isFinishing)
        } finally {
            // Deleted whether or not the checks pass, so the copy does not stay behind.
            copy.delete()
        }
    }
}
