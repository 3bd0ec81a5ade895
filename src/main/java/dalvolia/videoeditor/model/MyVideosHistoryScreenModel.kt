package dalvolia.videoeditor.model

import java.util.Date

/**
 * One My Videos entry: file path and date.
 */
class MyVideosHistoryScreenModel {
    var date: Date? = null
    var videoUrl: String? = null
}
