package dalvolia.videoeditor.model

/**
 * One chosen merge clip, known only by its file path.
 */
class MergeScreenModel {
    var videoUrl: String? = null
}
