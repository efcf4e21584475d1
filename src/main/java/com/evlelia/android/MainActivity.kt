package com.evlelia.android

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Main screen: sends the user to the accessibility settings to enable the service, or replays
 * the tutorial.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<View>(R.id.mainOpenAccessibility).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<View>(R.id.mainReplayTutorial).setOnClickListener {
            startActivity(
                Intent(this, TutorialActivity::class.java)
                    .putExtra(TutorialActivity.EXTRA_FORCE, true),
            )
        }
    }
}
