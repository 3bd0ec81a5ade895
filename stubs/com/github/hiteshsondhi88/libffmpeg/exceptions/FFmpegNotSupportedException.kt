// Stand-in for the FFmpeg Android library's exception (the served library cannot run here, see
// FFmpeg.kt): declared by FFmpeg.loadBinary.
package com.github.hiteshsondhi88.libffmpeg.exceptions

class FFmpegNotSupportedException(message: String) : Exception(message)
