/*
 * Lets the user choose one of five watermark positions for the video whose file path arrives in
 * the "path" extra, while a muted, looping preview of that video plays. Tapping a position opens a
 * confirmation dialog. OK measures the video's duration and then, depending on its length, shows a
 * second warning, opens WaterMarkScreen with the path and position type, or refuses with a toast.
 * Opening WaterMarkScreen always finishes this screen, so it does not stay on the back stack.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import android.widget.VideoView

class AllWaterMarkScreen : AppCompatActivity() {
    /**
     * Read once in onCreate. Both the preview and the duration check use it, and the watermark
     * screen receives it unchanged.
     */
    var path:String?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_water_mark_screen)
        path=intent.getStringExtra("path")
        findViewById<LinearLayout>(R.id.backButton).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.topLeft).setOnClickListener {
            waterMarkSureDialog("topLeft","Bottom Right Watermark Video")
        }
        findViewById<ImageView>(R.id.topRight).setOnClickListener {
            waterMarkSureDialog("topRight","Bottom Right Watermark Video")
        }
        findViewById<ImageView>(R.id.center).setOnClickListener {
            waterMarkSureDialog("center","Bottom Right Watermark Video")
        }
        findViewById<ImageView>(R.id.bottomLeft).setOnClickListener {
            waterMarkSureDialog("bottomLeft","Bottom Right Watermark Video")
        }
        findViewById<ImageView>(R.id.bottomRight).setOnClickListener {
            waterMarkSureDialog("bottomRight","Bottom Right Watermark Video")
        }
    }
    /**
     * Resets the preview each time the activity returns to the foreground, starting 100 ms into
     * the clip.
     */
    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.videoView).setVideoPath(path)
        findViewById<VideoView>(R.id.videoView).start()
        findViewById<VideoView>(R.id.videoView).seekTo(100)
        // Looping and zero volume are set on the player only when preparation finishes.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener { mp ->
            mp.isLooping = true
            mp.setVolume(0f,0f)
        }
    }
    /**
     * type is forwarded as the "type" extra. title is used only as the long-video dialog title.
     */
    fun waterMarkSureDialog(type:String,title:String) {
        // This dialog only confirms the choice. The video is not read until OK is pressed.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Add Watermark (Size 100x100)")
        builder.setMessage("Choose Watermark image from Gallery")
        builder.setPositiveButton(
            "OK"
        ) { dialog, which ->
            waterMarkAdd(type,title)
            dialog.cancel()
        }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, which -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
    }
    /**
     * The duration in milliseconds picks the branch. For example, 150000 ms is over 119999, so a
     * warning dialog opens. 60000 ms is between the limits, so the watermark screen opens at once.
     * 1500 ms is not over 1999, so only a toast appears.
     */
    fun waterMarkAdd(type:String,title:String) {
        val retriever = MediaMetadataRetriever()
        try {
            // A bad path or a missing duration (null before toLong) throws. The catch below logs it
            // and releases the retriever, so nothing opens.
            retriever.setDataSource(path)
            // video duration in milliseconds
            val time =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
            // Released before any dialog opens, so the retriever is not held while the user
            // decides.
            retriever.release()
            // Covers clips of 120 seconds or more. The user must confirm again before the longer
            // work starts.
            if (time > 119999) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(title)
                builder.setMessage(
                    Html.fromHtml(
                        "<font color='#FF0000'>It will take some time to add Watermark to video</font>"
                    )
                )
                builder.setPositiveButton(
                    "Continue"
                ) { dialog, which ->
                    val intent = Intent(this@AllWaterMarkScreen, WaterMarkScreen::class.java)
                    intent.putExtra("path",path)
                    intent.putExtra("type",type)
                    startActivity(intent)
                    // Finishing here means pressing back from the watermark screen skips this
                    // chooser.
                    finish()
                    dialog.cancel()
                }
                builder.setNegativeButton(
                    "Cancel"
                ) { dialog, which -> dialog.cancel() }
                val dialog = builder.create()
                dialog.show()
            } else if (time > 1999) {
                val intent = Intent(this, WaterMarkScreen::class.java)
                intent.putExtra("path",path)
                intent.putExtra("type",type)
                startActivity(intent)
                finish()
            } else {
                Toast.makeText(
                    this,
                    "This video cannot convert to Fast Motion video. Because the Duration of video less then 2 seconds.",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            // The failure is only logged, so the user sees no message and stays on this screen.
            e.printStackTrace()
            retriever.release()
        }
    }
}
