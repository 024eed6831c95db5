/*
 * Shows the numbers and amounts placed by one sub-user as a table, with a grand total and a
 * copy-to-clipboard option. onCreate takes the sub-user id and name from the intent and the
 * session and date from "AdminPrefs", using today when no date is stored, then builds the views
 * and starts the fetch. fetchNumbers sends a GET on a background thread and hands the body to
 * parseNumbers on the UI thread. parseNumbers rebuilds the table and refills numbersData, which
 * copyToClipboard later turns into text. Copying before a load succeeds gives only the headings
 * and a zero total.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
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

class AdminSubUserNumbersActivity : AppCompatActivity() {

    private val BASE_URL = "https://twod-admin.example/backend/"

    private lateinit var tableLayout: TableLayout
    private lateinit var tvTotal: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnCopy: ImageView
    private lateinit var tvTitle: TextView

    /**
     * Stays 0 when the intent has no "sub_user_id" extra, and the request is still sent with that
     * value.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    private var sessionId: Int = 0
    private var selectedDate: String = ""
    /**
     * Holds (index, number, amount) from the last successful parse, in server order. It is only
     * touched on the UI thread.
     */
    private var numbersData: MutableList<Triple<Int, String, Int>> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_sub_user_numbers)

        // Get data from intent
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        // Get session and date from SharedPreferences
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // 0 means no session is chosen, and fetchNumbers then leaves session_id out of the query.
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""

        // If no date selected, use today
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = sdf.format(Date())
        }

        // initViews must come first, because parseNumbers writes to the lateinit tableLayout and
        // tvTotal.
        initViews()
        fetchNumbers()
    }

    private fun initViews() {
        tableLayout = findViewById(R.id.tableLayout)
        tvTotal = findViewById(R.id.tvTotal)
        btnBack = findViewById(R.id.btnBack)
        btnCopy = findViewById(R.id.btnCopy)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = "$subUserName - ဂဏန်းများ"

        btnBack.setOnClickListener { finish() }
        btnCopy.setOnClickListener { copyToClipboard() }
    }

    private fun fetchNumbers() {
        // Android forbids network calls on the main thread, so the request runs on a plain Thread,
        // and every UI change goes back through runOnUiThread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // For sub-user 5 and session 2, the URL is
                // get_combined_numbers.php?sub_user_id=5&session_id=2&date=<selectedDate>.
                var urlString = "${BASE_URL}get_combined_numbers.php?sub_user_id=$subUserId"

                if (sessionId > 0) {
                    urlString += "&session_id=$sessionId"
                }
                if (selectedDate.isNotEmpty()) {
                    urlString += "&date=$selectedDate"
                }

                val url = URL(urlString)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // For an HTTP status of 400 or above, inputStream throws an IOException, so server
                // errors reach the catch block and show as a toast.
                val stream = conn.inputStream
                val response = stream.bufferedReader().readText()

                runOnUiThread {
                    parseNumbers(response)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on success and on failure, so the connection is always released.
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Expects a JSON object with "status", a "data" array of {index, number, amount} and
     * "grand_total". A missing key or wrong type throws a JSONException, which the catch below
     * shows as "Parse Error".
     */
    private fun parseNumbers(response: String) {
        try {
            if (response.isBlank()) {
                Toast.makeText(this, "Empty Response", Toast.LENGTH_SHORT).show()
                return
            }

            val root = JSONObject(response)
            // Any status other than "success" leaves the table as it was and shows the server's
            // "message", or "Error" when that is absent.
            if (root.getString("status") == "success") {
                val dataArray = root.getJSONArray("data")
                val grandTotal = root.getInt("grand_total")

                // Clear old data
                numbersData.clear()
                tableLayout.removeAllViews()

                // Add header row
                addHeaderRow()

                // Add data rows
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    val index = obj.getInt("index")
                    val number = obj.getString("number")
                    val amount = obj.getInt("amount")

                    numbersData.add(Triple(index, number, amount))
                    addDataRow(index, number, amount)
                }

                // Set total
                val df = DecimalFormat("#,###")
                tvTotal.text = "စုစုပေါင်း: ${df.format(grandTotal)} Ks"

            } else {
                val message = root.optString("message", "Error")
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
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

        val headers = listOf("စဥ်", "ဂဏန်းများ", "ငွေပမာဏ")
        // With width 0 and weights 0.5/1/1, the first column gets 0.5/2.5 = 20% of the row and the
        // others 40% each. addDataRow uses the same weights, so its cells line up under these
        // headings.
        val weights = listOf(0.5f, 1f, 1f)

        headers.forEachIndexed { index, text ->
            val tv = TextView(this)
            tv.text = text
            tv.setTextColor(Color.WHITE)
            tv.textSize = 14f
            tv.gravity = android.view.Gravity.CENTER
            val params = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weights[index])
            tv.layoutParams = params
            row.addView(tv)
        }

        tableLayout.addView(row)
    }

    private fun addDataRow(index: Int, number: String, amount: Int) {
        val row = TableRow(this)
        // Shading follows the parity of the server's index, not the row's position, so gaps in the
        // indices break the alternation.
        row.setBackgroundColor(if (index % 2 == 0) 0xFFF5F5F5.toInt() else Color.WHITE)
        row.setPadding(8, 10, 8, 10)

        val df = DecimalFormat("#,###")
        val data = listOf(index.toString(), number, df.format(amount))
        val weights = listOf(0.5f, 1f, 1f)

        data.forEachIndexed { idx, text ->
            val tv = TextView(this)
            tv.text = text
            tv.setTextColor(0xFF333333.toInt())
            tv.textSize = 14f
            tv.gravity = android.view.Gravity.CENTER
            val params = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weights[idx])
            tv.layoutParams = params
            row.addView(tv)
        }

        tableLayout.addView(row)
    }

    /**
     * For rows (1,"12",1000) and (2,"34",2500), this gives the lines "1\t12\t1,000" and
     * "2\t34\t2,500", then a total of "3,500 Ks" summed from numbersData.
     */
    private fun copyToClipboard() {
        val sb = StringBuilder()
        sb.append("$subUserName - ဂဏန်းများ\n")
        sb.append("━━━━━━━━━━━━━━━━━━━━\n")
        sb.append("စဥ်\tဂဏန်း\tငွေပမာဏ\n")
        sb.append("━━━━━━━━━━━━━━━━━━━━\n")

        val df = DecimalFormat("#,###")
        var totalAll = 0
        numbersData.forEach { (index, number, amount) ->
            sb.append("$index\t$number\t${df.format(amount)}\n")
            totalAll += amount
        }

        sb.append("━━━━━━━━━━━━━━━━━━━━\n")
        sb.append("စုစုပေါင်း: ${df.format(totalAll)} Ks")

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Numbers", sb.toString())
        // setPrimaryClip replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "ကော်ပီကူးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
}
