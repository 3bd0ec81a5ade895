/*
 * Shows the device's videos in a grid and starts the camera and the editor from it. Each resume
 * clears both lists, shows a progress dialog and, two seconds later on the main-thread Handler,
 * queries MediaStore for video paths. It fills homeScreenArrayList and copies it newest-first into
 * homeScreenArrayListSort, which backs HomeAdapter. The select button stays hidden after a reload
 * until selectButtonHideShow records a path, and its click then passes that path to
 * EditVideoScreen under the "path" extra. The camera button confirms a one-minute limit before
 * starting ACTION_VIDEO_CAPTURE, and onActivityResult only keeps the returned URI and shows a
 * toast.
 */
package dalvolia.videoeditor

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import dalvolia.videoeditor.adapter.HomeAdapter
import dalvolia.videoeditor.model.HomeScreenModel
import dalvolia.videoeditor.utils.Utilities

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class HomeScreen : AppCompatActivity() {

    /**
     * Request code given to startActivityForResult for the camera and matched again in
     * onActivityResult.
     */
    val REQUEST_VIDEO_CAPTURED = 1
    var progressDialog: ProgressDialog? = null
    var homeScreenArrayList = ArrayList<HomeScreenModel>()
    /**
     * Holds the same entries as homeScreenArrayList but ordered newest first; this is the list the
     * grid adapter shows.
     */
    var homeScreenArrayListSort = ArrayList<HomeScreenModel>()
    var cursor: Cursor? = null
    var homeScreenModel: HomeScreenModel? = null
    var homeScreenModel2: HomeScreenModel? = null
    var homeAdapter: HomeAdapter? = null
    var pathSelected : String? = null
    var uriVideo : Uri? = null
    /**
     * Created on the main thread, so the delayed load posted in onResume runs on the UI thread and
     * can touch views directly.
     */
    val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_screen)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Allow file:// URIs to be handed to other apps
            try {
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<LinearLayout>(R.id.linear1).setOnClickListener {
            val i = Intent(this, AboutUsScreen::class.java)
            startActivity(i)
        }

        findViewById<LinearLayout>(R.id.linear2).setOnClickListener {
            val i2 = Intent(this, MyVideosHistoryScreen::class.java)
            startActivity(i2)
        }

        findViewById<TextView>(R.id.cogLink).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.example-company.example/")
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.cameraButton).setOnClickListener {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Recording Limit")
            alertDialog.setMessage("You can record video clip for maximum 1 minute.")
            alertDialog.setPositiveButton("OK", object : DialogInterface.OnClickListener{
                override fun onClick(p0: DialogInterface, p1: Int) {
                    val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)
                    var intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    // Seconds, matching the one-minute limit announced in the dialog.
                    val durationValue = 60
                    // The timestamp gives each recording a name unique to the second, and the file
                    // sits directly in the root of external storage.
                    val fileName = Environment.getExternalStorageDirectory().path +"/Camera_video_yshis"+ timeStamp + ".mp4"
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationValue)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(fileName)))
                    // For MediaStore, 1 requests high quality and 0 low quality.
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                    startActivityForResult(intent, REQUEST_VIDEO_CAPTURED)
                    p0.cancel()
                }
            })
            alertDialog.setNegativeButton("Cancel", object : DialogInterface.OnClickListener{
                override fun onClick(p0: DialogInterface, p1: Int) {
                    p0.cancel()
                }
            })
            val dialog: AlertDialog = alertDialog.create()
            dialog.show()
        }
        findViewById<TextView>(R.id.selectVideo).setOnClickListener {
            val i = Intent(this, EditVideoScreen::class.java)
            // pathSelected is null if no video has been chosen since this activity was created.
            i.putExtra("path",pathSelected)
            startActivity(i)
        }
    }

    override fun onResume() {
        super.onResume()
        // getVideoList only appends, so both lists are emptied first or every resume would
        // duplicate the entries.
        homeScreenArrayList.clear()
        homeScreenArrayListSort.clear()
        println("SizeOfArrayList::" + homeScreenArrayList.size)
        // A load still pending from an earlier resume is dropped, with its dialog.
        handler.removeCallbacksAndMessages(null)
        progressDialog?.cancel()
        progressDialog = Utilities.createProgressDialog(this)
        // Milliseconds, so the list is read two seconds after the dialog appears.
        val delay : Long = 2000
        handler.postDelayed(Runnable {
            progressDialog?.cancel()
            getVideoList()
            // The unsorted list decides between the empty message and the grid.
            if (homeScreenArrayList.size == 0) {
                findViewById<TextView>(R.id.noRecordsFound).visibility = View.VISIBLE
                findViewById<GridView>(R.id.gridView).visibility = View.GONE
            } else {

                findViewById<TextView>(R.id.noRecordsFound).visibility = View.GONE
                findViewById<GridView>(R.id.gridView).visibility = View.VISIBLE
                // A new adapter is built on every resume over the freshly filled sorted list.
                homeAdapter = HomeAdapter(this, homeScreenArrayListSort)

                findViewById<GridView>(R.id.gridView)?.adapter = homeAdapter
            }
        }, delay)

    }

    private fun getVideoList() {
        // The select button and its divider are hidden on each reload and reappear only through
        // selectButtonHideShow.
        findViewById<TextView>(R.id.selectVideo).visibility = View.INVISIBLE
        findViewById<View>(R.id.lineView).visibility = View.INVISIBLE
        try {
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf<String>(MediaStore.Video.VideoColumns.DATA)
            // Only the DATA column, the file path, is requested, with no filter and no sort order.
            cursor = contentResolver.query(uri, projection, null, null,null)
            if (cursor != null) {
                while (cursor!!.moveToNext()) {
                    homeScreenModel = HomeScreenModel()
                    val path = cursor!!.getString(0)
                    val file=File(path)
                    // File.lastModified returns 0 for a missing or unreadable file, so such
                    // entries get the epoch date and land at the end after the newest-first
                    // reversal.
                    val lastModified = file.lastModified()

                    val date = Date(lastModified)
                    println("videoDateGet::"+date.toString())
                    homeScreenModel?.date = date
                    homeScreenModel?.videoUrl = cursor!!.getString(0)
                    homeScreenModel?.videoSelectedPosition = "false"
                    homeScreenArrayList.add(homeScreenModel!!)
                    val checkVideo = cursor!!.getString(0)
                    // Paths containing "nshis" are flagged "hide" and all others "show"; the model
                    // is already in the list, so the flag set here is the one the adapter sees.
                    if (checkVideo.contains("nshis")) {
                        homeScreenModel?.hideOrShowCheckBox = "hide"
                    } else {
                        homeScreenModel?.hideOrShowCheckBox = "show"
                    }

                }
                // Newest videos first
                val sortedList = homeScreenArrayList.sortedWith(compareBy({it.date}))
                for(items in sortedList){
                    homeScreenArrayListSort.add(items)
                    println("date::"+items.date+"videoUrl::"+items.videoUrl)
                }
                // Example: modification times of 0, 5 and 3 ms sort to 0, 3, 5 and reverse to 5,
                // 3, 0.
                homeScreenArrayListSort.reverse()
            }
        } catch (e: Exception) {
        } finally {
            // The cursor is a field, so it is closed here whether the loop finished or threw; any
            // exception is swallowed and can leave the lists partly filled.
            cursor?.close()
        }
        Log.e("all path", homeScreenArrayListSort.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result codes other than OK and CANCELED are ignored, and a cancel shows its toast for
        // any request code.
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                REQUEST_VIDEO_CAPTURED -> {
                    // A missing data Intent leaves uriVideo null even though the recording
                    // succeeded.
                    uriVideo = if (data != null) data.data else null
                    Toast.makeText(this, "Video recorded successfully", Toast.LENGTH_LONG).show()
                }
            }
            RESULT_CANCELED -> {
                uriVideo = null
                Toast.makeText(this,"Cancelled!",Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Takes the chosen video's path, shows the select button and divider that getVideoList hid,
     * shakes the button and stores the path that the button's click forwards.
     */
    fun selectButtonHideShow(path : String){
        findViewById<TextView>(R.id.selectVideo).visibility = View.VISIBLE
        findViewById<View>(R.id.lineView).visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_shake)
        findViewById<TextView>(R.id.selectVideo).startAnimation(animation)
        pathSelected = path
    }
}
