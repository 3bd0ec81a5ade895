/*
 * Previews the video named by the "path" extra in a KfilterView and lets the user apply one of six
 * filters, each held as a single-entry list. Each filter tap sets the filter and the heading text,
 * and reveals the save button. Saving asks for confirmation and shows a progress dialog that
 * cannot be cancelled. It builds a timestamped output name and hands the dialog, the output path
 * and a ready intent for SingleFilterFinalViewScreen to the view's processor. videoRotateAndSave
 * is a separate FFmpeg route that writes a rotated copy, then opens the same next screen through
 * intentNextScreen. videoHeadingStr is shared by the filter taps, the save dialog and that route.
 */
package dalvolia.videoeditor

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.isaacudy.kfilter.BaseKfilter
import com.isaacudy.kfilter.KfilterView
import com.isaacudy.kfilter.filters.GrayscaleFilter
import com.isaacudy.kfilter.filters.PosterizeFilter
import com.isaacudy.kfilter.filters.SepiaFilter
import com.isaacudy.kfilter.filters.WarmFilter
import com.isaacudy.kfilter.filters.WobbleFilter

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class VideoFiltersScreen : AppCompatActivity() {
    /**
     * Stays null until videoRotateAndSave assigns the FFmpeg instance, and the `!!` uses come only
     * after that assignment.
     */
    private var ffmpeg: FFmpeg? = null

    /**
     * Each field is a one-element list, so after setFilters the call animateToSelection(0) always
     * selects that one filter.
     */
    val grayFilter: List<GrayscaleFilter>
    val sepiaFilter: List<SepiaFilter>
    val baseFilter: List<BaseKfilter>
    val posterFilter: List<PosterizeFilter>
    val warmFilter: List<WarmFilter>
    val wobbleFilter: List<WobbleFilter>

    /**
     * Filled in onCreate from the "path" extra; the `!!` there throws if the launching intent did
     * not carry it.
     */
    var path : String? = null
    var outputFilename : String? = null

    /**
     * Null until a filter button is tapped, so the save dialog then has no title, and the `!!` in
     * the rotate success callback would throw.
     */
    var videoHeadingStr :  String? = null
    var videoRotatedFinalPath :String? = null

    /**
     * Created when the save dialog's OK is pressed; the rotate route's onFinish dismisses it.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Built once per activity instance, so repeated taps on a filter button pass the same filter
     * objects again.
     */
    init {
        sepiaFilter = listOf(SepiaFilter())
        grayFilter = listOf(GrayscaleFilter())
        baseFilter = listOf(BaseKfilter())
        posterFilter = listOf(PosterizeFilter())
        warmFilter = listOf(WarmFilter())
        wobbleFilter = listOf(WobbleFilter())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_filters_screen)


        this.path=intent.getStringExtra("path")

        val kfilterView =  findViewById<KfilterView>(R.id.kfilterView)

            // Fails with NullPointerException when no "path" extra was supplied.
            kfilterView.contentPath = path!!

var backButton = findViewById<LinearLayout>(R.id.backButton)
        backButton.setOnClickListener(  object : View.OnClickListener{
            override fun onClick(v: View?) {

                finish()
            }
        })


        // The save button is only reached once saveVideoVisible has shown it, which happens after
        // a filter is chosen.
        findViewById<TextView>(R.id.saveVideo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val alertDialogBuilder = android.support.v7.app.AlertDialog.Builder(this@VideoFiltersScreen)
                alertDialogBuilder.setTitle(videoHeadingStr)
                alertDialogBuilder.setMessage("Do you want to save this video?")
                alertDialogBuilder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {

                        progressDialog = ProgressDialog(this@VideoFiltersScreen)
                        progressDialog!!.setTitle("Please Wait...")
                        progressDialog!!.setMessage("It will take some time, it depends upon video size and duration.")
                        // Back press cannot close it, so it stays up until code dismisses it.
                        progressDialog!!.setCancelable(false)
                        progressDialog!!.show()

                        val fileDirectory =
                            File("storage/emulated/0/KfilterSample")

                        if (!fileDirectory.exists()) {
                            // mkdirs also creates any missing parent folders; the return value is
                            // ignored.
                            fileDirectory.mkdirs()
                        }

                        // Base name without extension is passed to the processor, the .mp4 name to the next screen
                        val outputBase="storage/emulated/0/KfilterSample/sample_yshis"+System.currentTimeMillis()
                        // For a currentTimeMillis of 1000, outputBase ends in "sample_yshis1000"
                        // and outputFile in "sample_yshis1000.mp4".
                        val outputFile=outputBase+".mp4"

                        // The intent is not started here; it goes to the processor together with
                        // the .mp4 path it carries.
                        val intent = Intent(this@VideoFiltersScreen, SingleFilterFinalViewScreen::class.java)
                        intent.putExtra("path", outputFile)
                        intent.putExtra("videoHeadingStr", videoHeadingStr)

                        val kfilterView =  findViewById<KfilterView>(R.id.kfilterView)

                        val processor= kfilterView.getProcessor(
                            progressDialog!!,
                            outputFile,
                            intent,
                            this@VideoFiltersScreen
                        )
                        // The safe call skips saving when getProcessor returns null.
                        processor?.save(outputBase)


                    }
                })

                alertDialogBuilder.setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        // cancel only closes the confirmation; no dialog or file has been created
                        // yet on this branch.
                        dialogInterface.cancel()
                    }
                })

                val alertDialog = alertDialogBuilder.create()

                alertDialog.show()
            }

        })


        findViewById<ImageView>(R.id.normal).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Every filter button runs the same steps: show the save button, set the heading,
                // replace the filter list, then select index 0.
                saveVideoVisible()
                videoHeadingStr = "NORMAL FILTER VIDEO"

                findViewById<KfilterView>(R.id.kfilterView).setFilters(baseFilter)
                findViewById<KfilterView>(R.id.kfilterView).animateToSelection(0)

            }
        })
        findViewById<ImageView>(R.id.chrome).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveVideoVisible()
                videoHeadingStr = "SEPIA FILTER VIDEO"
                findViewById<KfilterView>(R.id.kfilterView).setFilters(sepiaFilter)
                findViewById<KfilterView>(R.id.kfilterView).animateToSelection(0)
            }
        })
        findViewById<ImageView>(R.id.blur).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveVideoVisible()
                videoHeadingStr = "BLUR FILTER VIDEO"
                // The heading label and the filter class are paired here exactly as written, and
                // the same holds for each button.
                findViewById<KfilterView>(R.id.kfilterView).setFilters(wobbleFilter)
                findViewById<KfilterView>(R.id.kfilterView).animateToSelection(0)
            }
        })
        findViewById<ImageView>(R.id.sharpner).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveVideoVisible()
                videoHeadingStr = "WARM FILTER VIDEO"
                findViewById<KfilterView>(R.id.kfilterView).setFilters(warmFilter)
                findViewById<KfilterView>(R.id.kfilterView).animateToSelection(0)
            }
        })
        findViewById<ImageView>(R.id.negative).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveVideoVisible()
                videoHeadingStr = "NEGATIVE FILTER VIDEO"
                findViewById<KfilterView>(R.id.kfilterView).setFilters(posterFilter)
                findViewById<KfilterView>(R.id.kfilterView).animateToSelection(0)
            }
        })
        findViewById<ImageView>(R.id.blackAndWhite).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveVideoVisible()
                videoHeadingStr = "B&W FILTER VIDEO"
                findViewById<KfilterView>(R.id.kfilterView).setFilters(grayFilter)
                findViewById<KfilterView>(R.id.kfilterView).animateToSelection(0)
            }
        })
    }

    /*
    * Call function for video rotate with rotate command
    * */
    fun videoRotateAndSave(withoutRotateVideoPath: String,toastMessage : String) {

        // Both loadBinary handlers are empty, so the load outcome does not gate the execute call
        // below. An FFmpegNotSupportedException is only printed before the method goes on.
        ffmpeg=FFmpeg.getInstance(this@VideoFiltersScreen);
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


        // The pattern gives year, month, day, hour, minute and second joined by underscores. Two
        // calls within the same second therefore produce the same file name.
        val simpleDateFormat=SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        val date= Calendar.getInstance().getTime()
        val dateFormat=simpleDateFormat.format(date);

        val externalStorageDirectory: File = Environment.getExternalStorageDirectory()
        videoRotatedFinalPath="${externalStorageDirectory.absolutePath}"+"/filterOutput_editor#)"+dateFormat+".mp4"


        val f = File(videoRotatedFinalPath)

        // Clears any earlier file with the same second-resolution name so the new output can take
        // its place.
        if (f.exists()) f.delete()

        // "-c copy" copies the streams without re-encoding; only rotate=90 metadata is set on the
        // first video stream, and the output path comes last.
        val cmd = arrayOf("-i", withoutRotateVideoPath, "-c", "copy", "-metadata:s:v:0", "rotate=90", videoRotatedFinalPath)
        try {
            // If another FFmpeg command is still running, execute throws
            // FFmpegCommandAlreadyRunningException, which is caught and printed, so none of these
            // callbacks run.
            ffmpeg!!.execute(cmd, object : ExecuteBinaryResponseHandler() {
                override fun onStart() {
                    println("FFMPEG onStart")
                }

                override fun onProgress(message: String?) {
                    println("FFMPEG onProgress $message")
                }

                override fun onFailure(message: String?) {
                    println("FFMPEG onFailure $message")
                }

                override fun onSuccess(message: String?) {
                    println("FFMPEG onSuccess $message")
                    // The media scanner broadcast lets gallery apps see the new file before this
                    // screen moves on.
                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(f)))
                    intentNextScreen(videoRotatedFinalPath!!,videoHeadingStr!!)
                }

                // Called after both success and failure, so the dialog is dismissed and
                // toastMessage is shown in either case.
                override fun onFinish() {
                    progressDialog?.dismiss()
                    Toast.makeText(this@VideoFiltersScreen, toastMessage, Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
        }


    }

    /**
     * Uses the same "path" and "videoHeadingStr" extra keys as the save flow. Calling finish
     * removes this screen, so back from the next screen skips it.
     */
    fun intentNextScreen(  path : String, heading: String){

        val intent = Intent(this@VideoFiltersScreen, SingleFilterFinalViewScreen::class.java)
        intent.putExtra("path", path)
        intent.putExtra("videoHeadingStr", heading)
        startActivity(intent)

        finish()
    }

    /*
    *  Visible the text of the video Save button with ANim
    * */
    fun saveVideoVisible(){
        findViewById<TextView>(R.id.saveVideo).visibility = View.VISIBLE
        // Loaded and started again on each filter tap, so the shake replays every time.
        val startAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_shake)
        findViewById<TextView>(R.id.saveVideo).startAnimation(startAnimation)
    }



}
