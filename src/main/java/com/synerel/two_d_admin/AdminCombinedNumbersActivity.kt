/*
 * Loads a sub-user's numbers and amounts from a backend endpoint on a background thread, shows
 * them as table rows with a server-supplied grand total, and can copy the same list to the
 * clipboard as tab-separated text. The sub-user id and name are read from the launching intent in
 * onCreate before any fetch runs. fetchNumbers runs from onCreate and again from every onResume,
 * which also follows onCreate on first start, and posts the body back to the main thread. There,
 * parseNumbers rebuilds both the table views and numbersData together, and copyToClipboard reads
 * only numbersData, so it reflects the last successful parse.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.concurrent.Executors
import org.json.JSONObject

class AdminCombinedNumbersActivity : AppCompatActivity() {
    
    private lateinit var tableLayout: TableLayout
    private lateinit var tvTotal: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnCopy: ImageView
    private lateinit var tvTitle: TextView
    
    /**
     * Stays 0 when the intent has no "sub_user_id"; the value goes into the query string as is.
     */
    private var subUserId: Int = 0
    /**
     * Empty when the intent has no "sub_user_name"; it is used in both the title and the copied
     * header.
     */
    private var subUserName: String = ""
    private val BASE_URL = "https://backend.example/backend/"
    
    // Store numbers data for copy
    private var numbersData = mutableListOf<Triple<Int, String, Int>>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_combined_numbers)
        
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        
        initViews()
        fetchNumbers()
    }
    
    override fun onResume() {
        super.onResume()
        fetchNumbers()
    }
    
    private fun initViews() {
        tableLayout = findViewById(R.id.tableLayout)
        tvTotal = findViewById(R.id.tvTotal)
        btnBack = findViewById(R.id.btnBack)
        btnCopy = findViewById(R.id.btnCopy)
        tvTitle = findViewById(R.id.tvTitle)
        
        // Needs subUserName already set, which is why onCreate reads the intent before calling
        // initViews.
        tvTitle.text = "$subUserName - ဂဏန်းများ"
        
        btnBack.setOnClickListener {
            finish()
        }
        
        btnCopy.setOnClickListener {
            copyToClipboard()
        }
    }
    
    private fun fetchNumbers() {
        // Each call makes its own single-thread executor, so the fetches from onCreate and
        // onResume can run at the same time, and whichever response posts last decides the table.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("${BASE_URL}get_combined_numbers.php?sub_user_id=$subUserId")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                
                // readText blocks until the whole body arrives; for HTTP error statuses
                // getInputStream throws, which ends in the catch block's Toast instead of a parse.
                val response = connection.getInputStream().bufferedReader().use { it.readText() }
                
                // Views may only be touched on the main looper, so parsing and table building are
                // posted there.
                handler.post {
                    parseNumbers(response)
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on both success and failure, so the connection is released either way.
                connection?.disconnect()
            }
        }
        // shutdown lets the already submitted task finish and then lets the thread end; it does
        // not cancel the request.
        executor.shutdown()
    }
    
    private fun parseNumbers(response: String) {
        try {
            // A blank body is rejected here because JSONObject would otherwise throw on it.
            if (response.isBlank()) {
                Toast.makeText(this, "Empty Response", Toast.LENGTH_SHORT).show()
                return
            }
            
            val json = JSONObject(response)
            // Only "success" rebuilds anything; any other status keeps the previous rows and
            // numbersData.
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // The total shown comes from the server, while copyToClipboard sums the row
                // amounts itself, so the two can differ.
                val grandTotal = json.getInt("grand_total")
                
                // Clear previous data
                numbersData.clear()
                // Both are cleared together so list and rows stay in step; a missing key later in
                // the loop throws into the catch and leaves both partly filled.
                tableLayout.removeAllViews()
                
                // Add header row
                addHeaderRow()
                
                // Add data rows
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val number = item.getString("number")
                    val amount = item.getInt("amount")
                    
                    // Indexes are 1-based: the first JSON item becomes row 1.
                    numbersData.add(Triple(i + 1, number, amount))
                    addDataRow(i + 1, number, amount)
                }
                
                // Set total
                val df = DecimalFormat("#,###")
                // "#,###" groups thousands, e.g. 1234567 shows as "1,234,567".
                tvTotal.text = "စုစုပေါင်း: ${df.format(grandTotal)} Ks"
                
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
        // The hex literal is a Long, so toInt turns it into the signed ARGB int the view expects.
        row.setBackgroundColor(0xFF1976D2.toInt())
        row.setPadding(8, 12, 8, 12)
        
        val headers = listOf("စဉ်", "ဂဏန်းများ", "ငွေပမာဏ")
        // With width 0, the weights split the row 0.5:1:1, i.e. 20%, 40%, 40%; addDataRow uses the
        // same weights so columns line up.
        val weights = listOf(0.5f, 1f, 1f)
        
        for (i in headers.indices) {
            val tv = TextView(this)
            tv.text = headers[i]
            tv.setTextColor(Color.WHITE)
            tv.textSize = 14f
            tv.gravity = android.view.Gravity.CENTER
            
            val params = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weights[i])
            tv.layoutParams = params
            row.addView(tv)
        }
        
        tableLayout.addView(row)
    }
    
    private fun addDataRow(index: Int, number: String, amount: Int) {
        val row = TableRow(this)
        // Even indexes (2, 4, ...) get the grey shade and odd ones white.
        row.setBackgroundColor(if (index % 2 == 0) 0xFFF5F5F5.toInt() else Color.WHITE)
        row.setPadding(8, 10, 8, 10)
        
        val df = DecimalFormat("#,###")
        
        val tvIndex = TextView(this)
        tvIndex.text = index.toString()
        tvIndex.setTextColor(0xFF333333.toInt())
        tvIndex.textSize = 14f
        tvIndex.gravity = android.view.Gravity.CENTER
        tvIndex.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f)
        row.addView(tvIndex)
        
        val tvNumber = TextView(this)
        tvNumber.text = number
        tvNumber.setTextColor(0xFF333333.toInt())
        tvNumber.textSize = 14f
        tvNumber.gravity = android.view.Gravity.CENTER
        tvNumber.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(tvNumber)
        
        val tvAmount = TextView(this)
        tvAmount.text = df.format(amount)
        tvAmount.setTextColor(0xFF333333.toInt())
        tvAmount.textSize = 14f
        tvAmount.gravity = android.view.Gravity.CENTER
        tvAmount.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(tvAmount)
        
        tableLayout.addView(row)
    }
    
    private fun copyToClipboard() {
        val sb = StringBuilder()
        sb.appendLine("$subUserName - ဂဏန်းများ")
        sb.appendLine("━━━━━━━━━━━━━━━━━━━━")
        sb.appendLine("စဉ်\tဂဏန်း\tငွေပမာဏ")
        sb.appendLine("━━━━━━━━━━━━━━━━━━━━")
        
        val df = DecimalFormat("#,###")
        // An Int, so a sum past Int.MAX_VALUE wraps to a negative number.
        var total = 0
        
        for ((index, number, amount) in numbersData) {
            // One tab-separated line per entry, e.g. index 1, number "12", amount 5000 gives
            // "1\t12\t5,000".
            sb.appendLine("$index\t$number\t${df.format(amount)}")
            total += amount
        }
        
        sb.appendLine("━━━━━━━━━━━━━━━━━━━━")
        sb.append("စုစုပေါင်း: ${df.format(total)} Ks")
        
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "Numbers" is only the clip label; the content is the plain text built above, which has
        // just the header and total when numbersData is empty.
        val clip = ClipData.newPlainText("Numbers", sb.toString())
        clipboard.setPrimaryClip(clip)
        
        Toast.makeText(this, "ကော်ပီကူးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
}
