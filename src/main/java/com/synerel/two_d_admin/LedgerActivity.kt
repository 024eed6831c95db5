/*
 * Runs the ledger screens as a small Compose navigation inside one activity. LedgerHost keeps the
 * open screen's name and the typed number in remembered state, and it swaps screens by changing
 * that string. Every screen gets the same AppState and a callback that resets the name. The list's
 * top-bar icon calls the activity's finish, and the system back key is intercepted only while a
 * screen is open.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.ledger.BackNavigationIcon
import com.synerel.two_d_admin.ledger.NumberDetailScreen
import com.synerel.two_d_admin.ledger.PayoutScreen
import com.synerel.two_d_admin.ledger.ProfitEstimatorScreen
import com.synerel.two_d_admin.ui.rememberAppState

/**
 * Hosts the ledger screens on one AppState. It opens on a list of them; each screen's back
 * returns to that list, and back there closes this activity.
 */
class LedgerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    // rememberAppState is called inside setContent, so all the ledger screens
                    // share one AppState for the life of this composition.
                    LedgerHost(rememberAppState(), this::finish)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LedgerHost(appState: AppState, onClose: () -> Unit) {
    // "" shows the list; otherwise the name of the open screen.
    var screen by remember { mutableStateOf("") }
    // Held in the host rather than on the list, so the typed number is still there after returning
    // from the detail screen.
    var number by remember { mutableStateOf("") }
    val toList = { screen = "" }
    // Enabled only while a screen is open; on the list, the back key falls through to the
    // activity's default handling, which closes it.
    BackHandler(screen.isNotEmpty(), toList)

    when (screen) {
        "payout" -> PayoutScreen(appState, toList)
        "detail" -> {
            // NumberDetailScreen reads allLists, which only loadAggregatedData fills.
            LaunchedEffect(appState.refreshKey) { appState.loadAggregatedData() }
            NumberDetailScreen(appState, number, toList)
        }
        "profit" -> ProfitEstimatorScreen(appState, toList)
        else -> Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Ledger") },
                    navigationIcon = { BackNavigationIcon(onClose) },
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
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Button(onClick = { screen = "payout" }, modifier = Modifier.fillMaxWidth()) {
                    Text("ထီထိုးအသွင်း")
                }
                Button(onClick = { screen = "profit" }, modifier = Modifier.fillMaxWidth()) {
                    Text("အမြတ်တွက်စက်")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = number,
                        onValueChange = { number = it.take(2) },
                        modifier = Modifier.weight(1f),
                        label = { Text("ဂဏန်း") },
                        singleLine = true
                    )
                    Button(
                        onClick = { screen = "detail" },
                        enabled = number.length == 2,
                        modifier = Modifier.padding(start = 8.dp)
                    ) {
                        Text("ထိုးထားသူစာရင်း")
                    }
                }
            }
        }
    }
}
