package dalvolia.videoeditor.model

/**
 * One MP3 in the list, known by its file path.
 */
class Mp3ListModel {
    var urlMp3: String? = null
}
