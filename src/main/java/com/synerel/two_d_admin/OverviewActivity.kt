/*
 * Hosts the Compose overview screen in a Material theme and background surface, handing the
 * application context to AppState before passing a fresh AppState instance to OverviewScreenHost.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.ui.OverviewScreenHost

class OverviewActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // Runs inside the composition lambda, so it repeats whenever this content
                    // recomposes.
                    AppState.setAppContext(applicationContext)
                    OverviewScreenHost(AppState())
                }
            }
        }
    }
}
