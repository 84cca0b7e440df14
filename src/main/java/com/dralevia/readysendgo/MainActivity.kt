/*
 * Sets up the activity's Compose content from Repo's state and keeps alarms armed. onCreate
 * initializes Repo, creates notification channels and re-arms alarms before setContent starts
 * collecting Repo.data. The theme setting chooses dark or light, and that choice drives both
 * RsgTheme and the system bar styles. Each resume increments a counter that is passed to AppRoot,
 * and re-arms alarms again.
 */
package com.dralevia.readysendgo

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.send.Alarms
import com.dralevia.readysendgo.send.Notify
import com.dralevia.readysendgo.ui.AppRoot
import com.dralevia.readysendgo.ui.RsgTheme

class MainActivity : ComponentActivity() {

    // Bumped on every resume and handed to AppRoot.
    private val resumeTick = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: content draws behind the system bars.
        enableEdgeToEdge()
        Repo.init(applicationContext)
        Notify.ensureChannels(this)
        Alarms.rearmAll(applicationContext)

        setContent {
            val data by Repo.data.collectAsState()
            // Any theme value other than "dark" or "light" follows the device's dark mode.
            val dark = when (data.settings.theme) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            // Update status/nav bar icon contrast whenever the theme changes.
            LaunchedEffect(dark) {
                // Both bars stay transparent; only the light or dark style, and with it the icon
                // contrast, changes when the theme flips.
                enableEdgeToEdge(
                    statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                                     else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                                         else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                )
            }
            RsgTheme(dark = dark) {
                AppRoot(data, resumeTick.intValue)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume after onCreate moves the value from 0 to 1, so AppRoot recomposes with
        // a new number after each resume.
        resumeTick.intValue++
        // Re-arm all scheduled alarms on every resume.
        Alarms.rearmAll(applicationContext)
    }
}
