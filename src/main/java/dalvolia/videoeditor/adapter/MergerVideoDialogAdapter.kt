/*
 * Fills the merge picker list with MergeVideoDialogModel entries as item_video_row rows, each with
 * a Glide thumbnail and the file's last path segment. No click listener is set here, and the
 * models' date and selection fields are not read.
 */
package dalvolia.videoeditor.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import dalvolia.videoeditor.R
import dalvolia.videoeditor.model.MergeVideoDialogModel

import java.io.File

/**
 * One row per clip offered for the merge; MergeVideoScreen handles the click.
 */
class MergerVideoDialogAdapter(private val activity: Activity, private val list: ArrayList<MergeVideoDialogModel>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_video_row, parent, false)
        val videoUrl = list[position].videoUrl
        Glide.with(activity).load(videoUrl).placeholder(R.drawable.ic_video).into(view.findViewById<ImageView>(R.id.thumbnail))
        // File.name keeps only the last segment, so "videos/clip.mp4" shows as "clip.mp4".
        view.findViewById<TextView>(R.id.videoName).text = File(videoUrl).name
        return view
    }
}
