/*
 * Lists the records of one broker, named in the intent, that fall on the date and sales time
 * currently selected in SellerPrefs. Each record is a card showing its display number, the sales
 * time's name, the date, the record's clock time and its total. Tapping a card opens
 * BrokerVoucherDetailActivity with the fields that identify the record, and a long press offers
 * copy and delete. A delete bumps a counter that keys the remembered record list, so the list is
 * read again from BrokerStore.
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
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs
import java.text.SimpleDateFormat
import java.util.Locale

class BrokerRecordsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty name, which the later filter matches only against
        // records whose brokerName is also empty.
        val brokerName = intent.getStringExtra("brokerName") ?: ""

        setContent {
            MaterialTheme {
                Surface {
                    BrokerRecordsScreen(brokerName)
                }
            }
        }
    }
}

/** ---------- Broker Records Screen ---------- */
@Composable
fun BrokerRecordsScreen(brokerName: String) {
    val refresh = remember { mutableStateOf(0) }
    val context = LocalContext.current
    val date = SellerPrefs.getSelectedDate(context)
    val timeId = SellerPrefs.getCurrentSalesTimeId(context)
    // The list is cached across recompositions and reloaded only when the counter, date or time id
    // changes. The filter keeps records whose brokerName equals the passed name exactly.
    val records = remember(refresh.value, date, timeId) {
        BrokerStore.getAllRecordsForDateSession(date, timeId).filter { it.brokerName == brokerName }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("\u1010\u1004\u103a\u1000\u103d\u1000\u103a\u1005\u102c\u101b\u1004\u103a\u1038", style = MaterialTheme.typography.titleLarge)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(records) { index, rec ->
                RecordRowCard(index = index + 1, rec = rec, onChanged = { refresh.value++ })
            }
        }
    }
}

@Composable
fun RecordRowCard(index: Int, rec: BrokerStore.Record, onChanged: () -> Unit) {
    val context = LocalContext.current
    var showMenu by remember { mutableStateOf(false) }

    Card(
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(6.dp),
        modifier = Modifier.pointerInput(rec) {
            detectTapGestures(
                onLongPress = { showMenu = true },
                onTap = {
                    val intent = Intent(context, BrokerVoucherDetailActivity::class.java).apply {
                        putExtra("brokerName", rec.brokerName)
                        putExtra("recordDate", rec.date)
                        putExtra("recordTimeOfDay", rec.timeOfDay)
                        putExtra("recordTimestamp", rec.timestamp)
                        putExtra("recordDisplayIndex", index)
                    }
                    context.startActivity(intent)
                }
            )
        }
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(index.toString().padStart(2, '0') + " ", color = Color(0xFF1565C0), fontWeight = FontWeight.Bold)

            val times = SalesTimeStore.getSalesTimes(context)
            // timeOfDay holds a sales time id. It is shown by the matching sales time's name, or
            // as the raw id when no sales time has that id.
            val name = times.associateBy { it.id }[rec.timeOfDay]?.name ?: rec.timeOfDay
            // Records with an empty timestamp leave the clock part out of the label.
            val timeLabel = if (rec.timestamp.isNotEmpty()) "$name ${rec.date} ${to12h(rec.timestamp)}" else "$name ${rec.date}"
            Text(timeLabel, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(" Total ${String.format("%,d", rec.total)}", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)
        }

        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
            // The copied text looks like "03 - name", a blank line, one "num=amt" line per item,
            // then "Total 1,234".
            DropdownMenuItem(
                text = { Text("ကော်ပီယူမယ်") },
                onClick = {
                    showMenu = false
                    // Build copy text
                    val sb = StringBuilder()
                    val times = SalesTimeStore.getSalesTimes(context)
                    val name = times.associateBy { it.id }[rec.timeOfDay]?.name ?: rec.timeOfDay
                    sb.append("${index.toString().padStart(2, '0')} - $name\n\n")
                    for ((num, amt) in rec.items) sb.append("$num=$amt\n")
                    sb.append("\nTotal ${String.format("%,d", rec.total)}\n")
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("record", sb.toString())
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(context, "\u1000\u1031\u102c\u103a\u1015\u102e\u101a\u1030\u1015\u102e\u1038\u1015\u102b\u1015\u102e", Toast.LENGTH_SHORT).show()
                }
            )
            // Deletion matches on broker, date, time of day and timestamp together. onChanged then
            // bumps the parent's counter, so the list is re-read and the card disappears.
            DropdownMenuItem(
                text = { Text("ဖျက်မယ်") },
                onClick = {
                    showMenu = false
                    BrokerStore.deleteRecordByDetails(rec.brokerName, rec.date, rec.timeOfDay, rec.timestamp)
                    Toast.makeText(context, "စာရင်း ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                    onChanged()
                }
            )
        }
    }
}

/**
 * Reformats a 24-hour HH:mm:ss string as h:mm:ss, so 14:05:09 becomes 2:05:09. Any string that
 * fails to parse, including an empty one, is returned unchanged.
 */
private fun to12h(ts: String): String {
    return try {
        val inFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val outFmt = SimpleDateFormat("h:mm:ss", Locale.getDefault())
        outFmt.format(inFmt.parse(ts)!!)
    } catch (_: Exception) { ts }
}
