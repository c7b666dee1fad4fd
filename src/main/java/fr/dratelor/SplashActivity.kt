/*
 * Only forwards: it starts MainActivity and finishes at once, so no splash stays behind the main
 * screen.
 */
package fr.dratelor

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/** The launcher: opens MainActivity and finishes. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
