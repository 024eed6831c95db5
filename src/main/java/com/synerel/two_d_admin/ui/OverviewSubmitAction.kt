package com.synerel.two_d_admin.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.synerel.two_d_admin.ledger.AppState

internal class OverviewSubmitAction(
    private val rightTableData: List<Pair<String, Int>>,
    private val appState: AppState,
    private val leftTableData: List<Pair<String, Int>>,
    private val context: Context,
    private val refreshVersion: MutableState<Int>,
    private val shouldNavigateToBroker: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
    }
}
