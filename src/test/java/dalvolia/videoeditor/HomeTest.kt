/*
 * Robolectric tests of HomeScreen and the screens it reaches: the empty state, choosing a video
 * for editing, camera recording, the web and About links, My Videos and the two play screens.
 * Files are made with PhoneHost before the screen that lists them is opened. home() idles the main
 * looper for two seconds after opening, so work the screen posted runs first. Started activities
 * are checked through their intents and then opened by hand when their own behaviour is tested.
 */
package dalvolia.videoeditor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import dalvolia.videoeditor.PhoneHost.dialog
import dalvolia.videoeditor.PhoneHost.open
import dalvolia.videoeditor.PhoneHost.started
import dalvolia.videoeditor.utils.CustomVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The home screen, its links, My Videos and the two play screens. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun setUp() {
        PhoneHost.install()
    }

    private fun home(): HomeScreen {
        val home = open(HomeScreen::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return home
    }

    @Test
    fun noVideosShowNoRecordsFound() {
        val home = home()
        // With no video, the empty text shows and the grid is removed from layout.
        assertEquals(View.VISIBLE, home.findViewById<TextView>(R.id.noRecordsFound).visibility)
        assertEquals(View.GONE, home.findViewById<GridView>(R.id.gridView).visibility)
    }

    @Test
    fun choosingAVideoRevealsSelectWhichOpensTheEditor() {
        val video = PhoneHost.makeVideo("clip.mp4", 1.0)
        // Last-modified 0 makes this output the oldest, so it sits at position 1 behind clip.mp4.
        PhoneHost.makeVideo("FastOutput_nshis1.mp4", 1.0).setLastModified(0)
        val home = home()
        val select = home.findViewById<TextView>(R.id.selectVideo)
        // INVISIBLE, not GONE, until a video is chosen.
        assertEquals(View.INVISIBLE, select.visibility)
        val grid = home.findViewById<GridView>(R.id.gridView)
        // The app's own outputs ("nshis") can't be chosen.
        assertEquals(View.GONE, grid.adapter.getView(1, null, grid).findViewById<CheckBox>(R.id.checkBox).visibility)
        // Clicking the box at position 0 runs HomeAdapter's listener, which marks that video and
        // calls selectButtonHideShow with its path.
        grid.adapter.getView(0, null, grid).findViewById<CheckBox>(R.id.checkBox).performClick()
        assertEquals(View.VISIBLE, select.visibility)
        select.performClick()
        // Select opens the editor on the chosen clip's path.
        assertEquals(video.path, started(home, EditVideoScreen::class.java).getStringExtra("path"))
    }

    @Test
    fun cameraAsksThenRecordsForAMinuteIntoTheStorage() {
        val home = home()
        home.findViewById<ImageView>(R.id.cameraButton).performClick()
        assertEquals("You can record video clip for maximum 1 minute.", dialog(DialogInterface.BUTTON_POSITIVE))
        val capture = shadowOf(home).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
        // The capture is capped at 60 seconds.
        assertEquals(60, capture.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        // The app hands over a file Uri; Android (the app targets SDK 28) passes it on as its MediaStore row, to
        // which the camera app records.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The DATA column of the row gives the file path the camera would write to.
        val file = home.contentResolver.query(output, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!
                .use { assertTrue(it.moveToFirst()); File(it.getString(0)) }
        val name = file.name
        assertEquals(File(PhoneHost.storage, name), file)
        // The name is "Camera_video_yshis", then a yyyy_MM_dd_HH_mm_ss stamp, then .mp4, and the
        // file sits directly in the storage directory.
        assertTrue(name, name.matches(Regex("Camera_video_yshis\\d{4}(_\\d\\d){5}\\.mp4")))
        // The test writes the recording itself, as the camera app would, before the result comes
        // back.
        PhoneHost.makeVideo(name, 1.0)
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(output))
        assertEquals("Video recorded successfully", ShadowToast.getTextOfLatestToast())
        val myVideos = open(MyVideosHistoryScreen::class.java).findViewById<ListView>(R.id.listView)
        // The "yshis" recording shows up in My Videos as its only entry.
        assertEquals(1, myVideos.adapter.count)
        // The row shows the file name only.
        assertEquals(name, myVideos.adapter.getView(0, null, myVideos).findViewById<TextView>(R.id.videoName).text.toString())
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_CANCELED, null)
        // A cancelled capture only shows a toast.
        assertEquals("Cancelled!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksOpenTheWebsiteAboutUsAndMyVideos() {
        val home = home()
        home.findViewById<TextView>(R.id.cogLink).performClick()
        // The website link goes out as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).nextStartedActivity.action)
        home.findViewById<LinearLayout>(R.id.linear2).performClick()
        started(home, MyVideosHistoryScreen::class.java)
        home.findViewById<LinearLayout>(R.id.linear1).performClick()
        // Robolectric records started activities without creating them, so About is opened
        // separately to test its own link and back button.
        val about = PhoneHost.open(AboutUsScreen::class.java)
        started(home, AboutUsScreen::class.java)
        about.findViewById<TextView>(R.id.webClick).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).nextStartedActivity.action)
        about.findViewById<LinearLayout>(R.id.backButton).performClick()
        // Back on About finishes it.
        assertTrue(about.isFinishing)
    }

    /** Play hides the overlay; pause and the end show it. */
    private fun assertOverlayFollowsPlayback(screen: Activity, path: String) {
        val videoView = screen.findViewById<CustomVideoView>(R.id.videoView)
        val overlay = screen.findViewById<RelativeLayout>(R.id.relative1)
        assertEquals(path, shadowOf(videoView).videoPath)
        // The video plays as the screen opens.
        assertEquals(View.GONE, overlay.visibility)
        videoView.pause()
        assertEquals(View.VISIBLE, overlay.visibility)
        videoView.start()
        assertEquals(View.GONE, overlay.visibility)
        // Completion is sent with a null player, and the overlay must show again.
        shadowOf(videoView).onCompletionListener.onCompletion(null)
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Test
    fun tappingAHomeVideoPlaysIt() {
        val video = PhoneHost.makeVideo("clip.mp4", 1.0)
        val home = home()
        val grid = home.findViewById<GridView>(R.id.gridView)
        // A fresh cell from the adapter; tapping its picture starts VideoPlayScreen.
        grid.adapter.getView(0, null, grid).findViewById<ImageView>(R.id.thumbnail).performClick()
        val play = started(home, VideoPlayScreen::class.java)
        assertOverlayFollowsPlayback(open(VideoPlayScreen::class.java, "path" to play.getStringExtra("path")!!), video.path)
    }

    @Test
    fun myVideosListsTheAppsOutputsNewestFirstAndPlaysThem() {
        assertEquals(View.VISIBLE, open(MyVideosHistoryScreen::class.java).findViewById<TextView>(R.id.noRecordsFound).visibility)
        // clip.mp4 carries no marker and must not be listed.
        PhoneHost.makeVideo("clip.mp4", 1.0)
        val older = PhoneHost.makeVideo("Merge_Video_yshis1.mp4", 1.0)
        // A minute older, so it sorts after the newer file.
        older.setLastModified(System.currentTimeMillis() - 60000)
        val newer = PhoneHost.makeVideo("SlowOutput_nshis2.mp4", 1.0)
        val screen = open(MyVideosHistoryScreen::class.java)
        val list = screen.findViewById<ListView>(R.id.listView)
        assertEquals(listOf(newer.name, older.name), (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.videoName).text.toString() })
        // Position 1 is the older merge output.
        list.adapter.getView(1, null, list).performClick()
        val play = started(screen, VideoPlayNonEditableScreen::class.java)
        assertOverlayFollowsPlayback(open(VideoPlayNonEditableScreen::class.java, "path" to play.getStringExtra("path")!!), older.path)
    }
}
