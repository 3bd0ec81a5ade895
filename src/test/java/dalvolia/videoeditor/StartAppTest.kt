/*
 * Tests the splash screen: its timed hand-off to the home screen and its refusal when permissions
 * are denied. The first test builds the expected list before anything opens. It takes that list
 * either from the provider's video rows for the given folder, ordered by file time, or from two
 * videos it makes itself. It then grants storage permissions, steps the main looper past the
 * splash delay, and builds HomeScreen from the intent the splash sent. The grid's video paths must
 * match the expected list in order, and the printed lines report the same grid.
 */
package dalvolia.videoeditor

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.GridView
import android.widget.TextView
import dalvolia.videoeditor.model.HomeScreenModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The app's start. Also the README's start command: with -Dvideos=FOLDER the phone's storage is
 * that folder, and what the home screen shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    @Test
    fun splashOpensHomeOnTheVideosNewestFirst() {
        // A JVM system property, null when not passed, in which case the test makes its own
        // videos.
        val folder = System.getProperty("videos")
        val expected: List<String>
        if (folder != null) {
            // Set before install, so the provider and every PhoneHost helper read this folder.
            ShadowEnvironment.setExternalStorageDirectory(File(folder).absoluteFile.toPath())
            PhoneHost.install()
            // Taken from the same provider the app queries, with column 1 being DATA, and ordered
            // newest first by modification time.
            expected = PhoneHost.MediaProvider().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
                    .use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList() }
                    .sortedByDescending { File(it).lastModified() }
        } else {
            PhoneHost.install()
            val older = PhoneHost.makeVideo("older.mp4", 1.0)
            // One minute older, so the expected order is newer, then older.
            older.setLastModified(System.currentTimeMillis() - 60000)
            val newer = PhoneHost.makeVideo("newer.mp4", 1.0)
            expected = listOf(newer.path, older.path)
        }
        // Granted in advance so the splash goes on without asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // Nothing has started at 2900 ms, and 100 ms later the home screen has, so the splash
        // waits three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(HomeScreen::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val home = Robolectric.buildActivity(HomeScreen::class.java, next).setup().get()
        // Two seconds of looper time for the home screen to load its grid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val grid = home.findViewById<GridView>(R.id.gridView)
        val noRecordsFound = home.findViewById<TextView>(R.id.noRecordsFound)
        if (noRecordsFound.visibility == View.VISIBLE) {
            println("Home screen: " + noRecordsFound.text)
        } else {
            println("Home screen: ${grid.adapter.count} videos, newest first")
            for (i in 0 until grid.adapter.count) {
                val cell = grid.adapter.getView(i, null, grid)
                // A visible checkbox marks a cell that can be chosen for editing.
                val choosable = cell.findViewById<CheckBox>(R.id.checkBox).visibility == View.VISIBLE
                println("  " + (grid.adapter.getItem(i) as HomeScreenModel).videoUrl + if (choosable) "  [can be chosen for editing]" else "")
            }
        }
        // grid.adapter may be null when nothing loaded; the list is then empty and must match an
        // empty expected list.
        assertEquals(expected, (0 until (grid.adapter?.count ?: 0)).map { (grid.adapter.getItem(it) as HomeScreenModel).videoUrl })
    }

    @Test
    fun deniedPermissionsToastAndClose() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // Without granted permissions the splash asks for them on start. The request's code and
        // permissions are sent back with two denied answers.
        val request = shadowOf(splash).lastRequestedPermission
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This feature cannot work without Permissions."))
        // A refusal toasts and closes the splash.
        assertTrue(splash.isFinishing)
    }
}
