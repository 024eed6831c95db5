/*
 * Reads the target user and base date from the launching Intent and renders RangeSummaryScreen
 * with them, wiring the screen's back action to finish this activity.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class RangeSummaryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Absent extras give user id 0 and an empty name, while base_date stays null and is passed
        // on as such.
        val userId = intent.getIntExtra("user_id", 0)
        val userName = intent.getStringExtra("user_name") ?: ""
        val baseDate = intent.getStringExtra("base_date")

        setContent {
            MaterialTheme {
                Surface {
                    RangeSummaryScreen(
                        onBack = this@RangeSummaryActivity::finish,
                        userId = userId,
                        userName = userName,
                        baseDate = baseDate
                    )
                }
            }
        }
    }
}
