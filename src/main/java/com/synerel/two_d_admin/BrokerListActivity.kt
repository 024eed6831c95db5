/*
 * Shows every broker name from BrokerStore as a card with the summed total of its records for the
 * date and sales time currently chosen in SellerPrefs. Tapping a card opens BrokerRecordsActivity
 * for that broker, and a long press opens a menu to copy the broker's matching records as text or
 * to delete the broker. The screen keeps its own state list of names and a counter. Both are
 * refreshed on resume and after a delete, and the totals are recomputed whenever the names, date,
 * time id or counter change.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SellerPrefs

class BrokerListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity only hosts the Compose screen; all loading and state live inside
        // BrokerListScreen.
        setContent { MaterialTheme { Surface { BrokerListScreen() } } }
    }
}

// ---------- Composables ----------

@Composable
fun BrokerListScreen() {
    // broker names loaded from the store
    val brokers = remember { mutableStateListOf<String>().apply { addAll(BrokerStore.getBrokers()) } }
    val (query, setQuery) = remember { mutableStateOf("") }
    // UI refresh သိရန် key တိုး
    var refreshKey by remember { mutableStateOf(0) }
    // Back from the records screen, brokers and totals are read from the store again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Reloading in place keeps the same state list object. Bumping refreshKey forces the
        // totals to be recomputed even when the names are unchanged, since records may have been
        // added or removed on the other screens.
        brokers.clear(); brokers.addAll(BrokerStore.getBrokers()); refreshKey++
    }

    val ctx = LocalContext.current
    // Date and time id are read from SellerPrefs on each recomposition rather than held in state,
    // so a change there only shows once something else recomposes the screen, such as the resume
    // handler.
    val date = SellerPrefs.getSelectedDate(ctx)
    val timeId = SellerPrefs.getCurrentSalesTimeId(ctx)

    // per-broker totals for the selected date + timeOfDay
    val brokerTotals = remember(brokers.toList(), date, timeId, refreshKey) {
        // A broker's total sums only records whose date and timeOfDay both match exactly, and a
        // broker with no matching records still gets a row with total 0. For example, records of
        // 300 and 450 at the current date and time plus 900 at another time give a row showing
        // 750.
        brokers.map { name ->
            val total = BrokerStore.getBrokerRecords(name)
                .filter { it.date == date && it.timeOfDay == timeId }
                .sumOf { it.total }
            name to total
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text("တင်ကွက်များ", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Display numbers start at 1 and follow the order of brokerTotals, which follows the
            // store's order of names. On delete, the name is removed only if it is still in the
            // list, and the counter is bumped so the totals are rebuilt.
            itemsIndexed(brokerTotals) { i, (name, total) ->
                BrokerRowCard(
                    index = i + 1,
                    name = name,
                    total = total,
                    onDelete = {
                        // drop the deleted broker from the list and refresh totals
                        val idx = brokers.indexOf(name)
                        if (idx >= 0) brokers.removeAt(idx)
                        refreshKey++
                    }
                )
            }
        }
    }
}

@Composable
private fun BrokerRowCard(index: Int, name: String, total: Int, onDelete: () -> Unit) {
    val ctx = LocalContext.current
    var showMenu by remember { mutableStateOf(false) }

    Card(
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        modifier = Modifier.pointerInput(Unit) {
            // detectTapGestures tells a tap from a long press, so a long press opens the menu
            // without also starting the records screen.
            detectTapGestures(
                onTap = {
                    ctx.startActivity(
                        Intent(ctx, BrokerRecordsActivity::class.java).apply {
                            // Only the name is passed under the key brokerName; the records screen
                            // reads date and time from SellerPrefs itself.
                            putExtra("brokerName", name)
                        }
                    )
                },
                onLongPress = { showMenu = true }   // long press opens the menu
            )
        }
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // {index:00}  {name}  စုစုပေါင်း {total}
            Text("${index.toString().padStart(2, '0')}  ", color = Color(0xFF1565C0), fontWeight = FontWeight.Bold)
            Text(name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // %,d groups digits with the default locale's separator, so 12500 shows as 12,500.
            Text("စုစုပေါင်း ${String.format("%,d", total)}", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)
        }

        // ====== Long-press menu: COPY / DELETE ======
        DropdownMenu(
            expanded = showMenu,
            onDismissRequest = { showMenu = false }
        ) {
            // COPY: this broker's records for the selected date/time go to the clipboard
            DropdownMenuItem(
                text = { Text("Copy") },
                onClick = {
                    showMenu = false
                    val date = SellerPrefs.getSelectedDate(ctx)
                    val timeId = SellerPrefs.getCurrentSalesTimeId(ctx)
                    val list = BrokerStore.getBrokerRecords(name)
                        .filter { it.date == date && it.timeOfDay == timeId }

                    val sb = StringBuilder()
                    sb.append(index.toString().padStart(2, '0')).append(" ")
                        .append(name).append("  စုစုပေါင်း  ")
                        .append(String.format("%,d", total)).append("\n")

                    list.forEach { r ->
                        sb.append("- ").append(r.timeOfDay).append(" ").append(r.date)
                            .append("  Total ").append(r.total).append("\n")
                        // Each record's items are written on one line as num=amt pairs separated
                        // by spaces, and every record block ends with a blank line.
                        r.items.forEach { (num, amt) -> sb.append(num).append("=").append(amt).append(" ") }
                        sb.append("\n\n")
                    }

                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("broker", sb.toString()))
                    Toast.makeText(ctx, "ကော်ပီယူပီးပါပီ", Toast.LENGTH_SHORT).show()
                }
            )

            // DELETE: only allowed when the broker has no records at all
            DropdownMenuItem(
                text = { Text("Delete") },
                onClick = {
                    showMenu = false
                    val allData = BrokerStore.getBrokerRecords(name)   // date/time အားလုံး အတွက်
                    if (allData.isNotEmpty()) {
                        // The check covers records from any date and time, not only the current
                        // selection. A broker whose only records come from another day still
                        // cannot be deleted.
                        Toast.makeText(
                            ctx,
                            "ဒီဒိုင်မှာ စာရင်းရှိနေသောကြောင့် ဖျက်လို့မရပါ",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The store is updated first, then onDelete removes the name from the
                        // parent's state list, so the card disappears without waiting for a
                        // resume.
                        BrokerStore.deleteBroker(name)
                        onDelete()
                        Toast.makeText(ctx, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }
}
