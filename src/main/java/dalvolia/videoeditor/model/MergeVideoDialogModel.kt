package dalvolia.videoeditor.model

import java.util.Date

/**
 * One merge-picker entry; MergerVideoDialogAdapter reads only its videoUrl, not the date or the
 * flags.
 */
class MergeVideoDialogModel {
    var date: Date? = null
    var videoUrl: String? = null
    // "true" for the chosen video, "false" for the others
    var videoSelectedPosition: String? = null
    // "show" or "hide"
    var hideOrShowCheckBox: String? = null
}
