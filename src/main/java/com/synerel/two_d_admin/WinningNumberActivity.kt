/*
 * Shows an admin screen that lists the winning numbers for one date and lets the user add or
 * delete them. onCreate wires the list, the back button and the add button. loadWinningNumbers
 * then picks the date from the "AdminPrefs" preferences, or today if none is stored. A background
 * request fills the list, and if it yields nothing the local WinningNumberStore cache is used
 * instead. Adding runs a sales-time picker, then a two-digit input dialog, then
 * WinningNumberStore.saveWinningNumber. Deleting runs a confirmation dialog. Both pass
 * loadWinningNumbers as the store's callback, so the list refreshes afterwards.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.WinningNumberStore
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class WinningNumberActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvEmpty: TextView
    /**
     * The adapter holds this same list by reference, so it is cleared and refilled in place rather
     * than replaced. Every change must be followed by notifyDataSetChanged.
     */
    private val winningNumbers = mutableListOf<WinningNumberItem>()
    private lateinit var adapter: WinningNumberAdapter

    /**
     * One row of the list; date is the yyyy-MM-dd text taken from the server item, the requested
     * date, or the cache lookup date.
     */
    data class WinningNumberItem(
        val sessionId: String,
        val sessionName: String,
        val number: String,
        val date: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_winning_number)

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        tvEmpty = findViewById(R.id.tvEmpty)

        recyclerView.layoutManager = LinearLayoutManager(this)
        /**
         * A row's delete button hands that row to the confirmation dialog.
         */
        adapter = WinningNumberAdapter(winningNumbers) { item ->
            showDeleteConfirmation(item)
        }
        recyclerView.adapter = adapter

        btnBack.setOnClickListener { finish() }
        fabAdd.setOnClickListener { showAddWinningNumberDialog() }

        /**
         * onResume also calls loadWinningNumbers, so a first launch starts two server requests;
         * each posts its own result and the later post decides what is shown.
         */
        loadWinningNumbers()
    }

    override fun onResume() {
        super.onResume()
        loadWinningNumbers()
    }

    private fun loadWinningNumbers() {
        // Notifying right after clearing stops RecyclerView from binding positions that no longer
        // exist while the request runs.
        winningNumbers.clear()
        adapter.notifyDataSetChanged()
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // Both a missing and an empty stored date fall back to today. Locale.US gives the
        // yyyy-MM-dd digits that onBindViewHolder parses back.
        var selectedDate = prefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }
        // Load from server first
        loadWinningNumbersFromServer(selectedDate)
    }

    private fun loadWinningNumbersFromServer(date: String) {
        // A fresh executor per call; calling shutdown after execute lets the queued task finish
        // and then lets the thread end.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val tempList = mutableListOf<WinningNumberItem>()
            var connection: HttpURLConnection? = null
            try {
                val urlStr = "https://backend.example/backend/get_winning_numbers.php?date=$date"
                connection = URL(urlStr).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // A non-200 reply, a status other than "success" or a missing data array leaves
                // tempList empty, which triggers the cache fallback below.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    if (json.has("status") && json.getString("status") == "success") {
                        val dataArray = json.optJSONArray("data")
                        if (dataArray != null) {
                            for (i in 0 until dataArray.length()) {
                                val obj = dataArray.getJSONObject(i)
                                // getString throws when session_id or number is missing, which
                                // ends the loop. Items parsed before that one stay in tempList and
                                // are still shown.
                                val sessionId = obj.getString("session_id")
                                val sessionName = obj.optString("session_name", "")
                                val number = obj.getString("number")
                                val itemDate = obj.optString("date", date)

                                tempList.add(WinningNumberItem(
                                    sessionId = sessionId,
                                    sessionName = if (sessionName.isNotBlank()) sessionName else "ရောင်းချိန် $sessionId",
                                    number = number,
                                    date = itemDate
                                ))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }

            // The list and views are touched only from the main looper, so the parsed rows are
            // handed over in a posted block.
            Handler(Looper.getMainLooper()).post {
                winningNumbers.clear()
                winningNumbers.addAll(tempList)
                // If server returned nothing, try loading from local cache as fallback
                if (winningNumbers.isEmpty()) {
                    // The cache fills winningNumbers directly before the notify below, so one
                    // notify covers either source.
                    loadFromLocalCache(date)
                }
                adapter.notifyDataSetChanged()
                // The empty label appears only when both the server and the cache gave no rows.
                tvEmpty.visibility = if (winningNumbers.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        executor.shutdown()
    }

    private fun loadFromLocalCache(date: String) {
        val numbers = WinningNumberStore.getAllWinningNumbers(this)
        // The cache maps date to a map of session id to number; a date with no entry yields no
        // rows. Row order follows that map's iteration.
        val dateNumbers = numbers[date] ?: emptyMap<String, String>()
        dateNumbers.forEach { (sessionId, number) ->
            val sessionName = getSessionNameById(sessionId)
            winningNumbers.add(WinningNumberItem(sessionId, sessionName, number, date))
        }
    }

    /**
     * Scans the cached "time_list" JSON for a matching id and returns its "time". The id is read
     * as an int and turned back to text, so a session id "07" does not match id 7. No list, no
     * match or a parse error gives the generic label.
     */
    private fun getSessionNameById(sessionId: String): String {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val timeListJson = prefs.getString("time_list", null)
        if (timeListJson != null) {
            try {
                val arr = JSONArray(timeListJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val id = obj.getInt("id").toString()
                    if (id == sessionId) return obj.getString("time")
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        return "ရောင်းချိန်"
    }

    private fun showAddWinningNumberDialog() {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val timeListJson = prefs.getString("time_list", null)

        val salesTimesList = mutableListOf<Pair<String, String>>()

        // The cached time list is tried first. A parse error partway keeps the pairs already read,
        // and only an empty result moves on to SalesTimeStore.
        if (timeListJson != null) {
            try {
                val arr = JSONArray(timeListJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val id = obj.getInt("id").toString()
                    val time = obj.getString("time")
                    salesTimesList.add(Pair(id, time))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (salesTimesList.isEmpty()) {
            SalesTimeStore.getSalesTimes(this).forEach { salesTime ->
                salesTimesList.add(Pair(salesTime.id, salesTime.name))
            }
        }

        // With no sales times stored locally, the picker waits for the server list; the early
        // return keeps the local picker from also opening.
        if (salesTimesList.isEmpty()) {
            Toast.makeText(this, "ရောင်းချိန် ရှာနေပါသည်...", Toast.LENGTH_SHORT).show()
            fetchSalesTimesFromServer { list ->
                // The screen may have closed while the request ran, and a dialog needs a live one.
                if (isFinishing || isDestroyed) return@fetchSalesTimesFromServer
                if (list.isEmpty()) {
                    Toast.makeText(this, "ရောင်းချိန် မရှိသေးပါ", Toast.LENGTH_SHORT).show()
                } else {
                    showSalesTimePickerDialog(list)
                }
            }
            return
        }

        showSalesTimePickerDialog(salesTimesList)
    }

    private fun showSalesTimePickerDialog(salesTimesList: List<Pair<String, String>>) {
        // Names keep the list's order, so the tapped index picks the matching id and name pair.
        val names = salesTimesList.map { it.second }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("🏆 ရောင်းချိန် ရွေးပါ")
            .setItems(names) { _, which ->
                val (id, name) = salesTimesList[which]
                showNumberInputDialog(id, name)
            }
            .setNegativeButton("ပယ်ဖျက်", null)
            .show()
    }

    private fun fetchSalesTimesFromServer(callback: (List<Pair<String, String>>) -> Unit) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val list = mutableListOf<Pair<String, String>>()
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://backend.example/backend/get_times.php")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    if (json.has("status") && json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            // Here the id is taken as a string, while the cached path reads it
                            // with getInt.
                            list.add(Pair(obj.getString("id"), obj.getString("time")))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            // The callback is posted even on failure, with an empty list, so the caller's "none
            // yet" toast also covers network and parse errors.
            Handler(Looper.getMainLooper()).post { callback(list) }
        }
        executor.shutdown()
    }

    private fun showNumberInputDialog(sessionId: String, sessionName: String) {
        val editText = EditText(this).apply {
            hint = "ထွက်ဂဏန်း (00-99)"
            inputType = InputType.TYPE_CLASS_NUMBER
            // The number keyboard and the two-character limit narrow the input, but the save
            // handler still checks the text.
            filters = arrayOf(InputFilter.LengthFilter(2))
            setPadding(50, 30, 50, 30)
        }

        AlertDialog.Builder(this)
            .setTitle("🏆 $sessionName ထွက်ဂဏန်း")
            .setView(editText)
            .setPositiveButton("သိမ်းမယ်") { _, _ ->
                val number = editText.text.toString().trim()
                // "42" is saved as is and "7" is padded to "07"; an empty field or a non-digit
                // character only shows the toast, and the dialog closes either way.
                if (number.length == 2 && number.all { it.isDigit() }) {
                    saveWinningNumber(sessionId, sessionName, number)
                } else if (number.length == 1 && number.all { it.isDigit() }) {
                    saveWinningNumber(sessionId, sessionName, "0$number")
                } else {
                    Toast.makeText(this, "ဂဏန်း ၂ လုံးထည့်ပါ (00-99)", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("ပယ်ဖျက်", null)
            .show()
    }

    private fun saveWinningNumber(sessionId: String, sessionName: String, number: String) {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // Uses the same date rule as loadWinningNumbers, so the number is saved under the date the
        // list is showing.
        var selectedDate = prefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }

        // The store keeps the number locally and sends it to the server; the list reloads once the
        // server has answered, so it shows the saved number.
        WinningNumberStore.saveWinningNumber(this, selectedDate, sessionId, number) { loadWinningNumbers() }
        // The toast appears at once, before the store's callback has reloaded the list.
        Toast.makeText(this, "$sessionName ထွက်ဂဏန်း: $number သိမ်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    private fun showDeleteConfirmation(item: WinningNumberItem) {
        AlertDialog.Builder(this)
            .setTitle("ဖျက်မှာလား?")
            .setMessage("${item.sessionName} ထွက်ဂဏန်း ${item.number} ကို ဖျက်မှာလား?")
            .setPositiveButton("ဖျက်မယ်") { _, _ ->
                WinningNumberStore.deleteWinningNumber(this, item.date, item.sessionId) { loadWinningNumbers() }
                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("မဖျက်ဘူး", null)
            .show()
    }

    /**
     * Reads the activity's winningNumbers through items and reports delete taps to onDelete; it
     * keeps no copy of the rows.
     */
    inner class WinningNumberAdapter(
        private val items: List<WinningNumberItem>,
        private val onDelete: (WinningNumberItem) -> Unit
    ) : RecyclerView.Adapter<WinningNumberAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvSessionName: TextView = view.findViewById(R.id.tvSessionName)
            val tvNumber: TextView = view.findViewById(R.id.tvNumber)
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val btnDelete: ImageButton = view.findViewById(R.id.btnDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_winning_number, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvSessionName.text = "🏆 ${item.sessionName}"
            holder.tvNumber.text = item.number
            // Turns yyyy-MM-dd into dd-MM-yyyy, so a stored "2000-01-31" shows as "31-01-2000".
            // Text that cannot be parsed is shown as stored.
            val displayDate = try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                inputFormat.parse(item.date)?.let { outputFormat.format(it) } ?: item.date
            } catch (e: Exception) { item.date }
            holder.tvDate.text = displayDate
            // The listener is set again on every bind, so a recycled holder deletes the row it now
            // shows, not an earlier one.
            holder.btnDelete.setOnClickListener { onDelete(item) }
        }

        /**
         * Counts the shared list directly, which is why every change to it must be notified before
         * the next layout.
         */
        override fun getItemCount(): Int = items.size
    }
}
