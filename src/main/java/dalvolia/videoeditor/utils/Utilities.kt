package dalvolia.videoeditor.utils

import android.app.Activity
import android.app.ProgressDialog

object Utilities {
    // File-name words of the outputs
    const val COMPRESS_VIDEO = "CompressVideo"
    const val ROTATE_VIDEO = "RotateVideo"

    /**
     * Shows a spinning "Please wait..." dialog; the caller cancels it when its work is done.
     */
    fun createProgressDialog(activity: Activity): ProgressDialog {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage("Please wait...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        return progressDialog
    }
}
