/*
 * Draws the overview footer: a total row summing the right table's amounts, followed by two
 * buttons of equal width. The first button hands the tables, app state, context and both shared
 * MutableStates to OverviewSubmitAction as its click handler. The second button writes the last
 * name from BrokerStore.getBrokers() into shouldNavigateToBroker, or shows a toast when no broker
 * exists. Both MutableStates belong to the caller; this code only passes them on or writes to one
 * of them.
 */
package com.synerel.two_d_admin.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore

internal class OverviewColumnContent(
    private val rightTableData: List<Pair<String, Int>>,
    private val appState: AppState,
    private val leftTableData: List<Pair<String, Int>>,
    private val context: Context,
    private val refreshVersion: MutableState<Int>,
    private val shouldNavigateToBroker: MutableState<String?>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The total adds the second value of each pair; for [("05", 100), ("12", 250)] it is
            // 350, and an empty right table gives 0.
            val total = rightTableData.sumOf { it.second }
            FooterRow(label = "စုစုပေါင်း", value = total.toString())
            Spacer(Modifier.height(8.dp))
            // Both buttons use weight(1f), so they split the row width equally, with 8.dp between
            // them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A new OverviewSubmitAction is built on each recomposition, so a click uses the
                // lists this instance was created with.
                Button(
                    onClick = OverviewSubmitAction(
                        rightTableData,
                        appState,
                        leftTableData,
                        context,
                        refreshVersion,
                        shouldNavigateToBroker
                    ),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF66BB6A)
                    )
                ) {
                    submitLabel()
                }
                // This button does not navigate by itself; it only sets shouldNavigateToBroker for
                // the state's owner to act on.
                Button(
                    onClick = {
                        val brokers = BrokerStore.getBrokers()
                        if (brokers.isNotEmpty()) {
                            // pick the last broker
                            val lastBroker = brokers.last()
                            // Calling last() cannot fail here, because the list was just checked
                            // to be non-empty.
                            shouldNavigateToBroker.value = lastBroker
                        } else {
                            // When no broker has been stored yet, only a toast is shown and the
                            // navigation state stays unchanged.
                            Toast.makeText(
                                context,
                                "တင်ကွက် စာရင်းမရှိသေးပါ",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFEE58)
                    )
                ) {
                    cancelLabel()
                }
            }
        }
    }

}
