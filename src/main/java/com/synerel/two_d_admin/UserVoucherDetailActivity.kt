/*
 * Shows one voucher's details, fetched from a backend by voucher id, and lets the user copy them
 * as plain text. onCreate reads the id and a fallback name from the launching intent, binds the
 * views and starts a fetch. onResume starts another fetch, so the screen reloads every time it
 * comes back to the front. fetchVoucherDetail runs a blocking GET on a new thread and passes the
 * raw body to parseVoucherDetail on the UI thread. That method fills the header views, rebuilds
 * one row per item through addItemRow and keeps the parsed items in itemsList, which
 * copyToClipboard later reads.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class UserVoucherDetailActivity : AppCompatActivity() {

    private lateinit var tvName: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvVoucherNo: TextView
    private lateinit var itemsContainer: android.widget.LinearLayout
    private lateinit var tvTotal: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnCopy: ImageView

    /**
     * Defaults to 0 when the intent has no "voucher_id" extra, and it is then sent in the query
     * unchanged.
     */
    private var voucherId = 0
    private var subUserName = ""
    private var voucherNo = 0
    /**
     * Holds the items from the last successful parse, so the clipboard text matches the rows on
     * screen.
     */
    private val itemsList = arrayListOf<VoucherItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_voucher_detail)

        voucherId = intent.getIntExtra("voucher_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        voucherNo = intent.getIntExtra("voucher_no", 0)

        initViews()
        fetchVoucherDetail()
    }

    override fun onResume() {
        // onResume also runs right after onCreate, so the first display sends two requests. Each
        // parse clears the old rows first, which keeps repeated responses from doubling them.
        super.onResume()
        // Refresh data when coming back to this screen
        fetchVoucherDetail()
    }

    private fun initViews() {
        tvName = findViewById(R.id.tvName)
        tvDate = findViewById(R.id.tvDate)
        tvVoucherNo = findViewById(R.id.tvVoucherNo)
        itemsContainer = findViewById(R.id.itemsContainer)
        tvTotal = findViewById(R.id.tvTotal)
        btnBack = findViewById(R.id.btnBack)
        btnCopy = findViewById(R.id.btnCopy)

        btnBack.setOnClickListener { finish() }
        btnCopy.setOnClickListener { copyToClipboard() }
    }

    private fun fetchVoucherDetail() {
        // Network I/O is not allowed on the main thread, so the request runs on a plain background
        // thread. Views are touched only inside runOnUiThread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("https://voucher-admin.example/backend/get_voucher_detail.php?voucher_id=$voucherId")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both limits are in milliseconds, so a stalled connect or read fails after 10
                // seconds and lands in the catch.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // For an HTTP error status, reading inputStream throws an IOException. The user
                // then sees the error toast, and nothing is parsed.
                val response = conn.inputStream.bufferedReader().readText()

                runOnUiThread {
                    parseVoucherDetail(response)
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

    private fun parseVoucherDetail(response: String) {
        try {
            // A body of zero length is reported separately, before JSONObject would fail on it.
            if (response.isEmpty()) {
                Toast.makeText(this, "Empty Response", Toast.LENGTH_SHORT).show()
                return
            }

            val json = JSONObject(response)
            // Any status other than "success" shows the server's "message", or "Error" if it has
            // none. A missing required key throws a JSONException, which the outer catch reports
            // as a parse error.
            if (json.getString("status") == "success") {
                val voucher = json.getJSONObject("voucher")
                val items = json.getJSONArray("items")
                val total = json.getInt("total_amount")

                // Display voucher info, falling back to the name passed in the intent
                val newSubUserName = voucher.optString("sub_user_name", subUserName)
                tvName.text = "အမည် : $newSubUserName"
                tvVoucherNo.text = "ဘောင်ချာ နံပတ် : ${voucher.getInt("voucher_no")}"

                // Display date with time
                try {
                    val dateStr = voucher.getString("created_at")
                    val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // parse throws ParseException rather than returning null, so the `!!` below
                    // only satisfies the type. A bad format drops into the fallback instead.
                    val date = inputFormat.parse(dateStr)

                    val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())

                    // The "hh" pattern gives a 12-hour clock, so an hour of 14 prints as 02,
                    // followed by the locale's AM/PM marker.
                    val formattedDate = dateFormat.format(date!!)
                    val formattedTime = timeFormat.format(date)

                    tvDate.text = "နေ.စွဲ : $formattedDate ( $formattedTime )"
                } catch (e: Exception) {
                    // Shows the raw server string. If "created_at" is missing, this getString
                    // throws again and the outer catch handles it.
                    tvDate.text = "နေ.စွဲ : ${voucher.getString("created_at")}"
                }

                // Clear and add items
                itemsContainer.removeAllViews()
                itemsList.clear()

                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val voucherItem = VoucherItem(
                        id = item.getInt("id"),
                        number = item.getString("number"),
                        amount = item.getInt("amount"),
                        isHighlighted = item.optInt("is_highlighted", 0)
                    )
                    itemsList.add(voucherItem)
                    // A row is highlighted only when "is_highlighted" is exactly 1. A missing key
                    // counts as 0.
                    addItemRow(voucherItem.number, voucherItem.amount, voucherItem.isHighlighted == 1)
                }

                // Display total
                val df = DecimalFormat("#,###")
                // The header total comes from the server's "total_amount", not from the items. The
                // grouping pattern turns 12500 into "12,500", using the default locale's
                // separator.
                tvTotal.text = "စုစုပေါင်း                    ${df.format(total)} Ks"

            } else {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addItemRow(number: String, amount: Int, isHighlighted: Boolean) {
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            val padding = 16
            // These padding values are raw pixels and are not scaled for screen density.
            setPadding(padding, 8, padding, 8)

            if (isHighlighted) {
                setBackgroundColor(0xFFFFEB3B.toInt())
            }
        }

        val df = DecimalFormat("#,###")

        val tvNumber = TextView(this).apply {
            text = number
            setTextColor(0xFF333333.toInt())
            textSize = 16f
            // Both cells use zero width with weight 1, so the number and the amount each take half
            // of the row.
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            gravity = android.view.Gravity.CENTER
        }

        val tvAmount = TextView(this).apply {
            text = df.format(amount)
            setTextColor(0xFF333333.toInt())
            textSize = 16f
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            gravity = android.view.Gravity.CENTER
        }

        row.addView(tvNumber)
        row.addView(tvAmount)
        itemsContainer.addView(row)
    }

    private fun copyToClipboard() {
        val sb = StringBuilder()
        // Header lines are copied from what the TextViews show. Before any load succeeds, that is
        // whatever text the layout sets, and the item list is empty.
        sb.append("${tvName.text}\n")
        sb.append("${tvDate.text}\n")
        sb.append("${tvVoucherNo.text}\n\n")
        sb.append("ဂဏန်းများ\t\tငွေပမာဏ\n")
        sb.append("━━━━━━━━━━━━━━━━━━━━\n")

        val df = DecimalFormat("#,###")

        // This total is summed from itemsList and is not taken from "total_amount", so the
        // clipboard text can differ from tvTotal.
        var total = 0
        itemsList.forEach { item ->
            sb.append("${item.number}\t\t\t${df.format(item.amount)}\n")
            total += item.amount
        }

        sb.append("━━━━━━━━━━━━━━━━━━━━\n")
        sb.append("စုစုပေါင်း: ${df.format(total)} Ks")

        // The clip replaces the current primary clip. "Voucher" is only its label.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Voucher", sb.toString()))
        Toast.makeText(this, "ကော်ပီကူးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    /**
     * The item id is parsed but never shown, and isHighlighted keeps the server's integer rather
     * than a Boolean.
     */
    data class VoucherItem(
        val id: Int,
        val number: String,
        val amount: Int,
        val isHighlighted: Int
    )
}
