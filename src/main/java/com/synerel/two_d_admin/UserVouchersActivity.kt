/*
 * Shows one user's vouchers for the admin-selected session and date. The user id and name come
 * from the launching intent. Both onCreate and onResume reload the session id and date from the
 * "AdminPrefs" preferences, falling back to today, then call fetchVouchers. fetchVouchers runs a
 * GET on a background thread and hands the raw body to parseVouchers on the UI thread.
 * parseVouchers rebuilds voucherList, switches between the list and the empty message, and opens
 * UserVoucherDetailActivity when a row is tapped.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.readText
import org.json.JSONObject

class UserVouchersActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvEmpty: TextView

    private var userId: Int = 0
    private var userName: String = ""
    /**
     * A value of 0 or less means no session filter, and fetchVouchers then leaves out the
     * session_id parameter.
     */
    private var sessionId: Int = 0
    private var selectedDate: String = ""
    /**
     * Only parseVouchers, on the UI thread, clears and refills this list, and each adapter is
     * built on it.
     */
    private val voucherList = ArrayList<UserVoucher>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_vouchers)

        userId = intent.getIntExtra("user_id", 0)
        userName = intent.getStringExtra("user_name") ?: ""
        
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""
        
        // A missing or empty stored date falls back to the device's current day in yyyy-MM-dd
        // form, so the date filter is sent.
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = sdf.format(Date())
        }

        // initViews must run before fetchVouchers so the views are bound before the UI-thread
        // callback writes to them.
        initViews()
        fetchVouchers()
    }

    override fun onResume() {
        super.onResume()
        // Session and date may have changed elsewhere; reload them before refreshing
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""
        
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = sdf.format(Date())
        }
        fetchVouchers()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvEmpty = findViewById(R.id.tvEmpty)

        tvTitle.text = "$userName - ဘောင်ချာများ"

        btnBack.setOnClickListener {
            finish()
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun fetchVouchers() {
        Thread {
            var connection: HttpURLConnection? = null
            try {
                // Only the filters that are set get appended: userId 5 with sessionId 3 gives
                // "?user_id=5&session_id=3&date=" followed by the date.
                var urlStr = "https://api.example/backend/get_user_all_vouchers.php?user_id=$userId"
                if (sessionId > 0) {
                    urlStr += "&session_id=$sessionId"
                }
                if (selectedDate.isNotEmpty()) {
                    urlStr += "&date=$selectedDate"
                }
                val url = URL(urlStr)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Both timeouts are in milliseconds, so a stalled connect or read fails after 10
                // seconds and ends in the catch block.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // Reading inputStream performs the request, and an HTTP status of 400 or above
                // throws here, so it is shown as a toast instead of being parsed.
                val inputStream = connection.inputStream
                val response = inputStream.bufferedReader().use { it.readText() }

                // Views may only be touched on the main thread, so parsing and list updates are
                // posted there.
                runOnUiThread {
                    parseVouchers(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    private fun parseVouchers(response: String) {
        try {
            val json = JSONObject(response)
            // getString throws if "status" is absent, which leads to the parse-error toast rather
            // than the message branch.
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                voucherList.clear()

                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // Fields read with get* are required, and a missing or mistyped one throws and
                    // stops the whole parse. sub_user_name and sub_user_display_id fall back to ""
                    // and 0.
                    val voucher = UserVoucher(
                        id = obj.getInt("id"),
                        subUserId = obj.getInt("sub_user_id"),
                        subUserName = obj.optString("sub_user_name", ""),
                        subUserDisplayId = obj.optInt("sub_user_display_id", 0),
                        voucherNo = obj.getInt("voucher_no"),
                        totalAmount = obj.getDouble("total_amount"),
                        createdAt = obj.getString("created_at"),
                        itemCount = obj.getInt("item_count")
                    )
                    voucherList.add(voucher)
                }

                if (voucherList.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    
                    // Each successful load with rows builds a new adapter, and a tap passes the
                    // voucher id, sub-user name and voucher number to the detail screen.
                    val adapter = UserVoucherAdapter(voucherList) { voucher ->
                        val intent = Intent(this, UserVoucherDetailActivity::class.java)
                        intent.putExtra("voucher_id", voucher.id)
                        intent.putExtra("sub_user_name", voucher.subUserName)
                        intent.putExtra("voucher_no", voucher.voucherNo)
                        startActivity(intent)
                    }
                    recyclerView.adapter = adapter
                }
            } else {
                // Falls back to "Error" when the server sends no "message".
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
