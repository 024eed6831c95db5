/*
 * Builds the Compose content that runs SettingsScreen with one AppState kept across recompositions
 * and a callback that finishes the activity.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import com.synerel.two_d_admin.accounts.SettingsScreen
import com.synerel.two_d_admin.ledger.AppState

/**
 * Full-screen host for the Settings screen.
 */
class AccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    val state = remember { AppState() }
                    // This runs again on every recomposition and passes the application context,
                    // not the activity.
                    AppState.setAppContext(applicationContext)
                    // The finish lambda is remembered per activity, so recompositions pass
                    // SettingsScreen the same callback object.
                    SettingsScreen(
                        state,
                        remember(this) { { finish() } }
                    )
                }
            }
        }
    }
}
