// Stand-in for the Kfilter library's processor (served nowhere; the real one encodes through GL).
// It runs ffmpeg with the filter's plain ffmpeg video filter, through the FFmpeg stand-in.
package com.isaacudy.kfilter

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException

class KfilterProcessor(
    private val contentPath: String,
    private val filter: BaseKfilter,
    private val dialog: ProgressDialog,
    private val intent: Intent,
    private val activity: Activity
) {
    /**
     * Writes base + ".mp4". When ffmpeg ends the dialog is dismissed; on success the intent is
     * started and the activity finished.
     */
    fun save(base: String) {
        val cmd = arrayOf("-y", "-i", contentPath, "-vf", filter.ffmpegFilter,
            "-c:v", "mpeg4", "-q:v", "3", "-pix_fmt", "yuv420p", base + ".mp4")
        try {
            FFmpeg.getInstance(activity).execute(cmd, object : ExecuteBinaryResponseHandler() {
                override fun onSuccess(message: String?) {
                    dialog.dismiss()
                    activity.startActivity(intent)
                    activity.finish()
                }

                override fun onFailure(message: String?) {
                    dialog.dismiss()
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
            dialog.dismiss()
        }
    }
}
