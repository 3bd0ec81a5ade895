/*
 * Lists MergeScreenModel clips in the merge grid with the same item_video_grid cell as the home
 * grid, but shows only the Glide thumbnail; the checkbox and the clicks that the home grid sets up
 * are left untouched here.
 */
package dalvolia.videoeditor.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide

import dalvolia.videoeditor.R
import dalvolia.videoeditor.model.MergeScreenModel

/**
 * One grid cell per clip chosen for the merge.
 */
class MergerVideoAdapter(private val activity: Activity, private val list: ArrayList<MergeScreenModel>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_video_grid, parent, false)
        // Glide shows ic_video until the frame from the file path is loaded.
        Glide.with(activity).load(list[position].videoUrl).placeholder(R.drawable.ic_video).into(view.findViewById<ImageView>(R.id.thumbnail))
        return view
    }
}
