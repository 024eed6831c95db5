/*
 * Three Compose screens show sales totals per number for the sales date and sales-time ID read
 * from SellerPrefs. PayoutScreen loads aggregated (number, amount) pairs from AppState off the
 * main thread, reloads on AppState key changes and on a 10-second tick, then sorts, filters by
 * prefix and moves the winning number from WinningNumberStore to the top before offering PDF
 * export and sharing. NumberDetailScreen lists each customer's amount for one number from
 * appState.allLists. ProfitEstimatorScreen uses the current sales time's commission and multiplier
 * to compute, per number, net sales minus the payout if that number won. All three build the same
 * date header from SellerPrefs and the "AdminPrefs" selected_time_str.
 */
package com.synerel.two_d_admin.ledger

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs
import com.synerel.two_d_admin.store.WinningNumberStore
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayoutScreen(appState: AppState, onBack: () -> Unit) {
    val sortByAmount = remember { mutableStateOf(true) } // true = amount, false = number
    // Prefix typed into the header field. A blank value turns off number filtering in
    // filteredData, but zero-amount rows are still hidden.
    val numberFilter = remember { mutableStateOf("") }

    val context = LocalContext.current
    // These are plain reads on every recomposition, not remembered. selectedDate keys
    // formattedDate, and both values key the winning-number effect, so a change in SellerPrefs
    // reaches them only when this screen recomposes.
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)

    // Load selected time string for header display
    val sharedPrefs = remember {
        context.getSharedPreferences("AdminPrefs", Activity.MODE_PRIVATE)
    }
    // Remembered with no keys, so the string read on first composition stays for the life of this
    // screen.
    val selectedTimeStr = remember {
        sharedPrefs.getString("selected_time_str", "") ?: ""
    }

    // Format date as dd-MM-yyyy for display
    val formattedDate = remember(selectedDate) {
        // If the stored string does not match yyyy-MM-dd, parse throws and the catch returns the
        // raw string. An empty or malformed date is therefore shown unchanged instead of crashing
        // the screen.
        try {
            val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outFmt = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            inFmt.parse(selectedDate)?.let { outFmt.format(it) } ?: selectedDate
        } catch (e: Exception) {
            selectedDate
        }
    }

    // Load data off the main thread
    val aggregatedData = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    // isLoading starts true so the first frame shows the spinner, not an empty table. isRefreshing
    // drives the thin bar that is shown while the previous rows stay visible.
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }

    // Compose cancels and restarts this block whenever any of the three keys changes. A burst of
    // key changes therefore ends in a single load by the last run.
    LaunchedEffect(
        appState.refreshKey,
        appState.currentDateString,
        appState.currentTime
    ) {
        // With data already on screen, the 500 ms wait acts as a debounce: a key change inside
        // that window cancels this run before it reaches the load. The very first load has no
        // wait.
        if (aggregatedData.value.isNotEmpty()) {
            delay(500) // Wait 500ms before refreshing if we already have data
        }

        // Exactly one indicator is raised. The first load gets the full spinner, and later loads
        // get the linear bar above the rows.
        if (aggregatedData.value.isEmpty()) {
            isLoading.value = true
        } else {
            isRefreshing.value = true
        }

        // The load runs on the IO dispatcher, and the result is assigned back on the effect's own
        // context, so the state write happens after the switch returns.
        val newData = withContext(Dispatchers.IO) {
            appState.loadAggregatedData()
        }
        aggregatedData.value = newData

        // Both flags are cleared together because only one of them was set above.
        isLoading.value = false
        isRefreshing.value = false
    }

    // Auto refresh every 10 seconds
    LaunchedEffect(Unit) {
        // This loop starts once when the screen enters composition and is cancelled when it
        // leaves, so it never outlives the screen.
        while (true) {
            delay(10000)
            // This line only notifies AppState. The table reloads through the first effect, and
            // only if that notification changes one of its keys.
            appState.notifyDataChanged()
        }
    }

    // Sorted list
    val sortedData = remember(aggregatedData.value, sortByAmount.value) {
        // Sorting by amount puts the largest first: [("12",300),("45",900)] becomes
        // [("45",900),("12",300)].
        if (sortByAmount.value) {
            aggregatedData.value.sortedByDescending { it.second }
        } else {
            // Number order is plain string order, so "05" comes before "10". An unpadded "9" would
            // come after "10".
            aggregatedData.value.sortedBy { it.first }
        }
    }

    // Filtered list
    val filteredData = remember(sortedData, numberFilter.value) {
        // Zero-amount numbers are dropped even when no filter is typed, so the table, count and
        // total cover only numbers that were actually sold.
        if (numberFilter.value.isBlank()) {
            sortedData.filter { it.second > 0 }
        } else {
            // This is a prefix match: filter "1" keeps "12" and "19" but not "21". The kept rows
            // keep the order chosen by sortByAmount.
            sortedData.filter { it.first.startsWith(numberFilter.value) && it.second > 0 }
                .let { rows -> if (sortByAmount.value) rows.sortedByDescending { it.second } else rows }
        }
    }

    // Load winning number from WinningNumberStore (OFF main thread)
    val winningNumber = remember { mutableStateOf("") }
    // The effect reloads when the date, the sales time or refreshKey changes. A blank result means
    // no winning number and turns off both the reordering and the highlight.
    LaunchedEffect(selectedDate, currentSalesTimeId, appState.refreshKey) {
        winningNumber.value = withContext(Dispatchers.IO) {
            WinningNumberStore.getWinningNumber(context, selectedDate, currentSalesTimeId)
        }
    }

    // Sort with winning number first
    val displayData = remember(filteredData, winningNumber.value) {
        // With winning number "56", [("12",500),("34",300),("56",200)] becomes
        // [("56",200),("12",500),("34",300)]. If "56" was removed by the prefix filter or had
        // amount 0, it is not found and the list is left as is.
        if (winningNumber.value.isNotBlank()) {
            val winningItem = filteredData.find { it.first == winningNumber.value }
            if (winningItem != null) {
                listOf(winningItem) + filteredData.filter { it.first != winningNumber.value }
            } else {
                filteredData
            }
        } else if (sortByAmount.value) {
            // With no winning number, amount mode sorts again by amount. Number mode keeps
            // filteredData's string order.
            filteredData.sortedByDescending { it.second }
        } else {
            filteredData
        }
    }

    // The total is taken from filteredData, not displayData. displayData only reorders those rows,
    // so both give the same sum and row count.
    val totalAmount = remember(filteredData) { filteredData.sumOf { it.second } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "ထီထိုးအသွင်း",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    BackNavigationIcon(onBack)
                },
                actions = {
                    IconButton(onClick = { sortByAmount.value = !sortByAmount.value }) {
                        // Tapping flips sortByAmount, which re-keys sortedData and through it
                        // filteredData and displayData.
                        Icon(Icons.Default.Sort, "Sort", tint = Color.White)
                    }
                    IconButton(onClick = {
                        PdfExportUtil.generateNumberPdf(
                            context = context,
                            numberData = filteredData,
                            totalAmount = totalAmount,
                            isPayoutBook = false
                        )
                    }) {
                        // The export receives filteredData in its sort order, so the winning row
                        // is not moved to the top in the PDF. isPayoutBook = false is passed
                        // through to PdfExportUtil.
                        Icon(Icons.Default.NoteAdd, "PDF", tint = Color.White)
                    }
                    IconButton(onClick = { PdfExportUtil.shareFile(context, NUMBER_COLLECTION_PDF, "Sales Share", "Share PDF") }) {
                        // Sharing does not generate anything. It only passes NUMBER_COLLECTION_PDF
                        // to PdfExportUtil.shareFile with these chooser labels.
                        Icon(Icons.Default.Share, "Share", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        containerColor = Color(0xFFF5F6FA)
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)) {

            // Time and number search header row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDCDDE1))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) against the field's 0.5f gives the date text two thirds of the row's
                // width.
                Text(
                    text = "နေ့စွဲ : $formattedDate ($selectedTimeStr)",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
                )

                // Each keystroke updates numberFilter, which re-keys filteredData, displayData and
                // totalAmount, so the table narrows as the user types.
                OutlinedTextField(
                    value = numberFilter.value,
                    onValueChange = { numberFilter.value = it },
                    modifier = Modifier.weight(0.5f),
                    label = { Text("ဂဏန်း") },
                    singleLine = true
                )
            }

            // Column headers
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "ဂဏန်းများ",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "ပမာဏ",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            // Refresh indicator
            if (isRefreshing.value) {
                // This bar appears only on reloads after the first, while the old rows remain in
                // the list below it.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF4CD137)
                )
            }

            // Table rows
            if (isLoading.value) {
                // The spinner box takes weight(1f), the same slot as the list, so the footer stays
                // at the bottom during the first load.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // weight(1f) lets the list fill the space left between the headers and the footer.
                // Long lists scroll while the footer stays put.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    items(displayData) { (number, amount) ->
                        val isWinning = number == winningNumber.value && winningNumber.value.isNotBlank()
                        // The isNotBlank check above keeps a blank winning number from matching a
                        // row, so only a real winning number gets the cyan border.
                        val rowModifier = if (isWinning) {
                            Modifier
                                .fillMaxWidth()
                                .border(BorderStroke(2.dp, Color.Cyan))
                        } else {
                            Modifier.fillMaxWidth()
                        }

                        Row(
                            modifier = rowModifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text(
                                text = number,
                                modifier = Modifier.weight(1f),
                                textAlign = TextAlign.Center,
                                fontSize = 16.sp
                            )
                            Text(
                                text = amount.toString(),
                                modifier = Modifier.weight(1f),
                                textAlign = TextAlign.Center,
                                fontSize = 16.sp
                            )
                        }
                    }
                }
            }

            // Footer row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count is the number of distinct rows after the prefix filter and zero-amount
                // removal, not the number of tickets.
                Text(
                    text = "အကွက်ရေ: ${filteredData.size}",
                    modifier = Modifier.padding(start = 16.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // The total follows the same filter, so typing a prefix shows the sum for the
                // matching numbers only.
                Text(
                    text = "စုစုပေါင်း: $totalAmount",
                    modifier = Modifier.padding(end = 16.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Shows who sold one number in the current date and sales time. Each row is a (customer name,
 * amount) pair drawn from appState.allLists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NumberDetailScreen(appState: AppState, number: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // The same SellerPrefs date and sales-time ID as PayoutScreen are used, so this breakdown
    // matches the aggregate shown there.
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)

    val sharedPrefs = remember {
        context.getSharedPreferences("AdminPrefs", Activity.MODE_PRIVATE)
    }
    val selectedTimeStr = remember {
        sharedPrefs.getString("selected_time_str", "") ?: ""
    }

    // The date formatting follows PayoutScreen: the raw string is kept when parsing fails.
    val formattedDate = remember(selectedDate) {
        try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            inputFormat.parse(selectedDate)?.let { outputFormat.format(it) } ?: selectedDate
        } catch (e: Exception) {
            selectedDate
        }
    }

    // detailData is computed during composition, not on IO. It is recomputed when allLists, the
    // date, the sales time or the number changes, comparing keys by equality.
    val detailData = remember(appState.allLists, selectedDate, currentSalesTimeId, number) {
        // Entries are not merged. A customer with two lists holding ("37",100) and ("37",50)
        // appears twice, as (name,100) and (name,50). Items with amount 0 or less are skipped, as
        // in PayoutScreen.
        appState.allLists
            .filter { it.date == selectedDate && it.time == currentSalesTimeId }
            .flatMap { list ->
                list.items
                    .filter { it.first == number && it.second > 0 }
                    .map { list.customerName to it.second }
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "ထိုးထားသူစာရင်း",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    BackNavigationIcon(onBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDCDDE1))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "နေ့စွဲ : $formattedDate ($selectedTimeStr)", fontWeight = FontWeight.Bold)
                // The chosen number is shown large on the right so the list below can be read
                // against it.
                Text(text = number, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "အမည်",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "ပမာဏ",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            // There is no loading state here, because detailData is ready at first composition. An
            // empty result shows only the headers.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(detailData) { (name, amount) ->
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)) {
                        Text(
                            text = name,
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = amount.toString(),
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * Estimates, for each sold number, the operator's result if that number wins. The estimate is net
 * sales after commission minus the amount times the payout multiplier.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfitEstimatorScreen(appState: AppState, onBack: () -> Unit) {
    val context = LocalContext.current
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)

    // Only the sales-time list is remembered. The find by currentSalesTimeId runs again on each
    // recomposition.
    val currentSalesTime = remember { SalesTimeStore.getSalesTimes(context) }
        .find { it.id == currentSalesTimeId }
    // When no sales time matches the ID, commission falls back to 10.0 percent and the multiplier
    // to 80.
    val commissionPercent = currentSalesTime?.commission ?: 10.0
    val multiplier = currentSalesTime?.multiplier ?: 80

    val aggregatedData = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }

    // getAggregatedNumbersForToday is called on the effect's own coroutine context, with no switch
    // to IO as in PayoutScreen.
    LaunchedEffect(appState.refreshKey, appState.currentDateString, appState.currentTime) {
        val data = appState.getAggregatedNumbersForToday()
        // The ascending sort here does not decide the rows' order, because displayData sorts again
        // by amount, descending.
        aggregatedData.value = data.toList().sortedBy { it.second }
    }

    val totalSales = remember(aggregatedData.value) {
        aggregatedData.value.sumOf { it.second }
    }

    // Int sales times a Double percent gives a Double, and toInt() truncates it: 10,005 sales at
    // 10.0% gives 1000.5, which becomes 1000.
    val commissionAmount = remember(totalSales, commissionPercent) {
        (totalSales * commissionPercent / 100.0).toInt()
    }

    // The profit base is what remains after commission: 10,000 sales at 10% leaves 9,000.
    val netProfit = remember(totalSales, commissionAmount) {
        totalSales - commissionAmount
    }

    val displayData = remember(aggregatedData.value, commissionPercent, multiplier, netProfit) {
        aggregatedData.value
            .filter { it.second > 0 }
            .map { (number, amount) ->
                val scenario = netProfit - (amount * multiplier)
                Triple(number, amount, scenario)
            }
            .sortedByDescending { it.second }
    }

    // These are plain sums over every number's win scenario. totalLoss is negative or zero, and a
    // row whose scenario is exactly 0 counts in neither total.
    val totalProfit = displayData.filter { it.third > 0 }.sumOf { it.third }
    val totalLoss = displayData.filter { it.third < 0 }.sumOf { it.third }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("အမြတ်တွက်စက်") },
                navigationIcon = {
                    BackNavigationIcon(onBack)
                },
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
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "ဂဏန်းများ",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    "ပမာဏ",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    "အရှုံး/အမြတ်",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            LazyColumn(modifier = Modifier.weight(1f)) {
                items(displayData) { (number, amount, profit) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Text(
                            number,
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            fontSize = 16.sp
                        )
                        Text(
                            amount.toString(),
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            fontSize = 16.sp
                        )
                        // A scenario of exactly 0 is shown in green, the same as a profit.
                        Text(
                            profit.toString(),
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            fontSize = 16.sp,
                            color = if (profit >= 0) Color(0xFF2E7D32) else Color(0xFFE91E63)
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            ) {
                // Show Profit Total
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFF176)) // Light Yellow
                        .padding(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This shows the sum of the positive per-number scenarios computed above.
                    Text(
                        "အမြတ် = ${totalProfit}",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Bold
                    )
                }

                // Show Loss Total (Red)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFCDD2)) // Light Red
                        .padding(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // totalLoss is already negative, so it is printed with its minus sign in red
                    // text.
                    Text(
                        "အရှုံး = ${totalLoss}",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFD32F2F),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
