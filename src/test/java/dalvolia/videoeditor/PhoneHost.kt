/*
 * Supplies the media side of the tests from real files. install registers a MediaStore provider,
 * whose rows come from walking the current external storage, and a MediaPlayer info source that
 * asks ffprobe for durations. The make functions write files with ffmpeg, and describe registers
 * what MediaMetadataRetriever should report for each video. The screen helpers open activities,
 * read started intents and dialogs, and idle the main looper so that work posted from other
 * threads runs. Every shell command goes through run, which fails the test when ffmpeg or ffprobe
 * exits with an error.
 */
package dalvolia.videoeditor

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The phone's part that Robolectric leaves open, computed from real files: MediaStore rows (the
 * DATA column) for the videos, MP3s and images under the phone's external storage, its file scan, and what
 * MediaPlayer and MediaMetadataRetriever report for a file, read with ffprobe and ffmpeg.
 */
object PhoneHost {
    /**
     * A getter, not a stored value, so it follows ShadowEnvironment.setExternalStorageDirectory
     * changes made during a test, and the provider follows with it.
     */
    val storage: File get() = Environment.getExternalStorageDirectory()

    fun install() {
        // From here on, content queries on the media authority reach MediaProvider below.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        ShadowMediaPlayer.setMediaInfoProvider { dataSource ->
            val field = DataSource::class.java.getDeclaredField("dataSource")
            field.isAccessible = true
            val file = File(Uri.parse(field.get(dataSource) as String).path!!)
            // Duration goes in milliseconds, e.g. a 1.0 s file gives 1000. A path that is no file
            // gets null, the case the tests use for a video the player can't open.
            if (file.isFile) ShadowMediaPlayer.MediaInfo((duration(file) * 1000).toInt(), 0) else null
        }
    }

    /** Makes a test-pattern video (with a tone unless audio is false) in the phone's storage. */
    fun makeVideo(name: String, seconds: Double, size: String = "160x120", audio: Boolean = true): File {
        val file = File(storage, name)
        // The tone is added as a second lavfi input only when audio is wanted, so audio = false
        // gives a picture-only file.
        val sound = if (audio) listOf("-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds") else listOf()
        // 25 frames a second, H.264 in yuv420p with AAC sound; -y overwrites a file of the same
        // name.
        run(listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=$size:rate=25:duration=$seconds") + sound +
                listOf("-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac", file.path))
        // Only files made here get metadata and a first frame for MediaMetadataRetriever.
        describe(file)
        return file
    }

    /** What MediaMetadataRetriever tells of a video: duration, width, height and its first frame. */
    fun describe(file: File) {
        // ffprobe returns the two values as separate entries, e.g. [160, 120].
        val video = probe(file, "v:0", "stream=width,height")
        // Milliseconds as text, e.g. a 2.0 s file gives "2000".
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, (duration(file) * 1000).toLong().toString())
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, video[0])
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, video[1])
        // The first frame is written to a temporary PNG, decoded with BitmapFactory and registered
        // at time 0.
        val png = File.createTempFile("frame", ".png")
        run(listOf("ffmpeg", "-v", "error", "-y", "-i", file.path, "-frames:v", "1", png.path))
        ShadowMediaMetadataRetriever.addFrame(file.path, 0, BitmapFactory.decodeFile(png.path))
    }

    /**
     * The container duration in seconds that ffprobe prints, parsed as a Double.
     */
    fun duration(file: File): Double = probe(file, null, "format=duration")[0].toDouble()

    /** The codec types of the file's streams, e.g. [video, audio]. */
    fun streams(file: File): List<String> = probe(file, null, "stream=codec_type")

    /** "WIDTHxHEIGHT" of the first video stream. */
    fun size(file: File): String = probe(file, "v:0", "stream=width,height").joinToString("x")

    /** Red, green and blue of a pixel (the middle one unless given) of the frame at the given second. */
    fun pixel(file: File, atSecond: Double = 0.5, x: Int? = null, y: Int? = null): IntArray {
        val (width, height) = probe(file, "v:0", "stream=width,height").map { it.toInt() }
        // Seeks to atSecond and writes one frame to stdout as raw RGB: three bytes per pixel, row
        // after row.
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-ss", atSecond.toString(), "-i", file.path, "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start()
        val bytes = process.inputStream.readBytes()
        // Byte offset of (row * width + column) * 3. For example, the middle of 160x120 is (60 *
        // 160 + 80) * 3 = 29040.
        val at = ((y ?: (height / 2)) * width + (x ?: (width / 2))) * 3
        // Bytes are signed, so masking with 0xff gives values from 0 to 255.
        return IntArray(3) { bytes[at + it].toInt() and 0xff }
    }

    /** Makes an MP3 tone, or with an image ending a still picture of one colour, in the phone's storage. */
    fun makeFile(name: String, source: String): File {
        val file = File(storage, name)
        // A name ending in .mp3 is written as audio; any other name keeps a single frame, a still
        // image.
        val still = if (name.endsWith(".mp3")) listOf() else listOf("-frames:v", "1")
        run(listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source) + still + listOf(file.path))
        return file
    }

    /** Starts a screen as the app does, with its extras. */
    fun <T : Activity> open(screen: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
        for ((name, value) in extras) intent.putExtra(name, value)
        // setup() runs create, start, resume and makes the window visible, so the dialogs and
        // views from onCreate exist on return.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** The screen that the activity started last, checked by class, with its intent. */
    fun started(activity: Activity, screen: Class<*>): Intent {
        // nextStartedActivity takes the intent off the shadow's queue, so a later call sees the
        // following one.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return intent
    }

    /** The latest dialog's message (or title), after pressing its button if one is given. */
    fun dialog(button: Int? = null): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The message is read before the click, since pressing a button can dismiss the dialog. A
        // dialog without a message view gives an empty string.
        val text = (dialog.findViewById<TextView>(android.R.id.message)?.text ?: "").toString()
        if (button != null) dialog.getButton(button).performClick()
        // Idles the main looper, so whatever the button posted, such as starting a screen, has run
        // before this returns.
        shadowOf(Looper.getMainLooper()).idle()
        return text
    }

    /** A result screen's share button sends the file, and its location button shows its path. */
    fun assertShareAndLocation(screen: Activity, path: String) {
        screen.findViewById<View>(R.id.shareVideo).performClick()
        // Sharing opens a chooser; the send intent is inside EXTRA_INTENT.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(Uri.fromFile(File(path)), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        screen.findViewById<View>(R.id.locationPath).performClick()
        // contains rather than equals, since the message may wrap the path in other words.
        assertTrue(dialog().contains(path))
    }

    /** Runs the main looper until the condition holds, as the phone would while ffmpeg works. */
    fun waitFor(seconds: Int = 60, condition: () -> Boolean) {
        // seconds * 1000 is Int arithmetic, e.g. the default 60 gives 60000 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Runs callbacks that worker threads posted to the main thread, as the phone's own
            // looper would.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The pause gives worker threads time between checks.
            Thread.sleep(50)
        }
        fail("timed out")
    }

    fun probe(file: File, stream: String?, entries: String): List<String> {
        // -select_streams picks one stream, e.g. v:0 for the first video or a:0 for the first
        // audio; null reads the container.
        val select = if (stream == null) listOf() else listOf("-select_streams", stream)
        // csv=p=0 prints bare values, one stream per line with commas between entries. Splitting
        // on both and dropping blanks flattens them, e.g. "160,120\n" gives [160, 120].
        return run(listOf("ffprobe", "-v", "error") + select + listOf("-show_entries", entries, "-of", "csv=p=0", file.path))
                .split(",", "\n").filter { it.isNotBlank() }
    }

    private fun run(command: List<String>): String {
        // Stderr is merged into stdout so one read drains the process, and the same text goes into
        // the failure message.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // waitFor is called only after the output has been read to its end.
        if (process.waitFor() != 0) fail(command.joinToString(" ") + "\n" + output)
        return output
    }

    /** MediaStore's external video, audio and images tables, one row per file in the storage. */
    class MediaProvider : ContentProvider() {
        /**
         * Maps the table segment of a MediaStore Uri to the file extensions it lists.
         */
        private val extensions = mapOf("video" to setOf("mp4", "3gp", "mkv", "webm"), "audio" to setOf("mp3", "m4a", "aac", "wav"),
                "images" to setOf("jpg", "jpeg", "png"))

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
            // Without a projection the rows hold _ID and DATA, so the path is column 1.
            val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)
            val cursor = MatrixCursor(columns)
            files(uri.pathSegments[1]).forEachIndexed { index, file ->
                // A row's id is its place in the list; a uri ending in an id asks for that row.
                if (uri.pathSegments.size < 4 || uri.lastPathSegment == "${index + 1}") {
                    // Ids count from 1. Every column other than _ID holds the file path.
                    cursor.addRow(columns.map { if (it == MediaStore.MediaColumns._ID) index + 1 else file.path })
                }
            }
            // Selection, its arguments and sortOrder are not applied, so callers get every
            // matching file in path order.
            return cursor
        }

        /** MediaStore.scanFile, which Android calls on a file Uri handed to a camera app: the content Uri of the file's row. */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val file = File(arg!!)
            // arg is a file path. Its table is the first whose extensions contain the file's
            // lowercased extension; an unknown extension throws.
            val table = extensions.keys.first { file.extension.lowercase() in extensions[it]!! }
            // The id is the file's place in files(table) plus one, the same numbering query uses.
            return Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/$table/media/${files(table).indexOf(file) + 1}")) }
        }

        /**
         * Walks the whole storage tree, subfolders included, and sorts by path. Ids stay fixed
         * while files are not added or removed, and a new file can shift the ids after it.
         */
        private fun files(table: String) = storage.walk().filter { it.isFile && it.extension.lowercase() in extensions[table]!! }.sorted().toList()

        /**
         * The provider only reads; type lookups, inserts, deletes and updates return null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }
}
