/*
 * Hosts RangeSummaryScreen in Compose with an empty user name, so the title reads just Summary.
 * The date is read once when the activity is created, not on each resume.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_admin.store.SellerPrefs

/**
 * The range summary of all users together (user id 0), ending at the dashboard's selected date.
 */
class SummaryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val baseDate = SellerPrefs.getSelectedDate(this)

        setContent {
            MaterialTheme {
                Surface {
                    RangeSummaryScreen(
                        onBack = this@SummaryActivity::finish,
                        userId = 0,
                        userName = "",
                        baseDate = baseDate
                    )
                }
            }
        }
    }
}
