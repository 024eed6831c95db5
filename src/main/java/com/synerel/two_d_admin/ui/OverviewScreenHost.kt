/*
 * Shows the overview screen for the given AppState and makes its action callback start
 * BrokerListActivity from the current composition's context.
 */
package com.synerel.two_d_admin.ui

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.synerel.two_d_admin.BrokerListActivity
import com.synerel.two_d_admin.ledger.AppState

@Composable
fun OverviewScreenHost(appState: AppState) {
    val context = LocalContext.current
    OverviewScreen(appState) {
        // Opens the broker list
        context.startActivity(Intent(context, BrokerListActivity::class.java))
    }
}
