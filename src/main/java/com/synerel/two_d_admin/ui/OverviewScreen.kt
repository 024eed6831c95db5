package com.synerel.two_d_admin.ui

import androidx.compose.runtime.Composable
import com.synerel.two_d_admin.ledger.AppState

@Composable
fun OverviewScreen(appState: AppState, onNavigateToBroker: () -> Unit) {
}
