package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class BrokerRecordsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing brokerName extra becomes an empty string, so the screen still opens.
        val brokerName = intent.getStringExtra("brokerName") ?: ""

        setContent {
            MaterialTheme {
                Surface {
                    BrokerRecordsScreen(brokerName)
                }
            }
        }
    }
}
