package com.synerel.two_d_admin.accounts

import androidx.compose.runtime.Composable
import com.synerel.two_d_admin.ledger.AppState

@Composable
fun SettingsScreen(appState: AppState, onBack: () -> Unit) {
}
