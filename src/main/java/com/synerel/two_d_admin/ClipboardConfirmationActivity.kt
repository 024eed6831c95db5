/*
 * Shows a voucher parsed from pasted text for one sub-user and saves it when confirmed. onCreate
 * takes the ParseResult from the intent, lists each raw item and the total, and wires Confirm to
 * saveVoucher. saveVoucher builds a JSON array of the items on a background executor and posts it
 * with the sub-user id to add_voucher.php. The reply is handled on the main thread: success closes
 * the screen, and anything else leaves it open with a toast.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.synerel.two_d_admin.utils.ParseResult
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ClipboardConfirmationActivity : AppCompatActivity() {

    private val BASE_URL = "https://voucher-api.example/backend/"

    /**
     * Set once in onCreate (0 if missing) and read by saveVoucher's background task.
     */
    private var subUserId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_confirmation)

        // The pasted items, already parsed by the sub-user list.
        val parseResult = intent.getSerializableExtra("parse_result") as ParseResult
        subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        // Used only in the title; the save request carries no session.
        val sessionName = intent.getStringExtra("session_name") ?: ""

        findViewById<TextView>(R.id.tvTitle).text = "$subUserName - $sessionName"

        // Listed like the keypad's items, e.g. "12 = 1,500".
        val formatter = DecimalFormat("#,###")
        // The "#,###" pattern groups thousands and shows no fraction digits, so 1500 prints as
        // 1,500.
        findViewById<TextView>(R.id.tvItemList).text =
            parseResult.rawItems.joinToString("\n") { "${it.number} = ${formatter.format(it.amount)}" }
        findViewById<TextView>(R.id.tvTotal).text = "စုစုပေါင်း: ${formatter.format(parseResult.totalAmount)} Ks"

        // Back leaves without saving.
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener { saveVoucher(parseResult) }
    }

    private fun saveVoucher(parseResult: ParseResult) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val jsonArr = JSONArray()
                // Each item becomes an object with "number" and "amount"; the array's JSON text is
                // then placed in the form as the items field.
                for (item in parseResult.rawItems) { val o = JSONObject(); o.put("number", item.number); o.put("amount", item.amount); jsonArr.put(o) }

                val conn = URL(BASE_URL + "add_voucher.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val w = OutputStreamWriter(conn.outputStream)
                w.write("sub_user_id=$subUserId&items=$jsonArr")
                w.flush()
                w.close()

                // An HTTP error status makes inputStream throw, which reaches the outer catch as a
                // network error.
                val result = conn.inputStream.bufferedReader().readText()
                conn.disconnect()

                handler.post {
                    try {
                        val json = JSONObject(result)
                        if (json.getString("status") == "success") {
                            Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) { Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) { e.printStackTrace(); handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() } }
        }
        executor.shutdown()
    }
}
