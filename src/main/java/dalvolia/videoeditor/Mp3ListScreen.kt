/*
 * Lists MP3 files from external storage for the video passed in under the "path" extra. Each
 * resume clears mp3ArrayList, refills it through getAudioList and hands it, together with that
 * path, to a new Mp3ListAdapter.
 */
package dalvolia.videoeditor

import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout
import android.widget.ListView

import dalvolia.videoeditor.adapter.Mp3ListAdapter
import dalvolia.videoeditor.model.Mp3ListModel

class Mp3ListScreen : AppCompatActivity() {
    var path: String? = null
    var mp3ArrayList = ArrayList<Mp3ListModel>()
    var mp3ListModel : Mp3ListModel?= null
    var mp3ListAdapter: Mp3ListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mp3_list_screen)
        path = intent.getStringExtra("path")

        findViewById<LinearLayout>(R.id.backButton).setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared first because getAudioList appends.
        mp3ArrayList.clear()
        getAudioList()
        // String concatenation turns a missing extra into the text "null" instead of a null
        // reference.
        mp3ListAdapter = Mp3ListAdapter(""+path,this, mp3ArrayList)
        findViewById<ListView>(R.id.listView)?.adapter = mp3ListAdapter
    }

    private fun getAudioList() {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Audio.Media.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val path = cursor.getString(0)

                // The test is a case-sensitive substring match, so a path ending in ".MP3" is
                // skipped while any path containing ".mp3" anywhere is kept.
                if (path.contains(".mp3")) {
                    mp3ListModel = Mp3ListModel()
                    mp3ListModel?.urlMp3 = cursor.getString(0)
                    mp3ArrayList.add(mp3ListModel!!)
                }
            }
            // No sort order was requested in the query, so this only reverses the provider's
            // default order.
            mp3ArrayList.reverse()
            cursor.close()
        }
    }
}
