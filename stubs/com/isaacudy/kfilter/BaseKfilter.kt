// Stand-in for the Kfilter library (served nowhere; the real one is a GL renderer). A filter here
// is the plain ffmpeg video filter for its look, applied by KfilterProcessor through ffmpeg.
package com.isaacudy.kfilter

/** Leaves the picture as it is (ffmpeg's "null" filter); subclasses pass their own filter. */
open class BaseKfilter(val ffmpegFilter: String = "null")
