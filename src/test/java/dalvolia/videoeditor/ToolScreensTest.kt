/*
 * Each test writes a small clip with PhoneHost, opens a tool screen on it and lets the screen's
 * ffmpeg run finish while the main looper is idled. It then probes the written file with ffprobe
 * or ffmpeg for duration, streams, size, rotation or pixel colour. The output is found by its name
 * prefix in storage, so each test must leave exactly one file with that prefix. Most tests end by
 * checking the result screen's share and location buttons through PhoneHost.
 */
package dalvolia.videoeditor

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dalvolia.videoeditor.PhoneHost.assertShareAndLocation
import dalvolia.videoeditor.PhoneHost.dialog
import dalvolia.videoeditor.PhoneHost.open
import dalvolia.videoeditor.PhoneHost.started
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The screens that write a new video through ffmpeg, each run on a small video. */
@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {

    @Before
    fun setUp() {
        // Each test gets the provider and player info before its screens open.
        PhoneHost.install()
    }

    /** Waits for the screen's "saved" dialog and gives back the one file it wrote. */
    private fun output(prefix: String): File {
        // Progress dialogs are not the support AlertDialog, so the safe cast skips them, and the
        // wait lasts until the saved dialog shows.
        PhoneHost.waitFor { (ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true }
        // single fails on none or several matches, so only one output may carry the prefix.
        val file = PhoneHost.storage.listFiles()!!.single { it.name.startsWith(prefix) }
        assertEquals("Location: " + file.path, dialog(DialogInterface.BUTTON_POSITIVE))
        return file
    }

    @Test
    fun fastVideoIsAQuarterAsLong() {
        val screen = open(FastVideoScreen::class.java, "path" to PhoneHost.makeVideo("clip.mp4", 4.0).path)
        val fast = output("FastOutput_nshis")
        // The picture runs 4x and the sound 2x faster.
        assertEquals(1.0, PhoneHost.probe(fast, "v:0", "stream=duration")[0].toDouble(), 0.2)
        assertEquals(2.0, PhoneHost.probe(fast, "a:0", "stream=duration")[0].toDouble(), 0.2)
        assertShareAndLocation(screen, fast.path)
    }

    /** A file the player can't open, or a run while another one works, closes the progress dialog. */
    @Test
    fun failedRunsCloseTheirProgress() {
        // No file at this path, so the player info source answers null.
        val missing = File(PhoneHost.storage, "missing.mp4").path
        for (screen in listOf(FastVideoScreen::class.java, RemoveAudioFromVIdeo::class.java)) {
            open(screen, "path" to missing)
            val progress = ShadowDialog.getLatestDialog() as ProgressDialog
            // Each screen's progress dialog must close by itself after the failed open.
            PhoneHost.waitFor { !progress.isShowing }
        }
        val video = PhoneHost.makeVideo("clip.mp4", 2.0).path
        var running = true
        // A five-second run at native rate (-re) keeps the shared FFmpeg instance busy while the
        // next screens open.
        FFmpeg.getInstance(RuntimeEnvironment.getApplication()).execute(arrayOf("-re", "-f", "lavfi", "-i", "testsrc=duration=5", "-f", "null", "-"),
                object : ExecuteBinaryResponseHandler() { override fun onFinish() { running = false } })
        for (screen in listOf(FastVideoScreen::class.java, SlowVideoScreen::class.java, RemoveAudioFromVIdeo::class.java, VideoQualityReduce::class.java)) {
            open(screen, "path" to video)
            // Right after opening, each screen's progress dialog is already closed, because its
            // own run can't start while the other works. The screen's name labels a failure.
            assertFalse(screen.simpleName, (ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
        }
        // Waits for the outside run to end so it does not carry into the next test.
        PhoneHost.waitFor { !running }
    }

    @Test
    fun slowVideoIsTwiceAsLong() {
        val screen = open(SlowVideoScreen::class.java, "path" to PhoneHost.makeVideo("clip.mp4", 2.0).path)
        val slow = output("SlowOutput_nshis")
        // A 2-second clip becomes about 4 seconds.
        assertEquals(4.0, PhoneHost.duration(slow), 0.2)
        assertShareAndLocation(screen, slow.path)
    }

    @Test
    fun removeAudioLeavesOnlyThePicture() {
        val screen = open(RemoveAudioFromVIdeo::class.java, "path" to PhoneHost.makeVideo("clip.mp4", 2.0).path)
        val silent = output("RemoveAudOutput_nshis")
        // Only a video stream is left.
        assertEquals(listOf("video"), PhoneHost.streams(silent))
        assertShareAndLocation(screen, silent.path)
    }

    @Test
    fun qualityReduceWritesTheSmallSize() {
        // A 320x240 source, so the 160x120 output shows the reduction.
        val screen = open(VideoQualityReduce::class.java, "path" to PhoneHost.makeVideo("clip.mp4", 2.0, size = "320x240").path)
        val small = output("CompressVideo_nshis")
        assertEquals("160x120", PhoneHost.size(small))
        assertShareAndLocation(screen, small.path)
    }

    @Test
    fun audioMixerPutsTheMp3UnderThePictureCutToTheShorter() {
        // The picture has no sound of its own, so the only audio in the result is the MP3's.
        val video = PhoneHost.makeVideo("clip.mp4", 3.0, audio = false)
        val mp3 = PhoneHost.makeFile("tone.mp3", "sine=frequency=1000:duration=2")
        val screen = open(AudioMixerScreen::class.java, "path" to video.path, "audioPath" to mp3.path)
        val mixed = output("AudioMixOutput_nshis")
        assertEquals(listOf("video", "audio"), PhoneHost.streams(mixed))
        // A 3-second picture under a 2-second tone ends after about 2 seconds.
        assertEquals(2.0, PhoneHost.duration(mixed), 0.3)
        assertShareAndLocation(screen, mixed.path)
    }

    @Test
    fun rotateAsksThenWritesEachAngle() {
        val video = PhoneHost.makeVideo("clip.mp4", 1.0)
        // Each button is paired with the angle expected in the output's name and side data.
        for ((button, angle) in listOf(R.id.degree90 to "90", R.id.degree180 to "180", R.id.degree270 to "270", R.id.degree360 to "360")) {
            val screen = open(VideoRotateScreen::class.java, "path" to video.path)
            screen.findViewById<TextView>(button).performClick()
            // The confirm dialog comes first; OK starts the run.
            assertEquals("Do you want to save this video?", dialog(DialogInterface.BUTTON_POSITIVE))
            // The screen closes once the rotated file is written and the result screen is started.
            PhoneHost.waitFor { screen.isFinishing }
            val result = started(screen, SingleRotatedVideoScreen::class.java)
            val rotated = File(result.getStringExtra("path")!!)
            assertTrue(rotated.name.startsWith("RotateVideo_yshis_${angle}_"))
            // The rotation comes from the stream's side data; a file without it reads as 0.
            val rotation = PhoneHost.probe(rotated, "v:0", "stream_side_data=rotation").firstOrNull() ?: "0"
            // Both sides are taken mod 360, so 360 expects 0 and a side-data value of -90 counts
            // as 270.
            assertEquals(angle.toInt() % 360, Math.floorMod(rotation.trim().toInt(), 360))
            // The heading extra is passed on just as the rotate screen sent it.
            val shown = PhoneHost.open(SingleRotatedVideoScreen::class.java, "path" to rotated.path, "videoHeadingStr" to result.getStringExtra("videoHeadingStr")!!)
            assertEquals("$angle° VIDEO", shown.findViewById<TextView>(R.id.headingText).text.toString())
            assertEquals("Location: " + rotated.path, dialog(DialogInterface.BUTTON_POSITIVE))
            assertShareAndLocation(shown, rotated.path)
        }
    }

    @Test
    fun watermarkOpensByDuration() {
        val short = PhoneHost.makeVideo("short.mp4", 1.0)
        // A 1-second clip: after the confirm dialog, a toast refuses it as too short.
        open(AllWaterMarkScreen::class.java, "path" to short.path).findViewById<ImageView>(R.id.topLeft).performClick()
        dialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("less then 2 seconds"))

        // A 120-second clip at 32x32 with no sound gets a second dialog, a warning, before the
        // watermark screen starts.
        val long = PhoneHost.makeVideo("long.mp4", 120.0, size = "32x32", audio = false)
        val longScreen = open(AllWaterMarkScreen::class.java, "path" to long.path)
        longScreen.findViewById<ImageView>(R.id.center).performClick()
        dialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("It will take some time to add Watermark to video", dialog(DialogInterface.BUTTON_POSITIVE))
        assertEquals("center", started(longScreen, WaterMarkScreen::class.java).getStringExtra("type"))

        // A 2-second clip goes straight from the confirm dialog to the watermark screen with its
        // path and type.
        val video = PhoneHost.makeVideo("clip.mp4", 2.0)
        val screen = open(AllWaterMarkScreen::class.java, "path" to video.path)
        screen.findViewById<ImageView>(R.id.bottomRight).performClick()
        dialog(DialogInterface.BUTTON_POSITIVE)
        val watermark = started(screen, WaterMarkScreen::class.java)
        assertEquals(listOf(video.path, "bottomRight"), listOf(watermark.getStringExtra("path"), watermark.getStringExtra("type")))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun watermarkLaysThePickedImageAtTheChosenPlace() {
        val video = PhoneHost.makeVideo("clip.mp4", 2.0, size = "320x240")
        // The only image in storage, so it is row 1 of the images table.
        PhoneHost.makeFile("red.png", "color=c=red:size=200x200")
        // The watermark is 80x100, 10 pixels in from the chosen edges: red inside, the video's own
        // picture just outside.
        for ((type, left, top) in listOf(Triple("topLeft", 10, 10), Triple("bottomRight", 230, 130), Triple("center", 115, 65))) {
            val screen = open(WaterMarkScreen::class.java, "path" to video.path, "type" to type)
            val pick = shadowOf(screen).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            // The pick is answered with media row 1, which the provider maps to red.png.
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")))
            val marked = output("waterMarkOutput_nshis")
            // Four points for each place: two corners just inside the 80x100 mark and two points
            // just outside its left and bottom edges. For bottomRight, left 230 = 320 - 10 - 80
            // and top 130 = 240 - 10 - 100.
            for ((x, y) in listOf(left + 3 to top + 3, left + 76 to top + 96, left - 4 to top + 50, left + 40 to top + 104)) {
                val (red, green, blue) = PhoneHost.pixel(marked, x = x, y = y).toList()
                val inside = x in left until left + 80 && y in top until top + 100
                val original = PhoneHost.pixel(video, x = x, y = y)
                // Inside must be strongly red. Outside, the summed channel difference from the
                // source pixel must stay below 90, which leaves room for re-encoding.
                assertTrue("$type $x,$y", if (inside) red > 200 && green < 60 && blue < 60 else Math.abs(red - original[0]) + Math.abs(green - original[1]) + Math.abs(blue - original[2]) < 90)
            }
            assertEquals("320x240", PhoneHost.size(marked))
            assertShareAndLocation(screen, marked.path)
            // Deleted so that the next pass finds a single output with the prefix.
            marked.delete()
        }
    }

    @Test
    fun watermarkWithoutAPictureGoesHome() {
        val screen = open(WaterMarkScreen::class.java, "path" to PhoneHost.makeVideo("clip.mp4", 2.0).path, "type" to "topLeft")
        // Cancelling the pick, with no data, sends the app home with CLEAR_TOP and closes the
        // screen.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(screen, HomeScreen::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun filtersSaveTheChosenLook() {
        val video = PhoneHost.makeVideo("clip.mp4", 1.0)
        val before = PhoneHost.pixel(video)
        // The middle pixel of the test pattern must be coloured, with channels more than 50 apart,
        // or a grey result would prove nothing.
        assertTrue(before.max()!! - before.min()!! > 50)
        for ((button, heading) in listOf(R.id.blackAndWhite to "B&W FILTER VIDEO", R.id.chrome to "SEPIA FILTER VIDEO")) {
            val screen = open(VideoFiltersScreen::class.java, "path" to video.path)
            val save = screen.findViewById<TextView>(R.id.saveVideo)
            // The save button stays hidden until a filter is chosen.
            assertEquals(View.GONE, save.visibility)
            screen.findViewById<ImageView>(button).performClick()
            save.performClick()
            assertEquals("Do you want to save this video?", dialog(DialogInterface.BUTTON_POSITIVE))
            PhoneHost.waitFor { screen.isFinishing }
            val result = started(screen, SingleFilterFinalViewScreen::class.java)
            val filtered = File(result.getStringExtra("path")!!)
            val (red, green, blue) = PhoneHost.pixel(filtered).toList()
            // Black and white gives channels within 8 of each other; sepia gives red above green
            // above blue.
            if (button == R.id.blackAndWhite) assertTrue(Math.abs(red - green) < 8 && Math.abs(green - blue) < 8)
            else assertTrue(red > green && green > blue)

            val shown = open(SingleFilterFinalViewScreen::class.java, "path" to filtered.path, "videoHeadingStr" to result.getStringExtra("videoHeadingStr")!!)
            assertEquals(heading, shown.findViewById<TextView>(R.id.headingText).text.toString())
            // Only OK, which starts the video, closes the saved dialog.
            ShadowDialog.getLatestDialog().onBackPressed()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertEquals("Location: " + filtered.path, dialog(DialogInterface.BUTTON_POSITIVE))
            // Pressing OK starts the filtered file in the video view.
            assertEquals(filtered.path, shadowOf(shown.findViewById<android.widget.VideoView>(R.id.videoView)).videoPath)
            assertShareAndLocation(shown, filtered.path)
        }
    }
}
