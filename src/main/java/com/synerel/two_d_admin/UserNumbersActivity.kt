/*
 * Shows one user's numbers and amounts as a table for a session and date, loaded from a backend as
 * JSON, and lets the admin copy them as text. onCreate reads the user from the intent and the
 * session and date from "AdminPrefs", builds the views, then starts fetchNumbers. fetchNumbers
 * does the HTTP GET on a background thread and passes the body to parseNumbers on the UI thread.
 * parseNumbers rebuilds the table and fills numbersData, which copyToClipboard reads, so copying
 * before a load gives only the header lines and a zero total.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class UserNumbersActivity : AppCompatActivity() {

    private lateinit var tableLayout: TableLayout
    private lateinit var tvTotal: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnCopy: ImageView
    private lateinit var tvTitle: TextView

    private var userId: Int = 0
    private var userName: String = ""
    private var sessionId: Int = 0
    private var selectedDate: String = ""

    /**
     * Filled only by parseNumbers, in the order of the server's data array, so it mirrors the
     * table's data rows.
     */
    private val numbersData = mutableListOf<Triple<Int, String, Int>>() // index, number, amount

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_numbers)

        userId = intent.getIntExtra("user_id", 0)
        userName = intent.getStringExtra("user_name") ?: ""

        // Get session and date from SharedPreferences
        val sharedPref = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        sessionId = sharedPref.getInt("selected_time_id", 0)
        selectedDate = sharedPref.getString("selected_date", "") ?: ""

        // If no date selected, use today
        if (selectedDate.isEmpty()) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = dateFormat.format(Date())
        }

        // initViews must run before fetchNumbers, since parseNumbers writes to the lateinit
        // tableLayout and tvTotal and would throw if they were unassigned.
        initViews()
        fetchNumbers()
    }

    private fun initViews() {
        tableLayout = findViewById(R.id.tableLayout)
        tvTotal = findViewById(R.id.tvTotal)
        btnBack = findViewById(R.id.btnBack)
        btnCopy = findViewById(R.id.btnCopy)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = "${userName} - ဂဏန်းများ"

        btnBack.setOnClickListener { finish() }
        btnCopy.setOnClickListener { copyToClipboard() }
    }

    /**
     * Android does not allow network I/O on the main thread, so the request runs on a plain Thread
     * and every view change is posted back with runOnUiThread.
     */
    private fun fetchNumbers() {
        Thread {
            var conn: HttpURLConnection? = null
            try {
                var urlString = "https://admin-backend.example/backend/get_user_all_numbers.php?user_id=$userId"

                // Add session_id if > 0
                if (sessionId > 0) {
                    urlString += "&session_id=$sessionId"
                }

                // Add date if selected
                if (selectedDate.isNotEmpty()) {
                    urlString += "&date=$selectedDate"
                }

                val url = URL(urlString)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // inputStream throws for HTTP error statuses such as 404 or 500, which sends
                // control to the catch block, where the exception message is shown instead.
                val response = conn.inputStream.bufferedReader().readText()

                runOnUiThread {
                    parseNumbers(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * A missing key or malformed body throws and is caught below with a toast; if that happens
     * inside the loop, the table and numbersData keep the rows added so far.
     */
    private fun parseNumbers(response: String) {
        try {
            val json = JSONObject(response)
            val status = json.getString("status")

            // Any other status shows the server's "message", or "Error" when that key is absent,
            // and leaves the table as it was.
            if (status == "success") {
                val dataArray = json.getJSONArray("data")
                val grandTotal = json.getInt("grand_total")

                // Clearing both first stops rows from piling up as duplicates when a response is
                // parsed again.
                numbersData.clear()
                tableLayout.removeAllViews()

                // Add header row
                addHeaderRow()

                // Add data rows
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val index = item.getInt("index")
                    val number = item.getString("number")
                    val amount = item.getInt("amount")

                    numbersData.add(Triple(index, number, amount))
                    addDataRow(index, number, amount)
                }

                // Update total
                val formatter = DecimalFormat("#,###")
                tvTotal.text = "စုစုပေါင်း: ${formatter.format(grandTotal)} Ks"

            } else {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addHeaderRow() {
        val row = TableRow(this)
        row.setBackgroundColor(0xFF1976D2.toInt())
        row.setPadding(8, 12, 8, 12)

        val headers = listOf("စဉ်", "ဂဏန်းများ", "ငွေပမာဏ")
        // With widths of 0, the weights split the row 0.5:1:1, so the index column takes a fifth
        // of the width; addDataRow uses the same weights so the columns line up.
        val weights = listOf(0.5f, 1f, 1f)

        for (i in headers.indices) {
            val tv = TextView(this).apply {
                text = headers[i]
                setTextColor(Color.WHITE)
                textSize = 14f
                gravity = Gravity.CENTER
                layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i])
            }
            row.addView(tv)
        }

        tableLayout.addView(row)
    }

    private fun addDataRow(index: Int, number: String, amount: Int) {
        val row = TableRow(this)
        // Shading follows the server's index, not the loop position: an even index such as 2 gets
        // light grey and an odd one such as 1 gets white.
        row.setBackgroundColor(if (index % 2 == 0) 0xFFF5F5F5.toInt() else Color.WHITE)
        row.setPadding(8, 10, 8, 10)

        val formatter = DecimalFormat("#,###")

        // Index
        TextView(this).apply {
            text = index.toString()
            setTextColor(0xFF333333.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f)
            row.addView(this)
        }

        // Number
        TextView(this).apply {
            text = number
            setTextColor(0xFF333333.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            row.addView(this)
        }

        // Amount
        TextView(this).apply {
            text = formatter.format(amount)
            setTextColor(0xFF333333.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            row.addView(this)
        }

        tableLayout.addView(row)
    }

    /**
     * Builds tab-separated lines from numbersData and sums the total here from the rows, so
     * amounts 1000 and 2500 give "3,500" instead of using grand_total.
     */
    private fun copyToClipboard() {
        val sb = StringBuilder()
        sb.append("$userName - ဂဏန်းများ\n")
        sb.append("━━━━━━━━━━━━━━━━━━━━\n")
        sb.append("စဉ်\tဂဏန်း\tငွေပမာဏ\n")
        sb.append("━━━━━━━━━━━━━━━━━━━━\n")

        var total = 0
        val formatter = DecimalFormat("#,###")

        for ((index, number, amount) in numbersData) {
            sb.append("$index\t$number\t${formatter.format(amount)}\n")
            total += amount
        }

        sb.append("━━━━━━━━━━━━━━━━━━━━\n")
        sb.append("စုစုပေါင်း: ${formatter.format(total)} Ks")

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Numbers", sb.toString())
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "ကော်ပီကူးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
}
