/*
 * Builds a per-day profit and loss table in Compose for one user or for all users. A
 * LaunchedEffect calls fetchRangeSummary on the IO dispatcher, which turns the server's JSON into
 * RangeDayRow values with their RangeSession lists, and stores the result in remembered state.
 * While loading, or after an error, the middle area shows a spinner or the error text. Otherwise
 * RangeDayCard draws each day. The bottom total row is always drawn and sums the loaded days, so
 * it reads 0 while loading or after a failure.
 */
package com.synerel.two_d_admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.ledger.BackNavigationIcon
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Profit and loss for the 7 days ending at baseDate (today when null), per day and sales time.
 * userId 0 asks for all users together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RangeSummaryScreen(onBack: () -> Unit, userId: Int, userName: String, baseDate: String?) {
    // These three states are written only by the effect below and persist across recompositions.
    val days = remember { mutableStateOf<List<RangeDayRow>>(emptyList()) }
    val errorMessage = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(true) }

    // Reruns the fetch whenever userId or baseDate changes.
    LaunchedEffect(userId, baseDate) {
        try {
            days.value = withContext(Dispatchers.IO) { fetchRangeSummary(userId, baseDate) }
        } catch (e: Exception) {
            e.printStackTrace()
            // An exception with no message still shows the text Error. This keeps errorMessage
            // non-empty, so the list stays hidden.
            errorMessage.value = e.message ?: "Error"
        }
        // Set after both success and failure, so the spinner goes away in either case.
        isLoading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (userName.isEmpty()) "Summary" else "$userName - Summary") },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        },
        containerColor = Color(0xFFF5F6FA)
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)) {

            // Once loading ends, a non-empty error keeps this branch, and its text takes the place
            // of the list.
            if (isLoading.value || errorMessage.value.isNotEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    if (isLoading.value) CircularProgressIndicator() else Text(errorMessage.value, color = Color.Red)
                }
            } else {
                LazyColumn(modifier = Modifier.weight(1f)) {
                    items(days.value) { day -> RangeDayCard(day) }
                }
            }

            // The total is summed from the days' profits as the server gave them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(12.dp)
            ) {
                Text("စုစုပေါင်း", modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // For example, day profits 1500, -300 and 0 give 1200. An empty list gives 0.
                Text("${days.value.sumOf { it.dayProfit }}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws one day as a header with day, date and day profit, then a heading row, then one row per
 * session in the order the server sent them.
 */
@Composable
private fun RangeDayCard(day: RangeDayRow) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)
        .background(Color.White)
        .padding(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFDCDDE1)).padding(4.dp)) {
            Text("${day.day}  ${day.date}", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // The day profit is shown as the server sent it, not recomputed from the sessions
            // below.
            Text("${day.dayProfit}", fontWeight = FontWeight.Bold, color = profitColor(day.dayProfit))
        }
        Row(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
            Text("ရောင်းချိန်", modifier = Modifier.weight(1f), color = Color.Gray)
            Text("ဂဏန်း", modifier = Modifier.weight(1f), color = Color.Gray, textAlign = TextAlign.Center)
            Text("အရှုံး/အမြတ်", modifier = Modifier.weight(1f), color = Color.Gray, textAlign = TextAlign.End)
        }
        day.sessions.forEach { session ->
            Row(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
                Text(session.sessionName, modifier = Modifier.weight(1f))
                // No winning number is saved yet for that day and sales time.
                Text(session.winningNumber.ifEmpty { "-" }, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                Text("${session.profitLoss}", modifier = Modifier.weight(1f), textAlign = TextAlign.End,
                    color = profitColor(session.profitLoss))
            }
        }
    }
}

/**
 * Zero counts as a gain and is drawn green; only negative amounts are red.
 */
private fun profitColor(amount: Int) = if (amount < 0) Color.Red else Color(0xFF4CAF50)

/**
 * Runs on the IO dispatcher. An error reply throws with the server's message, which the screen shows.
 */
private fun fetchRangeSummary(userId: Int, baseDate: String?): List<RangeDayRow> {
    // user_id is always sent, with 0 meaning all users. base_date is added only when given, so
    // userId 5 with a null or empty baseDate sends only user_id=5.
    var urlStr = "https://admin-panel.example/backend/get_range_summary.php?user_id=$userId"
    if (!baseDate.isNullOrEmpty()) urlStr += "&base_date=$baseDate"

    val conn = URL(urlStr).openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 10000
    conn.readTimeout = 10000
    // Reading inputStream throws on an error response code. Such replies reach the screen as an
    // exception message rather than as JSON.
    val response = conn.inputStream.bufferedReader().use { it.readText() }
    conn.disconnect()

    val json = JSONObject(response)
    // getString throws when status is missing, so a reply without it also ends as an error on
    // screen.
    if (json.getString("status") != "success") throw Exception(json.optString("message", "Error"))

    val data = json.getJSONArray("data")
    // Days and sessions keep the server's order. A missing required field throws and fails the
    // whole load rather than skipping that day.
    return (0 until data.length()).map { i ->
        val day = data.getJSONObject(i)
        val sessions = day.getJSONArray("sessions")
        RangeDayRow(
            day = day.getString("day"),
            date = day.getString("date"),
            sessions = (0 until sessions.length()).map { j ->
                val s = sessions.getJSONObject(j)
                RangeSession(
                    sessionId = s.getInt("session_id"),
                    sessionName = s.getString("session_name"),
                    profitLoss = s.getInt("profit_loss"),
                    winningNumber = s.optString("winning_number", "")
                )
            },
            dayProfit = day.getInt("day_profit")
        )
    }
}
