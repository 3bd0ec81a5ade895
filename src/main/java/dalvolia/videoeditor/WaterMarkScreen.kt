/*
 * An activity that puts a picked gallery image onto a video as a watermark and runs the job
 * through the bundled ffmpeg library. It reads the source video path and a position key from its
 * launching intent, opens the image picker at once, and does the rest when the pick returns. The
 * image is shrunk into a small PNG, the video's length sets the progress dialog's maximum, and the
 * ffmpeg binary is loaded. The overlay command is then built from the position key and run. Its
 * callbacks share the fields on this class: progress output advances the dialog, and success plays
 * the result in the video view.
 */
package dalvolia.videoeditor

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.Toast

import dalvolia.videoeditor.utils.CustomVideoView

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_water_mark_screen.*

class WaterMarkScreen : AppCompatActivity() {
    // Source video path from the "path" extra; it is both the ffmpeg input and the file opened to
    // read the duration.
    var path: String? = null
    // Position key from the "type" extra, matched case-sensitively against five fixed names in
    // waterMarkAdd.
    var type: String? = null
    // Set once in onCreate. Sharing, the location dialog, the ffmpeg output argument and playback
    // all read this same value.
    var outputPath: String? = null
    var selectedUri: Uri? = null
    var selectedImagePath: String? = null
    var progressDialog: ProgressDialog? = null
    // Written by waterMarkAdd and then read by ffmpegCommand and its start and finish log lines.
    var command: Array<String?>? = null

    private val CHOOSE_IMAGE_FROM_GALLERY = 1234
    // Assigned in ffmpegInstance; ffmpegCommand only executes when it is non-null.
    private var ffmpeg: FFmpeg? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_mark_screen)
        path = intent.getStringExtra("path")
        type = intent.getStringExtra("type")
        val now = Calendar.getInstance()
        // The timestamp keeps output names distinct down to the second. Two runs in the same
        // second map to one file, which waterMarkAdd deletes before writing again.
        val formatter = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        val outputName = formatter.format(now.time)
        outputPath = Environment.getExternalStorageDirectory().absolutePath + "/waterMarkOutput_nshis" + outputName + ".mp4"
        // The picker starts as soon as the screen is created, so the whole conversion is driven
        // from onActivityResult.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, CHOOSE_IMAGE_FROM_GALLERY)


        shareVideo.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                try {
                    val sharingIntent = Intent(Intent.ACTION_SEND)

                    sharingIntent.type = "video/mp4"

                    // Any exception while building or launching the chooser is reported with a
                    // toast rather than ending the activity.
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(outputPath)))
                    startActivity(Intent.createChooser(sharingIntent, "Share Video!"))
                } catch (e: Exception) {
                    Toast.makeText(this@WaterMarkScreen, "Share Functionality not supported in this device.", Toast.LENGTH_LONG).show()
                }

            }
        })

        // The button shows where the output is written; the play and pause listeners below hide it
        // during playback.
        locationPath.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                val builder = AlertDialog.Builder(this@WaterMarkScreen)
                builder.setTitle("Water Mark Video Location:")
                builder.setMessage(outputPath)
                builder.setPositiveButton("OK") { dialog, which -> dialog.cancel() }
                val dialog = builder.create()
                dialog.show()
            }
        })

        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@WaterMarkScreen.finish()
            }
        })


        // The location button is hidden while the video plays and shown again on pause or when
        // playback completes.
        videoView.setPlayPauseListener(object : CustomVideoView.PlayPauseListener {
            override fun onPlay() {
                println("Play!")
                locationPath.visibility = View.GONE

            }

            override fun onPause() {
                println("Pause!")
                locationPath.visibility = View.VISIBLE
            }
        })
        videoView.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
            override fun onCompletion(mp: MediaPlayer?) {
                locationPath.visibility = View.VISIBLE
            }
        })

    }

    // Any exception in this chain sends the user back to HomeScreen with CLEAR_TOP and closes this
    // screen. This covers a cancelled pick, an unresolved path, a failed file write and others.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // A cancelled picker returns null data. Throwing here routes it to the outer catch
            // like any other failure.
            if (data == null) {
                throw NullPointerException()
            }
            selectedUri = data.data

            // Resolve the file path of the picked image
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            // Queries the MediaStore DATA column to turn the content Uri into a file path. The
            // cursor.use block closes the cursor after the first row is read.
            val cursor = contentResolver.query(selectedUri!!, projection, null, null, null)
            if (cursor == null) {
                throw NullPointerException()
            }
            cursor.use {
                cursor.moveToFirst()
                selectedImagePath = cursor.getString(cursor.getColumnIndex(projection[0]))
            }

            val file = File(selectedImagePath)
            val fileName = file.getName()

            println("filePath::" + selectedImagePath + "::fileName::" + fileName)

            val  sdCard = Environment.getExternalStorageDirectory().absolutePath

            val bm = BitmapFactory.decodeFile(selectedImagePath)

            // The image is scaled to a fixed 80 wide by 100 high, without filtering and ignoring
            // its aspect ratio. These are the overlay_w and overlay_h that the positions in
            // waterMarkAdd subtract.
            val bitmap = Bitmap.createScaledBitmap(bm, 80, 100, false)


            val now = Calendar.getInstance()
            val formatter = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")

            val outputName = formatter.format(now.time)

            // Each run writes its own resize_<timestamp>.png in the external storage root. Its
            // absolute path becomes the movie= source of the filter.
            val outputFilePath = File(sdCard, "resize_$outputName.png")

            try {
                val out = FileOutputStream(outputFilePath)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()


                // Both bitmaps are released once the PNG is written; only the file is used from
                // here on.
                bm.recycle()
                bitmap.recycle()
            } catch (e: Exception) {
                // Without the watermark file there is nothing to lay; the catch below goes home.
                throw e
            }


            // The duration is in milliseconds, or 0 when MediaPlayer.create cannot open the file.
            // It becomes the dialog maximum, matching the millisecond times parsed in onProgress.
            val uri = Uri.fromFile(File(path))
            val mp = MediaPlayer.create(this@WaterMarkScreen, uri)
            val duration = mp?.duration ?: 0
            mp?.release()



            progressDialog = ProgressDialog(this@WaterMarkScreen)
            progressDialog!!.max = duration
            progressDialog!!.setMessage("Please wait...")
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            // The dialog is not cancelable by the user. It closes only from the ffmpeg failure or
            // finish callbacks, or from the catch in ffmpegCommand.
            progressDialog!!.setCancelable(false)
            progressDialog!!.setProgress(0)
            progressDialog!!.show()

            // The binary load is requested before the command is built and executed.
            ffmpegInstance()
            waterMarkAdd(outputFilePath.absolutePath)

        } catch (e: Exception) {
            val startMain = Intent(this@WaterMarkScreen, HomeScreen::class.java)
            startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(startMain)
            finish()
            e.printStackTrace()
        }

    }


    fun ffmpegInstance() {
        ffmpeg = FFmpeg.getInstance(this@WaterMarkScreen)
        try {
            if (ffmpeg != null) {
                ffmpeg!!.loadBinary(object : LoadBinaryResponseHandler() {

                    override fun onStart() {
                        println("FFMPEG onStart")
                    }

                    override fun onFailure() {
                        println("FFMPEG onFailure")
                    }

                    override fun onSuccess() {
                        println("FFMPEG onSuccess")
                    }

                    override fun onFinish() {
                        println("FFMPEG onFinish")
                    }
                })
            }
        } catch (e1: FFmpegNotSupportedException) {
            e1.printStackTrace()
        }

    }

    fun waterMarkAdd(imgPath: String) {
        try {
            val outputFile = File(outputPath)
            // A leftover file of the same name is removed; the "-y" flag also tells ffmpeg to
            // overwrite.
            if (outputFile.exists()) {
                outputFile.delete()
            }
            println("ImagePath::" + imgPath)

            // Overlay values are the x:y of the image's top-left corner on the source frame. The
            // -s 320x240 scaling is applied to the output after the overlay, so main_w and main_h
            // are the source size. The other flags set 30 fps, mpeg4 video, and 2-channel 22050 Hz
            // audio.
            if (type.equals("topLeft", ignoreCase = false)) {
                command = arrayOf("-y", "-i", path, "-strict", "experimental", "-vf", "movie=" + imgPath + " [watermark]; [in][watermark] overlay=10:10 [out]", "-s", "320x240", "-r", "30", "-b", "15496k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", outputPath)
            } else if (type.equals("topRight", ignoreCase = false)) {
                // For a 1280x720 source, x is 1280-80-10 = 1190 and y is 10.
                command = arrayOf("-y", "-i", path, "-strict", "experimental", "-vf", "movie=" + imgPath + " [watermark]; [in][watermark] overlay=main_w-overlay_w-10:10 [out]", "-s", "320x240", "-r", "30", "-b", "15496k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", outputPath)
            } else if (type.equals("center", ignoreCase = false)) {
                // For a 1280x720 source this is (1280-80-10)/2 = 595 and (720-100-10)/2 = 305. The
                // extra 10 puts the image 5 pixels up and left of the exact center.
                command = arrayOf("-y", "-i", path, "-strict", "experimental", "-vf", "movie=" + imgPath + " [watermark]; [in][watermark] overlay=(main_w-overlay_w-10)/2:(main_h-overlay_h-10)/2 [out]", "-s", "320x240", "-r", "30", "-b", "15496k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", outputPath)
            } else if (type.equals("bottomLeft", ignoreCase = false)) {
                // For a 720-high source, y is 720-100-10 = 610, leaving a 10 pixel bottom margin.
                command = arrayOf("-y", "-i", path, "-strict", "experimental", "-vf", "movie=" + imgPath + " [watermark]; [in][watermark] overlay=10:main_h-overlay_h-10 [out]", "-s", "320x240", "-r", "30", "-b", "15496k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", outputPath)
            } else if (type.equals("bottomRight", ignoreCase = false)) {
                command = arrayOf("-y", "-i", path, "-strict", "experimental", "-vf", "movie=" + imgPath + " [watermark]; [in][watermark] overlay=main_w-overlay_w-10:main_h-overlay_h-10 [out]", "-s", "320x240", "-r", "30", "-b", "15496k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", outputPath)
            }
            ffmpegCommand(outputFile)

        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
        }

    }

    // The file argument is used only to tell the media scanner about the result after success.
    fun ffmpegCommand(file: File) {
        try {
            if (ffmpeg != null) {
                ffmpeg!!.execute(command, object : ExecuteBinaryResponseHandler() {

                    // s!! throws if the library reports failure with null output.
                    override fun onFailure(s: String?) {
                        Log.d("LOG", "FAILED with output : " + s!!)
                        println("onFailure..")
                        if (progressDialog != null) {
                            progressDialog!!.cancel()
                        }
                    }

                    override fun onSuccess(s: String?) {
                        Log.d("LOG", "SUCCESS with output : " + s!!)
                        println("onSuccess..")

                        // The scan broadcast makes the new video visible to gallery apps. The
                        // result is then announced and played in place, with a media controller
                        // attached.
                        this@WaterMarkScreen.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                        alertDialogBox()
                        videoView.setVideoPath(outputPath)
                        videoView.start()
                        videoView.seekTo(100)
                        val mediaController = MediaController(this@WaterMarkScreen)
                        mediaController.setAnchorView(videoView)
                        videoView.setMediaController(mediaController)


                    }

                    // Progress is read from ffmpeg status lines as the text between "time=" and "
                    // bitrate". Lines lacking either marker return without touching the dialog.
                    override fun onProgress(message: String?) {
                        println("onProgress..")
                        Log.d("LOG", "progress : $message")
                        var indexOfTime: Int? = null
                        if (message != null) {
                            indexOfTime = message.indexOf("time=", 0, false)
                        }
                        var indexOfBitrate: Int? = null
                        if (message != null) {
                            indexOfBitrate = message.indexOf(" bitrate", 0, false)
                        }
                        // indexOfBitrate is null only when message is null, so a null message ends
                        // in this throw.
                        if (indexOfBitrate == null) {
                            throw NullPointerException()
                        }
                        if (indexOfTime == -1 || indexOfBitrate == -1) {
                            return
                        }
                        var strTime: String? = null
                        if (message != null) {
                            val startIndex = indexOfTime!! + "time=".length
                            strTime = message.substring(startIndex, indexOfBitrate)
                        }
                        if (strTime != "") {
                            try {
                                // Parsing the time on 1970-01-01 in UTC makes the resulting epoch
                                // value equal the elapsed milliseconds. The appended "0" turns
                                // hundredths into the three digits SSS expects.
                                val simpleDateFormat = SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss.SSS")
                                simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                                if (progressDialog != null) {
                                    // Example: "time=00:01:05.50 bitrate" gives strTime
                                    // "00:01:05.50", which with a "0" added parses to 65500.
                                    val time = simpleDateFormat
                                            .parse("1970-01-01 ${strTime}0").time
                                    progressDialog!!.setProgress(time.toInt())
                                    return
                                }
                                return
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                return
                            }

                        }

                    }


                    override fun onStart() {
                        println("onStart..")
                        Log.d("LOG", "Started command : ffmpeg $command")
                    }

                    // onFinish closes the dialog after both success and failure.
                    override fun onFinish() {
                        println("onFinish..")
                        Log.d("LOG", "Finished command : ffmpeg $command")
                        if (progressDialog != null) {
                            progressDialog!!.cancel()
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            progressDialog?.cancel()
        }

    }


    // Shown from onSuccess with the same outputPath that the location button reports.
    fun alertDialogBox() {
        val builder = AlertDialog.Builder(this@WaterMarkScreen)
        builder.setTitle("Video Saved Successfully.")
        builder.setMessage("Location: $outputPath")
        builder.setPositiveButton("OK") { dialog, which -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
    }




}
