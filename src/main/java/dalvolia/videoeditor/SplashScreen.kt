/*
 * Splash screen that decides on every start whether the app can move on to HomeScreen. On API 23
 * and above it checks the two storage permissions and requests any that are missing. If the user
 * grants them, or on older versions straight away, it waits 3 s and opens HomeScreen. The handler
 * field holds that pending launch so onStop can remove it. A denial shows a toast and closes the
 * activity.
 */
package dalvolia.videoeditor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import java.io.File

class SplashScreen : AppCompatActivity() {
    internal var permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
    }

    /**
     * The same request code is passed to requestPermissions and matched in
     * onRequestPermissionsResult; other request codes are ignored there.
     */
    val MULTIPLE_PERMISSIONS = 10 // code you want.

    private fun checkPermissions(): Boolean {
        val permissionsNeeded = java.util.ArrayList<String>()

        for (p in permissions) {
            val result = ContextCompat.checkSelfPermission(this, p)
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p)
            }
        } // Check for permissions

        // Only the missing permissions are requested; returning false makes onStart wait for
        // onRequestPermissionsResult instead of calling nextScreen itself.
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toTypedArray(), MULTIPLE_PERMISSIONS)
            return false
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MULTIPLE_PERMISSIONS -> {
                // Only grantResults[0], the first permission asked for, decides the outcome; when
                // both are missing that is WRITE_EXTERNAL_STORAGE, so a denied read permission
                // alone does not stop the app here.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissions granted.
                    nextScreen()
                } else {
                    // permission denied.
                    Toast.makeText(this, "This feature cannot work without Permissions. \nRelaunch the App or allow permissions in Applications Settings", Toast.LENGTH_LONG).show()
                    finish()
                }
                return
            }
        }
    }

    fun nextScreen() {
        // Waits 3000 ms, then opens HomeScreen. finish() drops the splash from the back stack.
        // onStop drops the wait, and onStart begins it again.
        handler.postDelayed({
            val intent = Intent(this, HomeScreen::class.java)
            startActivity(intent)
            finish()
        }, 3000)
    }

    override fun onStart() {
        super.onStart()

        // Below API 23, permissions are granted at install time, so there is no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermissions())
                nextScreen()
        } else
            nextScreen()
    }

    override fun onStop() {
        super.onStop()
        // A null token matches every callback and message on this handler, so the delayed launch
        // posted by nextScreen is removed.
        handler.removeCallbacksAndMessages(null)
    }

    fun getFiles() {
        val path: File = Environment.getExternalStorageDirectory()
        println("PathHERE::"+path)
        val directory = File(path, "Vid Trim")
        val files = directory.listFiles()

        // Only regular files are printed; subdirectories in "Vid Trim" are skipped.
        for (file in files) {
            if (file.isFile) {
                val name = file.name
                println("NameHERE::"+name)
            }
        }
    }

}
