/*
 * Computes the session's profit or loss from the left table and stores it as an int in the
 * BreakData preferences, keyed by the current date string and sales time id. Commission rate,
 * winning number and multiplier are read from shared state at call time. An empty table stores
 * nothing and only shows a toast.
 */
package com.synerel.two_d_admin.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.SellerPrefs

internal class SaveBreakResultAction(
    private val leftTableData: List<Pair<String, Int>>,
    private val context: Context,
    private val appState: AppState,
    private val commissionRate: MutableState<Double>,
    private val winningNumber: MutableState<String>,
    private val multiplier: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        if (leftTableData.isNotEmpty()) {
            val sharedPref = context.getSharedPreferences("BreakData", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            val totalSum = leftTableData.sumOf { it.second }
            val cRate = commissionRate.value
            // Double arithmetic, e.g. a total of 10000 at rate 15 gives 8500.0.
            var afterCommission = totalSum - (totalSum * cRate / 100)
            val winNumVal = winningNumber.value
            val winningCount = if (winNumVal.isNotBlank()) {
                // Only an exact string match counts; no match or a blank number gives a zero
                // payout.
                leftTableData.find { it.first == winNumVal }?.second ?: 0
            } else 0
            val winMult = multiplier.value
            // E.g. 20 units on the winning number at multiplier 80 pays 1600, so 8500.0 − 1600
            // becomes 6900 after toInt, which truncates toward zero.
            val winningAmount = winningCount * winMult
            // Net result: sales after commission minus the payout on the winning number
            val profitLoss = (afterCommission - winningAmount).toInt()
            val currentSessionId = SellerPrefs.getCurrentSalesTimeId(context)
            val key = "${appState.currentDateString}_$currentSessionId"
            // Saving again for the same date and session overwrites the earlier value.
            editor.putInt(key, profitLoss)
            editor.apply()
            Log.d("OverviewScreen", "SAVE: key=$key, profitLoss=$profitLoss, sessionId=$currentSessionId, date=${appState.currentDateString}")
            Toast.makeText(context, "ဘရိတ်စာရင်း သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "သိမ်းရန် စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
        }
    }
}
