/*
 * Shows the break screen for the chosen date and time. Per-number totals reload whenever
 * appState.refreshKey or the local refreshVersion changes. A typed break amount splits each number
 * into a left part, capped at the break, and a right part: what stands above the break that
 * brokers have not yet taken. Copy and Save act on the left table. The broker picker, opened
 * through the shared showBrokerPicker state, passes the picked or newly typed broker name to
 * BrokerSubmitHandler.
 */
package com.synerel.two_d_admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.WinningNumberStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun OverviewScreen(appState: AppState, onNavigateToBroker: () -> Unit) {
    val context = LocalContext.current
    // Holds the per-number totals from loadAggregatedTotals; both tables are derived from it.
    val aggregated = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    val breakText = remember { mutableStateOf("") }
    // Increasing refreshVersion reruns the load effect and recomputes the submitted totals.
    // OverviewColumnContent and BrokerSubmitHandler receive it so they can trigger that reload.
    val refreshVersion = remember { mutableStateOf(0) }
    // Holds a pending broker name until the effect below navigates; null means no navigation is
    // pending.
    val shouldNavigateToBroker = remember { mutableStateOf<String?>(null) }
    val commissionRate = remember { mutableStateOf(10.0) }
    val multiplier = remember { mutableStateOf(80) }
    val winningNumber = remember { mutableStateOf("") }
    val newBrokerName = remember { mutableStateOf("") }

    // The winning number is read before the totals, so Save never sees totals without it.
    LaunchedEffect(appState.refreshKey, refreshVersion.value) {
        // The sales time is matched by its id against appState.currentTime.
        val salesTime = SalesTimeStore.getSalesTimes(context).find { it.id == appState.currentTime }
        // 10% and 80 when no sales time matches, as on the profit estimator.
        commissionRate.value = salesTime?.commission ?: 10.0
        multiplier.value = salesTime?.multiplier ?: 80
        // The winning number is read on the IO dispatcher, and the totals start loading only after
        // this read returns.
        winningNumber.value = withContext(Dispatchers.IO) {
            WinningNumberStore.getWinningNumber(context, appState.currentDateString, appState.currentTime)
        }
        aggregated.value = loadAggregatedTotals(appState)
    }

    // A broker name set here opens the broker list once, then is cleared.
    LaunchedEffect(shouldNavigateToBroker.value) {
        if (shouldNavigateToBroker.value != null) {
            onNavigateToBroker()
            shouldNavigateToBroker.value = null
        }
    }

    // An empty or 0 break amount keeps every number on the left.
    val breakAmount = breakText.value.toIntOrNull() ?: 0
    // Cached per aggregated list and refreshVersion, so typing a new break amount does not reread
    // BrokerStore.
    val submitted = remember(aggregated.value, refreshVersion.value) {
        BrokerStore.getSubmittedTotals(appState.currentTime, appState.currentDateString)
    }
    // With a break of 500, a number totalling 800 shows 500 on the left and one totalling 300
    // shows 300. A zero total is dropped.
    val leftTableData = aggregated.value
        .map { (number, amount) -> number to if (breakAmount > 0) minOf(amount, breakAmount) else amount }
        .filter { it.second > 0 }
    // What stands above the break, less what brokers already took; numbers with nothing left drop.
    val rightTableData = if (breakAmount > 0) {
        // With a break of 500, a number at 800 of which brokers took 100 shows 200 here. One at
        // 300 gives −200 and is dropped.
        aggregated.value
            .map { (number, amount) -> number to amount - breakAmount - (submitted[number] ?: 0) }
            .filter { it.second > 0 }
    } else emptyList()

    Column(modifier = Modifier
        .fillMaxSize()
        .padding(16.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("ဘရိတ်", fontWeight = FontWeight.Bold)
            // Both the editor factory and its update action are bound to breakText, so every
            // keystroke recomputes the two tables.
            AndroidView(
                factory = BreakTextEditorFactory(breakText),
                update = BreakTextSyncAction(breakText),
                modifier = Modifier.weight(1f)
            )
            Button(onClick = CopyLeftTableAction(leftTableData, context)) { Text("Copy") }
            // Save receives the states rather than their values, so it reads the commission,
            // multiplier and winning number current at the moment of the click.
            Button(onClick = SaveBreakResultAction(leftTableData, context, appState, commissionRate, winningNumber, multiplier)) {
                Text("Save")
            }
        }

        // The weights give the two tables equal width and all the height not taken by the break
        // row and the content below.
        Row(modifier = Modifier.weight(1f)) {
            BreakTable("ကိုင်ကွက်", leftTableData, Modifier.weight(1f))
            BreakTable("တင်ကွက်", rightTableData, Modifier.weight(1f))
        }

        // OverviewColumnContent returns a function, which is called at once inside this Column.
        OverviewColumnContent(rightTableData, appState, leftTableData, context, refreshVersion, shouldNavigateToBroker)()
    }

    // showBrokerPicker is a top-level state shared with OverviewSubmitAction, not one remembered
    // by this screen.
    if (showBrokerPicker.value) {
        // The handler is rebuilt on each recomposition with the current totals, break amount and
        // tables.
        val onBrokerPicked = BrokerSubmitHandler(
            appState, aggregated.value, breakAmount, rightTableData, context, leftTableData, refreshVersion, showBrokerPicker
        )
        AlertDialog(
            onDismissRequest = { showBrokerPicker.value = false },
            title = { Text("ဒိုင်ရွေးပါ") },
            text = {
                Column {
                    // Clicking an existing broker's name submits to that broker straight away.
                    BrokerStore.getBrokers().forEach { name ->
                        Text(name, fontSize = 18.sp, modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onBrokerPicked(name) }
                            .padding(8.dp))
                    }
                    // The confirm button is enabled only for a non-blank name. It trims the name
                    // before submitting and then clears the field.
                    OutlinedTextField(
                        value = newBrokerName.value,
                        onValueChange = { newBrokerName.value = it },
                        label = { Text("ဒိုင်အသစ်") },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { onBrokerPicked(newBrokerName.value.trim()); newBrokerName.value = "" },
                    enabled = newBrokerName.value.isNotBlank()
                ) { Text("ပို့မည်") }
            },
            dismissButton = { TextButton(onClick = { showBrokerPicker.value = false }) { cancelLabel() } }
        )
    }
}

/**
 * Draws a header bar over a lazy list of "number amount" rows. Both callers pass data already
 * filtered to positive amounts.
 */
@Composable
private fun BreakTable(title: String, data: List<Pair<String, Int>>, modifier: Modifier) {
    Column(modifier = modifier.padding(4.dp)) {
        Text(
            title,
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF192A56))
                .padding(8.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
        LazyColumn {
            items(data) { (number, amount) ->
                Text("$number $amount", fontSize = 16.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
            }
        }
    }
}
