/*
 * Lets the user join several videos into one MP4, starting from the video passed in under the
 * "path" extra. getVideoList reads every video path from MediaStore once in onCreate and keeps the
 * selectable ones, newest first, in mergeDialogListSort. The add dialog and onActivityResult
 * append picks to mergerArrayList, which the grid's adapter displays. selectVideo puts the current
 * video at the front and hands the list to appendVideo. appendVideo joins the audio and video
 * tracks on a worker thread, writes the result to external storage, asks the media scanner to
 * index it and opens SingleMergeVideoScreen.
 */
package dalvolia.videoeditor

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import dalvolia.videoeditor.adapter.MergerVideoAdapter
import dalvolia.videoeditor.adapter.MergerVideoDialogAdapter
import dalvolia.videoeditor.model.MergeScreenModel
import dalvolia.videoeditor.model.MergeVideoDialogModel
import dalvolia.videoeditor.utils.Utilities

import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.AppendTrack

import kotlinx.android.synthetic.main.activity_merge_video_screen.*

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedList

class MergeVideoScreen : AppCompatActivity() {

    var path: String? = null

    var cursor: Cursor? = null

    /**
     * mergeDialogList keeps every MediaStore row, mergeDialogListSort only the rows marked "show",
     * and mergerArrayList the clips in the order they will be joined.
     */
    var mergeDialogList = ArrayList<MergeVideoDialogModel>()
    var mergeDialogListSort = ArrayList<MergeVideoDialogModel>()
    var mergerArrayList = ArrayList<MergeScreenModel>()

    var mergeScreenModel: MergeScreenModel? = null
    var mergeVideoAdapter: MergerVideoAdapter? = null

    var mergeDialogAdapter: MergerVideoDialogAdapter? = null
    var mergeVideoDialogModel: MergeVideoDialogModel? = null

    private val CHOOSE_VIDEO_FROM_GALLERY = 1234

    var selectedImagePath: String? = null
    var selectedUri: Uri? = null
    var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_video_screen)

        path = intent.getStringExtra("path")

        videoView.setVideoPath(path)
        // Moves the preview 100 ms into the clip without starting playback.
        videoView.seekTo(100)

        getVideoList()

        addVideo.setOnClickListener {
            // With four clips already queued, no more are added; selectVideo then puts the current
            // video in front, so at most five files reach appendVideo.
            if (mergerArrayList.size > 3) {
                Toast.makeText(this@MergeVideoScreen, "You cannot merge more then 5 videos.", Toast.LENGTH_LONG)
                        .show()
            } else {
                // mergeDialogListSort is filled only by getVideoList in onCreate, so it stays
                // empty when the query found nothing or threw.
                if (mergeDialogListSort.size == 0 || mergeDialogListSort == null) {
                    Toast.makeText(this@MergeVideoScreen, "No video found", Toast.LENGTH_LONG)
                            .show()
                } else {
                    val dialog = Dialog(this)
                    dialog.setContentView(R.layout.dialog_merge_video_list)

                    val listView = dialog.findViewById<ListView>(R.id.list)
                    // position indexes mergeDialogListSort, the same list the dialog adapter
                    // shows, so the tapped row is the clip that gets queued.
                    listView.setOnItemClickListener { _: AdapterView<*>, _: View?, position, _: Long ->
                        mergeScreenModel = MergeScreenModel()
                        mergeScreenModel?.videoUrl = mergeDialogListSort[position].videoUrl
                        mergerArrayList.add(mergeScreenModel!!)
                        mergeVideoAdapter?.notifyDataSetChanged()
                        // Shows the merge button once a clip has been queued.
                        selectButtonAnimation()
                        dialog.cancel()
                    }


                    mergeDialogAdapter = MergerVideoDialogAdapter(this@MergeVideoScreen, mergeDialogListSort)
                    listView?.adapter = mergeDialogAdapter
                    dialog.show()

                }
            }
        }
        playButton.setOnClickListener {
            // Hands the original file to whichever app handles ACTION_VIEW for video.
            val file = File(path)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.fromFile(file), "video/*")
            startActivity(intent)
        }
        selectVideo.setOnClickListener {
            // The current video goes first in the merge order
            mergeScreenModel = MergeScreenModel()
            mergeScreenModel?.videoUrl = path!!

            mergerArrayList.add(0, mergeScreenModel!!)

            println("ListSize::" + mergerArrayList.size)
            // appendVideo starts a thread and returns at once; the rest happens off the UI thread.
            appendVideo(mergerArrayList)

        }
        backButton.setOnClickListener {
            finish()
        }

        mergeVideoAdapter = MergerVideoAdapter(this@MergeVideoScreen, mergerArrayList)
        gridView?.adapter = mergeVideoAdapter
    }

    /**
     * requestCode and resultCode are not checked; a null data intent or a failed query ends in the
     * catch, and nothing is queued.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            selectedUri = data!!.data
            val filePathColumn = arrayOf(MediaStore.Video.Media.DATA)

            // Turns the returned content URI into a file path through the DATA column, reading
            // only the first row.
            val cursor = contentResolver.query(selectedUri, filePathColumn, null, null, null)
            cursor!!.moveToFirst()

            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
            selectedImagePath = cursor.getString(columnIndex)
            cursor.close()

            val fileName = File(selectedImagePath).name

            println("filePath::"+selectedImagePath+"::fileName::"+fileName)
            mergeScreenModel = MergeScreenModel()
            mergeScreenModel?.videoUrl = selectedImagePath!!
            mergerArrayList.add(mergeScreenModel!!)

            mergeVideoAdapter?.notifyDataSetChanged()
            selectButtonAnimation()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Joins the clips in list order; any failure is reported with a toast instead of being thrown
     * to the caller.
     */
    @Throws(IOException::class)
    fun appendVideo(videoList: ArrayList<MergeScreenModel>) {

        var path = ""

        progressDialog = Utilities.createProgressDialog(this@MergeVideoScreen)

        // The clips are parsed and written on a worker thread, so the dialog shows meanwhile.
        Thread {
            try {

                // Each file is parsed whole, so one unreadable clip throws and stops the whole
                // merge.
                val movies = Array(videoList.size) { i ->
                    MovieCreator.build(videoList[i].videoUrl)
                }
                val videoTracks = LinkedList<Track>()
                val audioTracks = LinkedList<Track>()

                // Tracks are sorted by handler type, and any that are neither sound nor video are
                // dropped.
                for (m in movies) {
                    for (t in m.tracks) {
                        if (t.handler == "soun") {
                            audioTracks.add(t)
                        }
                        if (t.handler == "vide") {
                            videoTracks.add(t)
                        }
                    }
                }

                val result = Movie()
                // AppendTrack plays its tracks one after another in list order; clips A then B
                // give A's audio followed by B's, and the same for video.
                if (audioTracks.size > 0)
                    result.addTrack(AppendTrack(*audioTracks.toTypedArray()))
                if (videoTracks.size > 0)
                    result.addTrack(AppendTrack(*videoTracks.toTypedArray()))

                /*------------Register Movie File-------------------*/

                    val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().time)
                    val extStorageDirectory = Environment.getExternalStorageDirectory()
                    // The "yshis" marker in the name makes getVideoList hide this output from
                    // later merge dialogs.
                    path = extStorageDirectory.absolutePath + "/Merge_Video_yshis" + timeStamp + ".mp4"
                    val out = DefaultMp4Builder().build(result)
                    val fc = RandomAccessFile(path, "rw").channel

                    // use closes the channel after writing, even when writeContainer throws.
                    fc.use { out.writeContainer(fc) }


                    val uri: Uri = Uri.fromFile(File(path))
                    // The scan broadcast gets the new file indexed in MediaStore, so other apps
                    // can find it.
                    val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
                    sendBroadcast(scanFileIntent)
                    // Only a written merge opens the next screen.
                    runOnUiThread {
                        val intent = Intent(this@MergeVideoScreen, SingleMergeVideoScreen::class.java)
                        intent.putExtra("path", path)
                        startActivity(intent)
                        finish()
                    }

            } catch (e: Exception) {

                progressDialog?.cancel()
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@MergeVideoScreen, "The videos could not be merged.", Toast.LENGTH_LONG).show()
                }

            } finally {
                // Runs after success and after failure alike.
                progressDialog?.cancel()
            }
        }.start()

    }

    /**
     * Makes the merge button visible and shakes it to draw attention after each clip is added.
     */
    fun selectButtonAnimation() {
        selectVideo.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_shake)
        selectVideo.startAnimation(animation)
    }

    /**
     * Fills mergeDialogList from MediaStore and builds mergeDialogListSort from the rows marked
     * "show", newest first; exceptions are swallowed, which leaves the lists partly filled.
     */
    private fun getVideoList() {

        try {

            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.MediaColumns.DATA)

            cursor = contentResolver.query(uri, projection, null, null, null)

            if (cursor != null) {

                while (cursor!!.moveToNext()) {

                    mergeVideoDialogModel = MergeVideoDialogModel()

                    val videoDateGet = cursor!!.getString(0)
                    // File.lastModified returns 0 for a path that does not exist, so such entries
                    // get the earliest date and end up last after the reverse.
                    val lastModDate = File(videoDateGet).lastModified()
                    val date = Date(lastModDate)
                    println("videoDateGet::${date}")
                    mergeVideoDialogModel?.date = date


                    val videoPathGet = cursor!!.getString(0)

                    mergeVideoDialogModel?.videoUrl = videoPathGet
                    mergeVideoDialogModel?.videoSelectedPosition = "false"
                    // The object is added before its visibility flag is set; because the list
                    // holds the same reference, the later assignment still applies.
                    mergeDialogList.add(mergeVideoDialogModel!!)
                    val videoPath = cursor!!.getString(0)

                    // Videos whose path carries one of these markers are not offered for merging
                    if (videoPath.contains("nshis") || videoPath.contains("yshis")) {
                        mergeVideoDialogModel?.hideOrShowCheckBox = "hide"
                    } else {
                        mergeVideoDialogModel?.hideOrShowCheckBox = "show"
                    }

                }

                // Sorts by date in ascending order, and the loop keeps only visible items; times
                // 10, 30, 20 sort to 10, 20, 30 and after the reverse read 30, 20, 10.
                val mySortedList = mergeDialogList.sortedWith(compareBy { it.date })

                for (item in mySortedList) {
                    if (item.hideOrShowCheckBox == "show") {
                        mergeDialogListSort.add(item)
                    }
                    println("date::${item.date}videoUrl::${item.videoUrl}")

                }

                mergeDialogListSort.reverse()
            }

        } catch (e: Exception) {
        } finally {
            // Closes the shared cursor field on both the normal path and the failure path.
            cursor?.close()
        }
    }

}
