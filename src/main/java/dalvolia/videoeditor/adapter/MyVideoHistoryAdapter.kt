/*
 * Backs the My Videos list with MyVideosHistoryScreenModel rows in the order the list holds them,
 * each an item_video_row with a Glide thumbnail and the file name. A row click opens
 * VideoPlayNonEditableScreen on that file while this activity stays below it.
 */
package dalvolia.videoeditor.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import dalvolia.videoeditor.R
import dalvolia.videoeditor.VideoPlayNonEditableScreen
import dalvolia.videoeditor.model.MyVideosHistoryScreenModel

import java.io.File

/**
 * One row per saved video; tapping a row plays it.
 */
class MyVideoHistoryAdapter(private val activity: Activity, private val list: ArrayList<MyVideosHistoryScreenModel>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_video_row, parent, false)
        val videoUrl = list[position].videoUrl
        Glide.with(activity).load(videoUrl).placeholder(R.drawable.ic_video).into(view.findViewById<ImageView>(R.id.thumbnail))
        view.findViewById<TextView>(R.id.videoName).text = File(videoUrl).name
        // The whole row is clickable, and the listener is replaced on reuse, so it always plays
        // the file at this position; the tests tap position 1 to play the older entry.
        view.setOnClickListener {
            val intent = Intent(activity, VideoPlayNonEditableScreen::class.java)
            intent.putExtra("path", videoUrl)
            activity.startActivity(intent)
        }
        return view
    }
}
