/*
 * Lists Mp3ListModel files as item_video_row rows showing just the file name. The video path given
 * to the constructor is carried unchanged into every row's click, which starts AudioMixerScreen
 * with both extras without finishing this activity, so Back returns to the list.
 */
package dalvolia.videoeditor.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import dalvolia.videoeditor.AudioMixerScreen
import dalvolia.videoeditor.R
import dalvolia.videoeditor.model.Mp3ListModel

import java.io.File

/**
 * One row per MP3. Choosing one opens the audio mixer with the video "path" and the MP3 as
 * "audioPath".
 */
class Mp3ListAdapter(private val path: String, private val activity: Activity, private val list: ArrayList<Mp3ListModel>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_video_row, parent, false)
        val urlMp3 = list[position].urlMp3
        view.findViewById<TextView>(R.id.videoName).text = File(urlMp3).name
        // The listener is set again on each getView, so a recycled row opens the MP3 at its
        // current position.
        view.setOnClickListener {
            val intent = Intent(activity, AudioMixerScreen::class.java)
            intent.putExtra("path", path)
            intent.putExtra("audioPath", urlMp3)
            activity.startActivity(intent)
        }
        return view
    }
}
