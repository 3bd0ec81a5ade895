// Stand-in for the Kfilter library's view (served nowhere; the real one renders filters with GL).
// It plays the video unfiltered; the selected filter is applied when the processor saves.
package com.isaacudy.kfilter

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.VideoView

class KfilterView(context: Context, attrs: AttributeSet?) : VideoView(context, attrs) {

    private var filters: List<BaseKfilter> = emptyList()
    private var selection = 0

    /** Setting it shows and starts the video at that path. */
    var contentPath: String = ""
        set(value) {
            field = value
            setVideoPath(value)
            start()
        }

    fun setFilters(filters: List<BaseKfilter>) {
        this.filters = filters
        selection = 0
    }

    fun animateToSelection(index: Int) {
        selection = index
    }

    /** Saves contentPath with the selected filter (BaseKfilter's look when none is set). */
    fun getProcessor(dialog: ProgressDialog, outputFile: String, intent: Intent, activity: Activity): KfilterProcessor? =
        KfilterProcessor(contentPath, filters.getOrNull(selection) ?: BaseKfilter(), dialog, intent, activity)
}
