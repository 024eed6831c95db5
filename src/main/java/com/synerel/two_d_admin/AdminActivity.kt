/*
 * Runs the admin dashboard screen: it shows sales totals for one sales time and one date, lets the
 * admin pick both, and opens the other admin screens from tiles and a side drawer. Every network
 * call runs on its own single-thread executor and hands its result back through a main-looper
 * Handler, so views are only touched on the main thread. The chosen time id and date live in
 * selectedTimeId and selectedDate, are mirrored into AdminPrefs, and are read by
 * fetchDashboardData each time it builds a request. Drawer resets wipe local caches on success and
 * return to login.
 */
package com.synerel.two_d_admin

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.WinningNumberStore

import java.net.HttpURLConnection
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

class AdminActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    private lateinit var tvDate: TextView
    
    private lateinit var tvTotalSales: TextView
    private lateinit var tvCommission: TextView
    private lateinit var tvCommissionLabel: TextView
    private lateinit var tvNetAmt: TextView
    
    private lateinit var layoutTimeSelect: LinearLayout
    private lateinit var tvSelectedTime: TextView
    private lateinit var tvTimeStatus: TextView
    private lateinit var btnDatePicker: ImageView

    // ★ API URLs
    private val API_URL = "https://admin-panel.example/backend/admin_dashboard.php"
    /**
     * Read by fetchTimeSettings; the data array of its JSON reply fills timeList.
     */
    private val TIME_API_URL = "https://admin-panel.example/backend/get_times.php"
    /**
     * Hit once per onCreate by updateDbSchema; only sending the request matters, as the reply body
     * is never read.
     */
    private val SCHEMA_URL = "https://admin-panel.example/backend/update_schema.php"
    
    // Dashboard summary API
    private val SUMMARY_API_URL = "https://admin-panel.example/backend/get_admin_summary.php"
    
    // ★ Reset API URLs
    private val RESET_LIST_API_URL = "https://admin-panel.example/backend/reset_list_data.php"
    /**
     * Both reset endpoints are POSTed by performResetAction with no request body; which one runs
     * is chosen in showResetDataPopup.
     */
    private val RESET_ALL_API_URL = "https://admin-panel.example/backend/reset_all_data.php"

    // ★ Admin ကနေ User တွေဆီ Message ပို့ဖို့ API
    private val SEND_MESSAGE_API_URL = "https://admin-panel.example/backend/send_admin_message.php"

    /**
     * Times from the last successful time-list fetch, in server order; the popup menu and the
     * status text both look ids up here, so they find nothing until parseTimeSettings has run.
     */
    private var timeList = ArrayList<TimeSetting>()
    /**
     * -1 means no time is chosen; fetchDashboardData then leaves session_id out of the request.
     */
    private var selectedTimeId = -1
    /**
     * Always kept as yyyy-MM-dd with US digits, the form sent as the date parameter and stored
     * under selected_date.
     */
    private var selectedDate = ""
    /**
     * The same day as selectedDate kept as a Date, so the picker can open on it and the header can
     * format it as dd.MM.yyyy.
     */
    private var userSelectedDate: Date? = null
    /**
     * Main-thread handler that carries the auto-refresh loop; onDestroy removes every callback on
     * it.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)

        // Fired before any view is bound; it does not block, and nothing else waits for it to
        // finish.
        updateDbSchema()

        // UI ချိတ်ဆက်ခြင်း
        tvDate = findViewById(R.id.tvDate)
        tvTotalSales = findViewById(R.id.tvTotalSales)
        tvCommission = findViewById(R.id.tvCommission)
        tvCommissionLabel = findViewById(R.id.tvCommissionLabel)
        tvNetAmt = findViewById(R.id.tvNetAmt)
        
        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        layoutTimeSelect = findViewById(R.id.layoutTimeSelect)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        tvTimeStatus = findViewById(R.id.tvTimeStatus)
        btnDatePicker = findViewById(R.id.btnDatePicker)

        // Each launch starts on today's date, overwriting any date stored by an earlier session.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        userSelectedDate = Date()
        selectedDate = sdf.format(userSelectedDate!!)
        getSharedPreferences("AdminPrefs", MODE_PRIVATE).edit().putString("selected_date", selectedDate).apply()

        // ===== NAV MENU ICON = ORIGINAL COLOR =====
        navView.itemIconTintList = null

        // Logout = RED TEXT ONLY
        val logoutItem = navView.menu.findItem(R.id.nav_logout)
        // The span covers the whole title, so only the logout label turns red and its icon is left
        // alone.
        val logoutTitle = SpannableString(logoutItem.title)
        logoutTitle.setSpan(ForegroundColorSpan(Color.RED), 0, logoutTitle.length, 0)
        logoutItem.title = logoutTitle
        // =================================================================

        val btnOptions: ImageView = findViewById(R.id.btnOptions)
        val btnSend: ImageView = findViewById(R.id.btnSend)
        
        // The drawer slides from the end side, so every open and close here and in the menu
        // listener uses GravityCompat.END.
        btnOptions.setOnClickListener {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END)
            } else {
                drawerLayout.openDrawer(GravityCompat.END)
            }
        }

        // ★ Send Message Logic
        btnSend.setOnClickListener {
            showSendMessageDialog()
        }

        // ၁။ User Management
        findViewById<LinearLayout>(R.id.btnManageUser).setOnClickListener {
            startActivity(Intent(this, UserListActivity::class.java))
        }

        // ၃။ Ledger
        findViewById<LinearLayout>(R.id.btnLedger).setOnClickListener { 
            // Ledger, Overview, Account, Summary and My Account each get the application context
            // handed to AppState before they start; User management does not.
            AppState.setAppContext(applicationContext)
            startActivity(Intent(this, LedgerActivity::class.java))
        }

        // ၄။ Break -> Overview
        findViewById<LinearLayout>(R.id.btnBreak).setOnClickListener { 
            AppState.setAppContext(applicationContext)
            startActivity(Intent(this, OverviewActivity::class.java)) 
        }

        // ၅။ Account
        findViewById<LinearLayout>(R.id.btnAccount).setOnClickListener { 
            AppState.setAppContext(applicationContext)
            startActivity(Intent(this, AccountActivity::class.java)) 
        }

        // ၆။ Summary
        findViewById<LinearLayout>(R.id.btnSummary).setOnClickListener {
            AppState.setAppContext(applicationContext)
            startActivity(Intent(this, SummaryActivity::class.java))
        }

        // ၇။ My Account
        findViewById<LinearLayout>(R.id.btnMyAccount).setOnClickListener {
            AppState.setAppContext(applicationContext)
            startActivity(Intent(this, MyAccountActivity::class.java))
        }

        layoutTimeSelect.setOnClickListener { showTimeSelectionMenu() }
        
        btnDatePicker.setOnClickListener {
            showDatePicker()
        }

        // Whatever item is picked, the drawer is closed afterwards and the listener returns true
        // to mark the item handled.
        navView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_account -> {
                    startActivity(Intent(this, ProfileActivity::class.java))
                }
                R.id.nav_time -> startActivity(Intent(this, TimeSettingActivity::class.java))
                R.id.nav_closed_numbers -> startActivity(Intent(this, ClosedNumbersActivity::class.java))
                R.id.nav_front_numbers -> startActivity(Intent(this, FrontNumbersActivity::class.java))
                R.id.nav_winning_numbers -> {
                    // ✅ Winning Number Open
                    startActivity(Intent(this, WinningNumberActivity::class.java))
                }
                R.id.nav_reset_data -> {
                    showResetDataPopup()
                }
                // Plain logout only finishes this screen; unlike logoutAfterReset it clears no
                // preferences and opens no login screen.
                R.id.nav_logout -> finish()
            }
            drawerLayout.closeDrawer(GravityCompat.END)
            true
        }

        updateCurrentDate()
        // The time list comes back through a post to the main looper, which cannot run before
        // onCreate returns, so loadSavedTime below has already set selectedTimeId by the time
        // parseTimeSettings checks it.
        fetchTimeSettings()
        loadSavedTime()

        // ★ Dashboard Data စတင်ရယူခြင်း
        fetchDashboardData()

        // ★ Auto Refresh Data
        refreshHandler.post(object : Runnable {
            // Posted with no delay, so the first refresh runs right after onCreate returns; the
            // runnable then re-posts itself every 10000 ms.
            override fun run() {
                fetchDashboardData()
                refreshHandler.postDelayed(this, 10000) // ၁၀ စက္ကန့်တစ်ခါ Update လုပ်မယ်
            }
        })
    }

    /**
     * Both fetches also run here, so coming back from the time settings or any other screen shows
     * fresh times and totals; on first start this follows onCreate, which has already started
     * them.
     */
    override fun onResume() {
        super.onResume()
        fetchTimeSettings()
        fetchDashboardData()
    }

    // The auto refresh ends with the screen; a new one starts its own.
    override fun onDestroy() {
        refreshHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun updateDbSchema() {
        // A new executor per call; shutdown below still lets the queued task run and then lets the
        // thread end.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val url = java.net.URL(SCHEMA_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                // Reading responseCode is what sends the GET and waits for the reply; the value
                // itself is discarded and any failure is only logged.
                conn.responseCode
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun updateCurrentDate() {
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        // Falls back to today when no date is set, though onCreate always sets one.
        tvDate.text = userSelectedDate?.let { sdf.format(it) } ?: sdf.format(Date())
    }

    // ==========================================
    // ၁။ Time Settings API (get_times.php) ချိတ်ဆက်ခြင်း
    // ==========================================

    private fun fetchTimeSettings() {
        // Like every request in this screen, it runs on its own executor and posts its result back
        // through a main-looper Handler.
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())

        executor.execute {
            try {
                val url = java.net.URL(TIME_API_URL)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                // Non-200 replies and exceptions leave timeList and the UI as they were.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // Parsing happens on the main thread because it rewrites timeList and the
                    // status views.
                    handler.post { parseTimeSettings(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun parseTimeSettings(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Only a reply whose status is exactly success is used; anything else is ignored
            // without a message.
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // The raw array is kept under time_list in AdminPrefs, and SalesTimeStore's cache
                // is dropped on every successful fetch.
                getSharedPreferences("AdminPrefs", MODE_PRIVATE).edit().putString("time_list", dataArray.toString()).apply()
                com.synerel.two_d_admin.store.SalesTimeStore.clearCache()
                timeList.clear()
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    // A missing is_active counts as closed, and so does any value other than 1.
                    val isActive = if (item.has("is_active")) item.getInt("is_active") == 1 else false
                    timeList.add(
                        TimeSetting(
                            id = item.getInt("id"),
                            time = item.getString("time"),
                            commission = item.getInt("commission"),
                            ratio = item.getInt("ratio"),
                            isActive = isActive
                        )
                    )
                }
                
                // Keeps the current choice if it is still open. Otherwise the first open time in
                // list order takes over, is saved, and totals are refetched for it: with time 3
                // chosen but closed and times 1 (closed) and 2 (open) returned, time 2 becomes the
                // choice. If none is open, the old choice stays and only its status is redrawn.
                val currentSelected = timeList.find { it.id == selectedTimeId }
                if (currentSelected != null && currentSelected.isActive) {
                    updateStatusDisplay(selectedTimeId)
                } else {
                    val newActive = timeList.find { it.isActive }
                    if (newActive != null) {
                        selectedTimeId = newActive.id
                        updateSelectedTimeUI(newActive.time)
                        updateStatusDisplay(selectedTimeId)
                        saveSelectedTime(selectedTimeId, newActive.time)
                        fetchDashboardData()
                    } else if (selectedTimeId != -1) {
                        updateStatusDisplay(selectedTimeId)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showDatePicker() {
        // The dialog opens on the date last chosen, not necessarily today.
        val calendar = Calendar.getInstance()
        userSelectedDate?.let { calendar.time = it }
        
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DATE)

        val picker = DatePickerDialog(this, { _, y, m, d ->
            val newCal = Calendar.getInstance()
            // Months are zero-based in both the picker callback and Calendar.set, so m passes
            // through unchanged; hour and minute stay those of the current time.
            newCal.set(y, m, d)
            userSelectedDate = newCal.time
            // Locale.US keeps the digits ASCII whatever the device language, matching the format
            // onCreate stores.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = sdf.format(userSelectedDate!!)
            updateCurrentDate()
            
            // Selected Date ကို SharedPreferences တွင် သိမ်းဆည်း
            val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
            prefs.edit().putString("selected_date", selectedDate).apply()
            
            // Only the date changed, so the current time id is reused in the new request.
            fetchDashboardData()
            Toast.makeText(this, "ရက်စွဲ: ${formatDisplayDate(selectedDate)}", Toast.LENGTH_SHORT).show()
        }, year, month, day)
        
        // Dates after today cannot be picked.
        picker.datePicker.maxDate = System.currentTimeMillis()
        picker.show()
    }

    /**
     * Turns a yyyy-MM-dd string into dd.MM.yyyy for display; on a parse failure the input is
     * returned unchanged.
     */
    private fun formatDisplayDate(dbDate: String): String {
        return try {
            val sdfIn = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val sdfOut = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val date = sdfIn.parse(dbDate)
            sdfOut.format(date!!)
        } catch (e: Exception) {
            dbDate
        }
    }

    private fun showTimeSelectionMenu() {
        // A fresh menu is built on every tap from the current timeList.
        val popup = PopupMenu(this, layoutTimeSelect)
        if (timeList.isEmpty()) {
            Toast.makeText(this, "No times found", Toast.LENGTH_SHORT).show()
            return
        }

        for (item in timeList) {
            // The TimeSetting id is used as the menu item id so the click handler can read it back
            // from itemId; closed times are listed and selectable too.
            popup.menu.add(Menu.NONE, item.id, Menu.NONE, item.time)
        }

        popup.setOnMenuItemClickListener { menuItem ->
            val selectedItemTitle = menuItem.title.toString()
            // Choosing by hand runs the same steps as the automatic switch in parseTimeSettings:
            // label, status, saved choice, then new totals.
            selectedTimeId = menuItem.itemId
            updateSelectedTimeUI(selectedItemTitle)
            updateStatusDisplay(selectedTimeId)
            saveSelectedTime(selectedTimeId, selectedItemTitle)
            fetchDashboardData()
            true
        }
        popup.show()
    }

    /**
     * Green for an open time, red for a closed one, and blank when the id is not in timeList,
     * which also covers -1.
     */
    private fun updateStatusDisplay(timeId: Int) {
        val selectedItem = timeList.find { it.id == timeId }
        if (selectedItem != null) {
            if (selectedItem.isActive) {
                tvTimeStatus.text = "ရောင်းချိန် ဖွင့်ထားပါသည်"
                tvTimeStatus.setTextColor(android.graphics.Color.parseColor("#4CAF50"))
            } else {
                tvTimeStatus.text = "ရောင်းချိန် ပိတ်ထားပါသည်"
                tvTimeStatus.setTextColor(android.graphics.Color.RED)
            }
        } else {
            tvTimeStatus.text = ""
        }
    }

    /**
     * Id and label are saved together so loadSavedTime can show the label at startup, before any
     * network reply.
     */
    private fun saveSelectedTime(id: Int, time: String) {
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        prefs.edit().apply {
            putInt("selected_time_id", id)
            putString("selected_time_str", time)
            apply()
        }
    }

    private fun loadSavedTime() {
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        val savedTime = prefs.getString("selected_time_str", "")
        // Restores only the id and the label; the open or closed status waits for
        // parseTimeSettings.
        selectedTimeId = prefs.getInt("selected_time_id", -1)
        
        if (!savedTime.isNullOrEmpty()) {
            updateSelectedTimeUI(savedTime)
        } else {
            tvSelectedTime.text = "(Select Time)"
        }
    }

    private fun updateSelectedTimeUI(time: String) {
        tvSelectedTime.text = "($time)"
    }

    // ==========================================
    // ★ Dashboard API
    // ==========================================
    private fun fetchDashboardData() {
        // Each call uses its own executor, so calls from the loop, onResume and selection changes
        // can overlap; the check in the posted block keeps a reply for an older selection off the
        // screen.
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        // The selection is read here, on the main thread, and a reply for a selection that has
        // changed since is dropped.
        val timeId = selectedTimeId
        val date = selectedDate

        executor.execute {
            try {
                // Dynamic URL Building
                val params = mutableListOf<String>()
                
                // Example: time id 2 with a date gives
                // ?session_id=2&date=<selectedDate>&_ts=<millis>; with no time chosen only date
                // and _ts are sent. params always holds _ts, so the query part is always added.
                if (timeId != -1) params.add("session_id=$timeId")
                if (date.isNotEmpty()) params.add("date=$date")
                
                // ★ Timestamp parameter so each request URL is unique
                params.add("_ts=" + System.currentTimeMillis())
                
                val urlString = if (params.isNotEmpty()) "$SUMMARY_API_URL?${params.joinToString("&")}" else SUMMARY_API_URL
                
                val url = java.net.URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post { if (timeId == selectedTimeId && date == selectedDate) updateUI(response) }
                } else {
                    // Error toasts are not filtered by the current selection the way successful
                    // replies are.
                    handler.post { Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

/**
 * Fills the three amounts and the commission label from the reply's data object. The figures are
 * shown as the server sends them and nothing is computed here; a missing or non-integer field
 * throws, and the catch leaves the previous figures on screen.
 */
private fun updateUI(jsonString: String) {
    try {
        val json = JSONObject(jsonString)
        if (json.has("status") && json.getString("status") == "success") {
            val data = json.getJSONObject("data")

            val totalSales      = data.getInt("total_sales")
            val commissionRate  = data.getInt("commission_rate")
            val commissionAmt   = data.getInt("commission_amount")
            val netAmt          = data.getInt("net_amount")

            // Groups digits by thousands with no decimals, so 1234567 becomes 1,234,567, using the
            // default locale's separator.
            val fmt = DecimalFormat("#,###")

            // ── Total Sales ──────────────────────────────────────
            tvTotalSales.text = "${fmt.format(totalSales)} ကျပ်"

            // ── Commission (rate shown in the label) ─────────────
            tvCommissionLabel.text = "ကော်မရှင်ခ (${commissionRate}%)"
            tvCommission.text = "${fmt.format(commissionAmt)} ကျပ်"

            // ── Net Amount ───────────────────────────────────────
            tvNetAmt.text = "${fmt.format(netAmt)} ကျပ်"
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

    // ==========================================
    // ★ Reset Data Logic
    // ==========================================

    private fun showResetDataPopup() {
        // Inflated with a null parent, since the dialog supplies its own frame.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_reset_data, null)
        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
        
        val dialog = builder.create()
        
        val btnClearList = dialogView.findViewById<Button>(R.id.btnClearList)
        val btnResetAll = dialogView.findViewById<Button>(R.id.btnResetAll)

        // Each button closes this chooser before opening the confirmation, and passes along the
        // endpoint that the confirmation will call.
        btnClearList.setOnClickListener {
            dialog.dismiss()
            showConfirmationDialog(
                "စာရင်း သီးသန့်ရှင်းရန်",
                "Admin App နှင့် User App ရှိ စာရင်းများအားလုံးကို ဖျက်ပစ်မှာ သေချာပါသလား?",
                RESET_LIST_API_URL
            )
        }

        btnResetAll.setOnClickListener {
            dialog.dismiss()
            showConfirmationDialog(
                "အသစ်ကပြန်စမယ်",
                "Data များအားလုံး (စာရင်းများ၊ အချက်အလက်များ) ကို ဖျက်ပြီး အစမှပြန်စမှာ သေချာပါသလား?",
                RESET_ALL_API_URL
            )
        }

        dialog.show()
    }

    /**
     * Only the positive button starts the reset; the negative button or dismissing the dialog does
     * nothing.
     */
    private fun showConfirmationDialog(title: String, message: String, apiUrl: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("အတည်ပြုသည်") { _, _ ->
                performResetAction(apiUrl)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    private fun performResetAction(apiUrl: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        
        // Not cancelable, so the user waits for the reply; every path below, whether success,
        // server error or exception, dismisses it on the main thread.
        val pd = ProgressDialog(this)
        pd.setMessage("Processing...")
        pd.setCancelable(false)
        pd.show()

        executor.execute {
            try {
                val url = java.net.URL(apiUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                // The POST carries no body; only the endpoint decides what is reset.
                conn.connectTimeout = 10000

                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        pd.dismiss()
                        try {
                            val json = JSONObject(responseText)
                            // Caches are wiped only after the server reports success; otherwise
                            // the server's message, or a fallback text, is shown and the app stays
                            // on this screen.
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "အောင်မြင်စွာ ဆောင်ရွက်ပြီးပါပြီ", Toast.LENGTH_LONG).show()
                                
                                // အလုပ်လုပ်ပြီးတာနဲ့ App Data တွေ အကုန်ဖျက်မယ်
                                clearLocalCaches()
                                
                                // Data Reset ချပြီးရင် Login ပြန်သွားခိုင်းမယ်
                                logoutAfterReset()
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "Error occurred"
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this, "Response Error: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    handler.post {
                        pd.dismiss()
                        Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                handler.post {
                    pd.dismiss()
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Clears the BreakData, AdminPrefs and broker_store preference files and both stores;
     * AdminPrefs loses selected_date, time_list and the saved time choice.
     */
    private fun clearLocalCaches() {
        getSharedPreferences("BreakData", MODE_PRIVATE).edit().clear().apply()
        getSharedPreferences("AdminPrefs", MODE_PRIVATE).edit().clear().apply()
        
        // BrokerStore ရဲ့ SharedPreferences ကို ရှင်းမယ်
        getSharedPreferences("broker_store", MODE_PRIVATE).edit().clear().apply()

        // ★ Account/Broker Data အကုန် ဖျက်မယ်
        BrokerStore.clearAll() 
        // WinningNumberStore needs a Context here, while BrokerStore.clearAll takes none.
        WinningNumberStore.clearAll(this)
    }

    private fun showSendMessageDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("📨 Send Message to All Users")

        // === Multiline EditText ဆောက်လိုက်ပါပြီ ===
        val inputMessage = EditText(this).apply {
            hint = "Enter your message here..."
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            maxLines = 10
            setPadding(50, 30, 50, 30)
        }
        
        builder.setView(inputMessage)

        builder.setPositiveButton("Send") { dialog, _ ->
            val message = inputMessage.text.toString().trim()
            if (message.isNotEmpty()) {
                sendMessage(message)
            } else {
                Toast.makeText(this, "Message cannot be empty", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Posts the message on a background thread and reports the outcome with a toast; no connect
     * timeout is set here, unlike the other requests.
     */
    private fun sendMessage(message: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())

        executor.execute {
            try {
                val url = java.net.URL(SEND_MESSAGE_API_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The text is form-encoded as UTF-8, so a b&c is sent as message=a+b%26c.
                val postData = "message=" + java.net.URLEncoder.encode(message, "UTF-8")
                val outputStream = conn.outputStream
                outputStream.write(postData.toByteArray(Charsets.UTF_8))
                outputStream.flush()
                outputStream.close()

                // Only the status code is checked; the reply body is never read.
                val responseCode = conn.responseCode
                handler.post {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Toast.makeText(this, "✅ Message sent to all users!", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "❌ Failed to send message (Error: $responseCode)", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                handler.post {
                    Toast.makeText(this, "❌ Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Clears AdminPrefs again, then starts login with NEW_TASK and CLEAR_TASK so the whole back
     * stack, this screen included, is removed and Back cannot return here.
     */
    private fun logoutAfterReset() {
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        prefs.edit().clear().apply()

        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
