/*
 * Lists the device's videos whose file paths contain one of three marker substrings, newest first,
 * or shows a no-records message when none match. onCreate calls getVideoList once. That call fills
 * myVideosHistoryScreenList from MediaStore and then builds the sorted copy
 * myVideosHistoryScreenListSort, which is the list the adapter displays. Both lists live only on
 * this activity instance and are filled before the views are set up.
 */
package dalvolia.videoeditor

import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import dalvolia.videoeditor.adapter.MyVideoHistoryAdapter
import dalvolia.videoeditor.model.MyVideosHistoryScreenModel

import java.io.File
import java.util.Date

class MyVideosHistoryScreen : AppCompatActivity() {
    var myVideosHistoryScreenModel: MyVideosHistoryScreenModel? = null
    var myVideosHistoryScreenList: ArrayList<MyVideosHistoryScreenModel> = ArrayList<MyVideosHistoryScreenModel>()
    /**
     * Holds the same entries ordered by newest modification time first; this is the list handed to
     * the adapter.
     */
    var myVideosHistoryScreenListSort: ArrayList<MyVideosHistoryScreenModel> = ArrayList<MyVideosHistoryScreenModel>()
    var cursor: Cursor? = null
    var myVideoHistoryAdapter:MyVideoHistoryAdapter ? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_videos_history_screen)


        getVideoList()

        if (myVideosHistoryScreenList.size==0){
            findViewById<TextView>(R.id.noRecordsFound).visibility=View.VISIBLE
            findViewById<ListView>(R.id.listView).visibility=View.GONE
        }else{
            findViewById<TextView>(R.id.noRecordsFound).visibility=View.GONE
            findViewById<ListView>(R.id.listView).visibility=View.VISIBLE
            //Set adapter to list view
            myVideoHistoryAdapter=MyVideoHistoryAdapter(this, myVideosHistoryScreenListSort)
            findViewById<ListView>(R.id.listView)?.adapter=myVideoHistoryAdapter
        }
        findViewById<LinearLayout>(R.id.backButton).setOnClickListener { finish() }
    }

    /**
     * Queries the file path of every external video and keeps rows whose path contains a marker
     * substring. It dates each kept row from its file's last-modified time, then fills the sorted
     * list. Files from RemoveAudioFromVIdeo carry "nshis" in their name, so they appear here once
     * the media scanner has indexed them.
     */
    private fun getVideoList() {
        try {

            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            var projection = arrayOf(MediaStore.Video.VideoColumns.DATA)
            cursor = contentResolver.query(uri, projection, null, null, null)
            if (cursor != null) {
                while (cursor!!.moveToNext()) {
                    myVideosHistoryScreenModel = MyVideosHistoryScreenModel()
                    if (cursor!!.getString(0).contains("nshis") || cursor!!.getString(0).contains("yshis")|| cursor!!.getString(0).contains("MP4_2018")) {
                        println("ALL PATH::" + cursor!!.getString(0))
                        val videoDateGet = cursor!!.getString(0)

                        // File.lastModified returns 0 when the file is missing, which yields the
                        // epoch date and puts that entry last after the reverse.
                        var lastModified = File(videoDateGet).lastModified()

                        val date = Date(lastModified)
                        println("videoDateGet::" + date.toString())

                        myVideosHistoryScreenModel?.date = date
                        if (myVideosHistoryScreenModel != null) {
                            myVideosHistoryScreenModel!!.videoUrl = cursor!!.getString(0)
                        }
                        myVideosHistoryScreenList.add(myVideosHistoryScreenModel!!)
                    }

                }

                // compareBy sorts ascending by date, so times 5, 9, 7 become 5, 7, 9. The reverse
                // below turns that into 9, 7, 5, newest first.
                var newList = myVideosHistoryScreenList.sortedWith(compareBy({ it.date }))
                newList.forEach {
                    myVideosHistoryScreenListSort.add(it)
                    println("date::" + it.date + "videoUrl::" + it.videoUrl)
                }
                myVideosHistoryScreenListSort.reverse()
            }

        } catch (e: Exception) {
            cursor?.close()
        } finally {
            if (cursor != null) {
                cursor!!.close()
            }
        }
        Log.e("all path", myVideosHistoryScreenListSort.toString())

    }
}
