/*
 * Backs the home GridView with HomeScreenModel rows, one recycled item_video_grid cell per entry,
 * its thumbnail loaded by Glide from the file path. Selection lives in the models'
 * videoSelectedPosition strings, not in the views, so getView rebuilds each box's state from the
 * model, and a click rewrites every model before redrawing.
 */
package dalvolia.videoeditor.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView

import com.bumptech.glide.Glide

import dalvolia.videoeditor.HomeScreen
import dalvolia.videoeditor.R
import dalvolia.videoeditor.VideoPlayScreen
import dalvolia.videoeditor.model.HomeScreenModel

/**
 * One grid cell per video. Tapping the picture plays the video; the CheckBox, shown only where
 * hideOrShowCheckBox is "show", chooses it for editing.
 */
class HomeAdapter(private val homeScreen: HomeScreen, private val list: ArrayList<HomeScreenModel>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is reused when given, so every listener and state below is set again for
        // this position.
        val view = convertView ?: LayoutInflater.from(homeScreen).inflate(R.layout.item_video_grid, parent, false)
        val model = list[position]
        val thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
        Glide.with(homeScreen).load(model.videoUrl).placeholder(R.drawable.ic_video).into(thumbnail)
        thumbnail.setOnClickListener {
            val intent = Intent(homeScreen, VideoPlayScreen::class.java)
            intent.putExtra("path", model.videoUrl)
            homeScreen.startActivity(intent)
        }

        val checkBox = view.findViewById<CheckBox>(R.id.checkBox)
        // Only the exact text "show" makes the box visible; null or any other text hides it.
        checkBox.visibility = if (model.hideOrShowCheckBox == "show") View.VISIBLE else View.GONE
        checkBox.isChecked = model.videoSelectedPosition == "true"
        checkBox.setOnClickListener {
            // Only one video is chosen at a time
            for (item in list) {
                item.videoSelectedPosition = "false"
            }
            model.videoSelectedPosition = "true"
            // Redraws every cell so the previously chosen box unticks.
            notifyDataSetChanged()
            // Tells the screen which path is chosen; !! throws if the model has no videoUrl.
            homeScreen.selectButtonHideShow(model.videoUrl!!)
        }
        return view
    }
}
