/*
 * Builds a profit table for the selected date, one row per sales time, and shows it with Compose.
 * MyAccountScreen starts with an empty list, runs loadSessions once on the IO dispatcher and
 * stores the result in state. Storing it redraws the rows and the grand total. For each time,
 * loadSessions combines three sources: a locally saved break result, the brokers' submitted totals
 * and the winning number.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.ledger.BackNavigationIcon
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs
import com.synerel.two_d_admin.store.WinningNumberStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Profit and loss of the selected date, one row per sales time: the saved break result, the
 * result of what was submitted to brokers, and their sum.
 */
class MyAccountActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    MyAccountScreen(this::finish)
                }
            }
        }
    }
}

/**
 * Broker result: the brokers' payout on the time's winning number less the submitted total after
 * the time's commission. Runs network calls, so it is called off the main thread.
 */
private fun loadSessions(context: Context): List<MyAccountSession> {
    val date = SellerPrefs.getSelectedDate(context)
    // SaveBreakResultAction keeps one result per "date_sessionId".
    val breakData = context.getSharedPreferences("BreakData", Context.MODE_PRIVATE)
    return SalesTimeStore.getSalesTimes(context).map { time ->
        val summary = breakData.getInt("${date}_${time.id}", 0)
        val submitted = BrokerStore.getSubmittedTotals(time.id, date)
        // The sum of every number's submitted amount for this time and date; an empty map gives 0.
        val total = submitted.values.sum()
        val winningNumber = WinningNumberStore.getWinningNumber(context, date, time.id)
        // Only the amount submitted on the winning number pays out; if that number has no entry,
        // payout is 0.
        val payout = (submitted[winningNumber] ?: 0) * time.multiplier
        // Example: 1000 submitted on 12 and 2000 on 34, commission 10, multiplier 80, and 12 wins.
        // Payout is 80000, net submitted is 3000 - 300 = 2700, and broker is 77300. Had 55 won,
        // broker would be -2700.
        val broker = (payout - (total - total * time.commission / 100)).toInt()
        // The row total adds the break and broker results, e.g. 500 + 77300 = 77800.
        MyAccountSession(time.id, time.name, summary, broker, summary + broker)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MyAccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val sessions = remember { mutableStateOf<List<MyAccountSession>>(emptyList()) }
    // Keyed on Unit, so loading runs once when the screen enters composition and is not repeated
    // while it stays open.
    LaunchedEffect(Unit) {
        sessions.value = withContext(Dispatchers.IO) { loadSessions(context) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My Account") },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp)
            ) {
                listOf("ရောင်းချိန်", "ဘရိတ်", "ဒိုင်", "စုစုပေါင်း").forEach {
                    Text(it, Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }

            // weight(1f) gives the list the leftover height, which keeps the total bar below it on
            // screen.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(sessions.value) { s ->
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)) {
                        // Same order as the header (time name, break, broker, total), printed as
                        // plain integers without grouping.
                        listOf(s.sessionName, "${s.summaryProfitLoss}", "${s.brokerProfitLoss}", "${s.totalProfitLoss}").forEach {
                            Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 16.sp)
                        }
                    }
                }
            }

            Text(
                text = "စုစုပေါင်း: ${sessions.value.sumOf { it.totalProfitLoss }}",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(12.dp),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
