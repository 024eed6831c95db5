/*
 * Records the right table's rows as a submission to the broker picked by the user. When the right
 * table has rows, it registers the broker and stores those rows under the current date and time of
 * day. It then saves a break snapshot that keeps the left table and clears the right one, bumps
 * refreshVersion and shows a toast. When there are no rows it only shows a toast. Either way it
 * then closes the broker picker. The class is a (String) -> Unit, so it can be passed as the
 * callback that receives the picked name.
 */
package com.synerel.two_d_admin.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BreakSnapshotStore
import com.synerel.two_d_admin.store.BrokerStore

// Submit handler
internal class BrokerSubmitHandler(
    private val appState: AppState,
    private val aggregated: List<Pair<String, Int>>,
    private val breakAmount: Int,
    private val rightTableData: List<Pair<String, Int>>,
    private val context: Context,
    private val leftTableData: List<Pair<String, Int>>,
    private val refreshVersion: MutableState<Int>,
    private val showBrokerPicker: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(brokerName: String) {
                // These totals are read only for the debug log below; nothing else in the submit
                // path uses them.
                val currentTotals = BrokerStore.getSubmittedTotals(appState.currentTime, appState.currentDateString)
                
                // Debug logging
                Log.d("OverviewScreen", "=== SUBMIT DEBUG ===")
                Log.d("OverviewScreen", "Broker: $brokerName")
                Log.d("OverviewScreen", "Date: ${appState.currentDateString}, Time: ${appState.currentTime}")
                Log.d("OverviewScreen", "Aggregated data: $aggregated")
                Log.d("OverviewScreen", "Break amount: $breakAmount")
                Log.d("OverviewScreen", "Current submitted totals: $currentTotals")
                
                // Submit right table (တင်ကွက်) data
                Log.d("OverviewScreen", "Submitting right table (တင်ကွက်) data: $rightTableData")
                
                // With an empty right table nothing is stored: no broker is added, no snapshot is
                // saved and refreshVersion stays unchanged.
                if (rightTableData.isNotEmpty()) {
                    // The broker is registered before its submission, so it appears in
                    // BrokerStore.getBrokers(), which the overview's second button reads.
                    BrokerStore.addBroker(brokerName)
                    BrokerStore.addSubmission(
                        brokerName = brokerName,
                        date = appState.currentDateString,
                        timeOfDay = appState.currentTime,
                        items = rightTableData
                    )
                    // Save a break snapshot with an empty right table
                    BreakSnapshotStore.save(
                        ctx = context,
                        date = appState.currentDateString,
                        time = appState.currentTime,
                        first = leftTableData,
                        second = emptyList()
                    )
                    // Incrementing this shared Compose state makes every composable that reads
                    // refreshVersion recompose; the value is only a change counter, not data.
                    refreshVersion.value += 1
                    Toast.makeText(context, "$brokerName သို့ စာရင်းပို့ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                    
                    // Debug logging after submission
                    val newTotals = BrokerStore.getSubmittedTotals(appState.currentTime, appState.currentDateString)
                    Log.d("OverviewScreen", "After submit, submitted totals: $newTotals")
                } else {
                    Log.d("OverviewScreen", "No data to submit!")
                    Toast.makeText(context, "တင်ရန် စာရင်းမရှိတော့ပါ", Toast.LENGTH_SHORT).show()
                }
                // This runs on both branches, so the picker closes even when nothing was
                // submitted.
                showBrokerPicker.value = false
            
            }
}
