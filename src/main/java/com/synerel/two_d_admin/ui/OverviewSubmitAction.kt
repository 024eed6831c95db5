package com.synerel.two_d_admin.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.synerel.two_d_admin.ledger.AppState

// OverviewScreen shows its broker picker while this is true; the picker's choice goes to
// BrokerSubmitHandler, which records the submission and closes it.
internal val showBrokerPicker = mutableStateOf(false)

internal class OverviewSubmitAction(
    private val rightTableData: List<Pair<String, Int>>,
    private val appState: AppState,
    private val leftTableData: List<Pair<String, Int>>,
    private val context: Context,
    private val refreshVersion: MutableState<Int>,
    private val shouldNavigateToBroker: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (rightTableData.isEmpty()) {
            Toast.makeText(context, "တင်ရန် စာရင်းမရှိတော့ပါ", Toast.LENGTH_SHORT).show()
        } else {
            showBrokerPicker.value = true
        }
    }
}
