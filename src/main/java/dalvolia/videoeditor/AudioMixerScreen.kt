/*
 * Replaces the soundtrack of a video with a separate audio file, saves the result as an MP4 on
 * external storage and plays it. The activity reads a video path and an audio path from its
 * starting intent and loads the FFmpeg binary. It then runs one FFmpeg command while a horizontal
 * progress dialog tracks encoding time against the source length in milliseconds. On success the
 * output goes to the media scanner, plays in a VideoView and is announced in a dialog, and the
 * share and location buttons both use outputPath. The class also holds two other routes to an
 * output: rotate-then-mix through a temporary file, and an in-process remux with mp4parser.
 */
package dalvolia.videoeditor

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Edit
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.MP3TrackImpl

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class AudioMixerScreen : AppCompatActivity() {
    /**
     * Source video path. audioMixAdd and mp4ParserAudio read it, and videoRotateAndSave replaces
     * it with the rotated temporary file before mixing.
     */
    var path: String? = null
    var audioPath: String? = null
    /**
     * Assigned in onCreate before any method that writes, shares or shows the result reads it.
     */
    var outputPath: String? = null

    /**
     * Its max is the video length in milliseconds and its progress is FFmpeg's reported time in
     * milliseconds, so both use the same unit.
     */
    var progressDialog: ProgressDialog? = null
    private var ffmpeg: FFmpeg? = null
    var tempFile = ""
    /**
     * Path of the rotated intermediate file. It is a fixed name, so each rotation reuses the same
     * file.
     */
    var tempFile2 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_mixer_screen)

        path = intent.getStringExtra("path")
        audioPath = intent.getStringExtra("audioPath")
        println("Path::" + path + "::audioPath::" + audioPath)

        // MediaPlayer.create returns null when the file cannot be opened, and then the duration
        // falls back to 0. The player is released at once because only its duration is needed.
        val mediaPlayer = MediaPlayer.create(this, Uri.fromFile(File(path)))
        var duration = mediaPlayer?.getDuration() ?: 0
        mediaPlayer?.release()

        progressDialog = ProgressDialog(this@AudioMixerScreen)
        // A 90-second clip gives a max of 90000, matching the millisecond values that onProgress
        // sets later.
        progressDialog!!.max = duration
        progressDialog!!.setMessage("Please wait...")
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setProgress(0)
        progressDialog!!.show()

        // The timestamp is precise to the second, so runs started in different seconds get
        // different output names.
        val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)
        outputPath = Environment.getExternalStorageDirectory().absolutePath + "/AudioMixOutput_nshis" + timeStamp + ".mp4"


        // ffmpegInstance must assign the ffmpeg field first. Otherwise the safe call in
        // audioMixAdd skips execute without any error.
        ffmpegInstance()
        audioMixAdd()

        findViewById<ImageView>(R.id.shareVideo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "video/mp4"
                    // Passes outputPath as a file URI in an ACTION_SEND chooser. Any exception
                    // from building or starting the chooser is shown as a toast instead.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(outputPath)))
                    startActivity(Intent.createChooser(shareIntent, "Share Video!"))
                } catch (e: Exception) {
                    Toast.makeText(this@AudioMixerScreen, "Share Functionality not supported in this device.", Toast.LENGTH_LONG).show()
                }
            }
        })
        findViewById<ImageView>(R.id.locationPath).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val builder = AlertDialog.Builder(this@AudioMixerScreen)
                builder.setTitle("Audio Mixer Video file Location:")
                // Shows the full output path so the user can find the saved file.
                builder.setMessage(outputPath)
                builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, arg1: Int) {
                        dialog.cancel()
                    }
                })
                val alertDialog = builder.create()
                alertDialog.show()
            }
        })
        findViewById<LinearLayout>(R.id.backButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

    /**
     * Stores the FFmpeg singleton in the ffmpeg field and asks it to load its binary. The handler
     * only logs each stage. If the device is not supported, the exception is printed and the field
     * stays assigned.
     */
    fun ffmpegInstance() {
        ffmpeg = FFmpeg.getInstance(this@AudioMixerScreen)

        try {
            ffmpeg?.loadBinary(object : LoadBinaryResponseHandler() {
                override fun onStart() {
                    System.out.println("FFMPEG onStart")
                }

                override fun onFailure() {
                    System.out.println("FFMPEG onFailure")
                }

                override fun onSuccess() {
                    System.out.println("FFMPEG onSuccess")
                }

                override fun onFinish() {
                    System.out.println("FFMPEG onFinish")
                }
            })
        } catch (e: FFmpegNotSupportedException) {
            // Handle if FFmpeg is not supported by device
            e.printStackTrace()
        }

    }


    /**
     * Runs the mix command on the current path and audioPath. The failure, success, finish and
     * already-running paths each close the progress dialog.
     */
    fun audioMixAdd() {
        try {

            val out = File(outputPath)

            // The command has no -y flag, so an existing file at outputPath would make FFmpeg stop
            // at its overwrite question.
            if (out.exists())
                out.delete()

            // Copy the video stream of the first input and take the audio of the second input
            val cmd = arrayOf("-i", path, "-i", audioPath, "-c:v", "copy", "-map", "0:v:0", "-map", "1:a:0", "-shortest", outputPath)
            ffmpeg?.execute(cmd, object : ExecuteBinaryResponseHandler() {
                override fun onStart() {
                    println("onStart..")
                    Log.d("LOG", "Started command : ffmpeg $cmd")
                }

                override fun onProgress(message: String?) {
                    println("onProgress..")
                    Log.d("LOG", "progress : $message")
                    var elapsedTime: String? = null
                    // From a progress line such as "time=00:00:12.34 bitrate=...", the text
                    // between "time=" plus five characters and " bitrate" is "00:00:12.34".
                    val indexOfTime = message?.indexOf("time=", 0, false)
                    val indexOfBitrate = message?.indexOf(" bitrate", 0, false)!!
                    // Output lines that lack either marker leave the progress unchanged.
                    if (indexOfTime != -1 && indexOfBitrate != -1) {
                        if (message != null) {
                            elapsedTime = message.substring(indexOfTime!! + 5, indexOfBitrate)
                        }
                        if (elapsedTime != "") {
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                            // UTC keeps the zone offset out of the result, so a time on the epoch
                            // day parses straight to elapsed milliseconds.
                            sdf.timeZone = TimeZone.getTimeZone("UTC")
                            try {
                                if (progressDialog != null) {
                                    // Appending "0" turns "00:00:12.34" into "00:00:12.340", which
                                    // fits the .SSS pattern and parses to 12340 ms.
                                    val date = sdf.parse("1970-01-01 ${elapsedTime}0")
                                    progressDialog!!.progress = date.time.toInt()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }

                override fun onFailure(s: String?) {

                    Log.d("LOG", "FAILED with output : " + s!!)
                    println("onFailure..")

                    if (progressDialog != null) progressDialog!!.cancel()
                }

                override fun onSuccess(s: String?) {
                    Log.d("LOG", "SUCCESS with output : " + s!!)
                    println("onSuccess..")
                    // Uses the File captured before the command started, so the scan covers
                    // exactly the file the command wrote.
                    this@AudioMixerScreen.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)))
                    findViewById<VideoView>(R.id.videoView).setVideoPath(outputPath)
                    findViewById<VideoView>(R.id.videoView).start()
                    // Seeking to 100 ms shows a frame right away instead of a blank view.
                    findViewById<VideoView>(R.id.videoView).seekTo(100)
                    val mediaController = MediaController(this@AudioMixerScreen)
                    mediaController.setAnchorView(findViewById<VideoView>(R.id.videoView))
                    findViewById<VideoView>(R.id.videoView).setMediaController(mediaController)
                    if (progressDialog != null) progressDialog!!.cancel()
                    // Tells the user where the saved file is.
                    alertDialogBox()
                }

                // Runs after both success and failure, so the dialog is cancelled whichever way
                // the command ends.
                override fun onFinish() {
                    println("onFinish..")
                    Log.d("LOG", "Finished command : ffmpeg $cmd")
                    if (progressDialog != null) progressDialog!!.cancel()
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
            if (progressDialog != null) progressDialog!!.cancel()
        }

    }


    /**
     * Loads the FFmpeg binary again and writes a copy of the given video with rotate=90 metadata
     * into tempFile2. On success it chains into audioMixAdd.
     */
    fun videoRotateAndSave(withoutRotateVideoPath: String) {
        ffmpeg = FFmpeg.getInstance(this@AudioMixerScreen)
        try {
            ffmpeg!!.loadBinary(object : LoadBinaryResponseHandler() {
                override fun onStart() {}
                override fun onFailure() {}
                override fun onSuccess() {}
                override fun onFinish() {}
            })
        } catch (e: FFmpegNotSupportedException) {
            e.printStackTrace()
        }

        val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)
        // Uses a fixed name under external storage. Any earlier copy is deleted next so the new
        // output replaces it.
        tempFile2 = Environment.getExternalStorageDirectory().toString() + "/" + "tempFile2" + ".mp4"

        val tempFileOutput = File(tempFile2)
        if (tempFileOutput.exists())
            tempFileOutput.delete()

        // Copy the streams and only set the rotation metadata of the video stream
        val cmd = arrayOf("-i", withoutRotateVideoPath, "-c", "copy", "-metadata:s:v:0", "rotate=90", tempFile2)

        try {
            ffmpeg!!.execute(cmd, object : ExecuteBinaryResponseHandler() {
                override fun onStart() {
                    println("FFMPEG onStart")
                }

                override fun onProgress(s: String?) {
                    println("FFMPEG onProgress $s")
                }

                override fun onFailure(s: String?) {
                    println("FFMPEG onFailure $s")
                }

                override fun onSuccess(s: String?) {
                    println("FFMPEG onSuccess $s")

                    // Audio mixing is started only after the rotation succeeds, on the rotated
                    // file. A failed rotation starts nothing further.
                    path = tempFile2
                    audioMixAdd()
                }

                override fun onFinish() {
                }


            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
        }

    }


    /**
     * Mixes without FFmpeg. It parses the video at path, keeps every non-sound track, adds the MP3
     * at audioPath as a track with one edit entry, and writes the movie to outputPath. Either read
     * failure prints the error and returns before writing anything.
     */
    fun mp4ParserAudio() {
        var movie: Movie? = null

        try {
            movie = MovieCreator.build(path)
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }

        var tracks = ArrayList<Track>()
        for (track in movie!!.getTracks()) {
            // "soun" is the MP4 handler type for audio tracks, so skipping these tracks drops the
            // original sound and keeps video and other tracks.
            if (!("soun" == track.handler)) {
                tracks.add(track)
            }
        }

        var audioTrack: Track? = null

        try {
            audioTrack = MP3TrackImpl(FileDataSourceImpl(audioPath))
            audioTrack.getEdits().add(Edit(5000, 1000, 1.0, 5.0))
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        tracks.add(audioTrack!!)
        movie.setTracks(tracks)
        // Builds the whole MP4 container from the new track list in memory before anything is
        // written.
        var out = DefaultMp4Builder().build(movie)
        try {
            // use closes the stream whether or not writeContainer throws.
            FileOutputStream(outputPath).use { out.writeContainer(it.getChannel()) }
            System.out.println("DONE:::1");
            findViewById<VideoView>(R.id.videoView).setVideoPath(outputPath)
            findViewById<VideoView>(R.id.videoView).start()
            findViewById<VideoView>(R.id.videoView).seekTo(100)
            val mediaController = MediaController(this)
            mediaController.setAnchorView(findViewById<VideoView>(R.id.videoView))
            findViewById<VideoView>(R.id.videoView).setMediaController(mediaController)
            // Closes the progress dialog that onCreate opened, but only after the file has been
            // written.
            if (progressDialog != null) progressDialog!!.cancel()
            System.out.println("DONE:::2");

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Confirms the save with the output location and an OK button that only dismisses the dialog.
     */
    fun alertDialogBox() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Video Saved Successfully.")
        builder.setMessage("Location: " + outputPath)
        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, arg1: Int) {
                dialog.cancel()
            }
        })

        val alertDialog = builder.create()
        alertDialog.show()
    }
}
