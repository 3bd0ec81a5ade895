/*
 * Shows the details of one video file whose path arrives as the "path" extra of the starting
 * intent. onCreate stores that path in a field, then detail fills the name, duration, width,
 * height, size and date views from MediaMetadataRetriever and the file system. The duration,
 * dimension and size reads each catch their own errors, so a failed read leaves only its own
 * fields unset. convertMillieToHMmSs turns the duration into a clock string. onResume plays the
 * same path in a looping VideoView.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import java.io.File
import java.util.Date

class VideoDetailScreen : AppCompatActivity(){
    /**
     * Set once from the intent in onCreate, then read by detail, the share action and onResume; it
     * is null when the extra is absent.
     */
    var path : String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_detail_screen)
        path = intent.getStringExtra("path")
        findViewById<TextView>(R.id.locationVideo).text = path
        detail()

        findViewById<ImageView>(R.id.shareVideo).setOnClickListener {
            try {
                // Offers the file as a file Uri with a video MIME type; any exception while
                // building or launching the chooser is reported in a toast instead.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "video/mp4"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
                startActivity(Intent.createChooser(intent, "Share Video!"))
            } catch (e: Exception) {
                Toast.makeText(this, "Share Functionality not supported in this device.", Toast.LENGTH_LONG).show()
            }
        }

        findViewById<LinearLayout>(R.id.backButton).setOnClickListener {
            finish()
        }
    }

    fun detail(){
        // Keeps the text after the last slash, so /sdcard/a/clip.mp4 gives clip.mp4; with no
        // slash, lastIndexOf gives -1 and plus one gives 0, so the whole path is kept.
        val name = path?.lastIndexOf("/")?.plus(1)?.let { path?.substring(it) }
        findViewById<TextView>(R.id.nameVideo).text = name+""
        val retriever =
            MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val time =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val timeInMilliseconds = time.toLong()
            retriever.release()
            val videoDuration = convertMillieToHMmSs(timeInMilliseconds)
            println("durationVal::$videoDuration")
            findViewById<TextView>(R.id.durationVideo).text = videoDuration
        } catch (e: Exception) {
            e.printStackTrace()
            retriever.release()
        }

        // Like the duration, a failed size read leaves its fields empty.
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(path)
            val width =
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val height = mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            ).toInt()
            println("width::$width")
            println("height::$height")
            findViewById<TextView>(R.id.widthVideo).text = width.toString()
            findViewById<TextView>(R.id.heightVideo).text = height.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mmr.release()

        try {
            val file =
                File(path)
            // Integer division rounds down, so 1536 bytes shows as 1 KB; a missing file has length
            // 0 and shows 0KB.
            val size = file.length() / 1024 // Get size and convert bytes into Kb.
            val filePath =
                "File Path : " + file.path + ", File size : " + size + " KB"
            println(filePath)

            findViewById<TextView>(R.id.sizeVideo).text = ""+size+"KB"
        } catch (e: Exception) {
            val filePath = "File not found : " + e.message + e
            println(filePath)
        }

        val file =
            File(path)
        // lastModified returns 0 for a missing file, which shows the epoch date.
        val date = Date(file.lastModified())
        findViewById<TextView>(R.id.dateVideo).text = date.toString()
    }

    /**
     * Drops the milliseconds and then splits the seconds: 3723500 gives 01:02:03, while 125000 has
     * zero hours and gives 02:05. Hours are taken modulo 24.
     */
    fun convertMillieToHMmSs(millie: Long): String {
        var millie = millie
        millie /= 1000
        val sec = millie % 60
        val min = millie / 60 % 60
        val hour = millie / (60 * 60) % 24
        var time: String = ""
        if (hour > 0) {
            time = String.format("%02d:%02d:%02d", hour, min, sec)
        } else {
            time = String.format("%02d:%02d", min, sec)
        }
        return time
    }

    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.videoView).setVideoPath(path)
        findViewById<VideoView>(R.id.videoView).start()
        findViewById<VideoView>(R.id.videoView).seekTo(100)
        // VideoView will loop when it reaches the end of the stream
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener(MediaPlayer.OnPreparedListener {
            it.isLooping = true
        })
    }
}
