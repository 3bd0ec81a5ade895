// Stand-in for the FFmpeg Android library's exception (the served library cannot run here, see
// FFmpeg.kt): thrown by FFmpeg.execute while an earlier command still runs.
package com.github.hiteshsondhi88.libffmpeg.exceptions

class FFmpegCommandAlreadyRunningException(message: String) : Exception(message)
