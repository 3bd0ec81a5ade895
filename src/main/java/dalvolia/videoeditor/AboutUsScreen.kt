/*
 * Shows the about screen: tapping the web-link text asks the system to open a fixed web address in
 * whichever app handles a view intent, and tapping the back layout closes the activity.
 */
package dalvolia.videoeditor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout
import android.widget.TextView

class AboutUsScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us_screen)
        findViewById<TextView>(R.id.webClick).setOnClickListener {
            // No target package is set, so the system picks the app that opens the address.
            val intent1 = Intent(Intent.ACTION_VIEW)
            intent1.data=Uri.parse("https://www.company.example/")
            startActivity(intent1)
        }
        findViewById<LinearLayout>(R.id.backButton).setOnClickListener {
            finish()
        }
    }
}
