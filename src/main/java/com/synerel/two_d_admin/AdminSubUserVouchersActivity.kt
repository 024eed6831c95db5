/*
 * Lists one sub-user's vouchers for the selected date and sales time, and lets the admin open or
 * delete each one. onResume calls fetchVouchers, which runs a GET on a background executor and
 * posts the body to parseVouchers on the main thread. parseVouchers rebuilds the adapter. A row
 * tap opens the keypad in add-to-voucher mode, and a delete tap opens a confirm dialog. A
 * confirmed delete posts to the server and, on success, calls fetchVouchers again, so the list is
 * reloaded from the server rather than edited in place.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_admin.store.SellerPrefs
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class AdminSubUserVouchersActivity : AppCompatActivity() {

    private val BASE_URL = "https://voucher-admin.example/backend/"

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Read from the intent in onCreate, with 0 or "" when missing; subUserId goes into each fetch
     * URL, and all three are forwarded to the keypad on a row tap.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    private var parentUserId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same views as a user's voucher list: back, title, empty text and the list.
        setContentView(R.layout.activity_user_vouchers)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)

        recyclerView = findViewById(R.id.recyclerView)
        tvEmpty = findViewById(R.id.tvEmpty)
        findViewById<TextView>(R.id.tvTitle).text = "$subUserName - ဘောင်ချာများ"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        // No fetch here: onResume runs right after onCreate and loads the list.
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    /** Loads on start and again on return from the keypad. */
    override fun onResume() {
        super.onResume()
        fetchVouchers()
    }

    private fun fetchVouchers() {
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // A value of 0, or a missing key, leaves the session filter off the URL.
        val sessionId = prefs.getInt("selected_time_id", 0)
        val selectedDate = SellerPrefs.getSelectedDate(this)

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Example: sub-user 5 and session 2 build
                // get_sub_user_vouchers.php?sub_user_id=5&date=<selected date>&session_id=2; with
                // session 0 the last parameter is dropped.
                var urlStr = "${BASE_URL}get_sub_user_vouchers.php?sub_user_id=$subUserId&date=$selectedDate"
                if (sessionId > 0) urlStr += "&session_id=$sessionId"

                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Both timeouts are 10 seconds; a timeout or an HTTP error status throws and ends
                // in the catch with a network toast.
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                handler.post { parseVouchers(response) }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread, since fetchVouchers posts it, so it may touch views directly.
     */
    private fun parseVouchers(response: String) {
        try {
            val json = JSONObject(response)
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val voucherList = mutableListOf<AdminVoucherItem>()
                // A row missing any of the five fields throws, which skips the adapter update
                // below and leaves the previous list on screen under a parse-error toast.
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    voucherList.add(
                        AdminVoucherItem(
                            id = obj.getInt("id"),
                            voucherNo = obj.getInt("voucher_no"),
                            itemCount = obj.getInt("item_count"),
                            totalAmount = obj.getDouble("total_amount"),
                            createdAt = obj.getString("created_at")
                        )
                    )
                }

                // The adapter is replaced even when the list is empty, so rows from an earlier
                // load are cleared while the empty text shows.
                tvEmpty.visibility = if (voucherList.isEmpty()) View.VISIBLE else View.GONE
                recyclerView.adapter = AdminVoucherItemAdapter(
                    voucherList,
                    onClick = { voucher ->
                        // The keypad adds its items to this voucher instead of making a new one.
                        val intent = Intent(this, AdminKeypadActivity::class.java).apply {
                            putExtra("voucher_id", voucher.id)
                            putExtra("is_add_to_voucher", true)
                            putExtra("sub_user_id", subUserId)
                            putExtra("sub_user_name", subUserName)
                            putExtra("parent_user_id", parentUserId)
                        }
                        startActivity(intent)
                    },
                    onDelete = { voucher -> showDeleteConfirmation(voucher) }
                )
            } else {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteConfirmation(voucher: AdminVoucherItem) {
        AlertDialog.Builder(this)
            .setTitle("ဘောင်ချာဖျက်မည်")
            .setMessage("#${String.format("%02d", voucher.voucherNo)} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ -> deleteVoucher(voucher.id) }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Sends only voucher_id, so deletion goes by the voucher's id, not its displayed number.
     */
    private fun deleteVoucher(voucherId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val conn = URL("${BASE_URL}delete_voucher.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write("voucher_id=$voucherId")
                writer.flush()
                writer.close()

                val response = conn.inputStream.bufferedReader().use { it.readText() }
                handler.post {
                    try {
                        val json = JSONObject(response)
                        if (json.getString("status") == "success") {
                            Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                            // Reloads from the server instead of removing the row locally;
                            // fetchVouchers starts its own executor from this main-thread block.
                            fetchVouchers()
                        } else {
                            Toast.makeText(this, json.optString("message", "ဖျက်၍မရပါ"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }
}
