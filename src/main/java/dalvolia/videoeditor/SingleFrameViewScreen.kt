/*
 * Shows one image frame from the "path" extra with Glide and offers save, share and back actions.
 * Save copies the frame with `copyFile` into a Pictures file whose name carries a timestamp. A
 * successful copy opens a dialog whose OK button closes the screen, while a failed copy shows a
 * toast and keeps the screen open. `copyFile` makes the missing parent folders and the target
 * file, then copies the bytes through `FileChannel`. `copyFileOrDirectory` walks a folder tree by
 * calling itself for each entry and `copyFile` for each plain file.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.bumptech.glide.Glide

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Calendar

class SingleFrameViewScreen : AppCompatActivity() {

    /**
     * Source image path from the "path" extra, read by the image loader, save and share.
     */
    var path:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_frame_view_screen)
        path=intent.getStringExtra("path")

        findViewById<LinearLayout>(R.id.backButton).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // Glide loads the image from the path string into the frame view.
        Glide.with(this).load(path).into(findViewById<ImageView>(R.id.frameImage))

        findViewById<ImageView>(R.id.saveFrame).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {
                // Copy the frame into the public Pictures folder under a timestamped name
                var savedPath = "/storage/emulated/0/Pictures/" + "videoNewData_" + SimpleDateFormat(
                       "yyyy_MM_dd_HH_mm_ss"
                ).format(Calendar.getInstance().getTime()) + ".jpg"
                // The pattern uses a 24-hour clock and zero-padded fields, so two saves in the
                // same second get the same name and the second copy replaces the first.
                var file:File=File(path)
                var fileNew=File(savedPath)
                try {
                    copyFile(file,fileNew)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this@SingleFrameViewScreen, "The frame could not be saved.", Toast.LENGTH_LONG).show()
                    // Returning here skips the success dialog, so it appears only after a copy
                    // that finished without an exception.
                    return
                }
                    var builder = AlertDialog.Builder(this@SingleFrameViewScreen)
                    builder.setTitle("Frame saved successfully.")
                    builder.setMessage("Location: " + savedPath)

                    // OK closes the dialog and the activity, sending the user back to the previous
                    // screen.
                    builder.setPositiveButton("OK", { dialog, which ->
                        dialog.cancel()
                        finish()
                    })

                    var alert = builder.create()
                    alert.show()
            }
        })


        findViewById<ImageView>(R.id.shareVideo).setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {
                try {

                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // Shared with type "image/jpg", and any failure to build or launch the share
                    // intent falls through to the toast.
                    shareIntent.type = "image/jpg"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
                    startActivity(Intent.createChooser(shareIntent, "Share Frame!"))
                    }catch(e:Exception)
                    {
                        Toast.makeText(this@SingleFrameViewScreen, "Share Functionality not supported in this device.",Toast.LENGTH_LONG).show()
                    }
            }
        })


    }

    /**
     * The target is `dstDir/<source name>`. For example, `("/a/b", "/x")` with a file `/a/b/c.jpg`
     * recurses as `("/a/b/c.jpg", "/x/b")` and writes `/x/b/c.jpg`. Each recursive call catches
     * its own exceptions, so one failed entry does not stop its siblings. An empty folder creates
     * nothing at the target, because folders are only made as parents of copied files.
     */
    fun copyFileOrDirectory(srcDir: String, dstDir: String) {

        try {
            var src = File(srcDir)
            var dst = File(dstDir, src.getName())

            if (src.isDirectory()) {

                // `list()` can return null, and the resulting exception is caught below and only
                // printed.
                var files = src.list()!!
                var filesLength = files.size

                var i = 0
                while (i < filesLength) {
                    var src1 = File(src, files[i]).getPath()
                    var dst1 = dst.getPath()
                    copyFileOrDirectory(src1, dst1)

                    i++
                }
            } else {
                copyFile(src, dst)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * On success both channels are closed inside the `try`. On any `Throwable` the channels that
     * were opened are closed and the error is rethrown, so a caller such as the save handler sees
     * the failure.
     */
    @Throws(IOException::class)
    fun copyFile(sourceFile: File, destFile: File) {
        // Missing parent folders are created first so that opening the output stream does not fail
        // on a missing folder.
        if (!destFile.getParentFile().exists())
        {
            destFile.getParentFile().mkdirs()
        }

        if (!destFile.exists())
        {
            destFile.createNewFile()
        }

        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            // If the input cannot be opened, `destination` is still null and only the rethrow
            // happens, but the empty target file made above stays on disk.
            source = FileInputStream(sourceFile).getChannel();
            destination = FileOutputStream(destFile).getChannel();
            // Asks for the whole source size in one call, starting at position 0 of the target.
            destination!!.transferFrom(source!!, 0, source.size());
            source.close();
            destination.close();
        } catch (e: Throwable) {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
            throw e
        }
    }
}
