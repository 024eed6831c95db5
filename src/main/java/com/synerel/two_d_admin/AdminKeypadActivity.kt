/*
 * Lets an admin key in two-digit numbers with an amount for each, collects them in a list, and
 * posts the list to a server, either as a new voucher for a sub user or as items added to an
 * existing voucher. The digit buttons feed onNumberClick, which writes to the number or to the
 * amount depending on isEnteringAmount. Equal switches to the amount, and Enter commits the pair
 * to itemsList and resets both fields. updateItemList redraws the list and the running total after
 * each add or delete. saveVoucher sends a snapshot of the list on a background thread, then
 * reports on the main thread and closes the screen on success.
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
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AdminKeypadActivity : AppCompatActivity() {

    private lateinit var tvDisplay: TextView
    private lateinit var tvAmount: TextView
    private lateinit var tvItemList: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnSave: Button

    /**
     * False while the two-digit number is typed and true while its amount is typed; only Equal
     * sets it and only Enter clears it.
     */
    private var isEnteringAmount = false
    private var currentNumber = ""
    private var currentAmount = ""

    /**
     * Committed entries as (two-digit number, amount) pairs, kept in entry order so Delete can
     * drop the newest one.
     */
    private val itemsList = mutableListOf<Pair<String, Int>>()

    private var subUserId = 0
    private var subUserName = ""
    private var parentUserId = 0
    /**
     * Together with isAddToVoucher, this picks the endpoint in saveVoucher; items are added to an
     * existing voucher only when the flag is set and this id is above 0.
     */
    private var voucherId = 0
    private var isAddToVoucher = false

    private val BASE_URL = "https://voucher-api.example/backend/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_keypad)

        // Missing extras fall back to 0, an empty name or false, which sends saveVoucher down the
        // new-voucher path.
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        voucherId = intent.getIntExtra("voucher_id", 0)
        isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)

        initViews()
        setupKeypad()
    }

    private fun initViews() {
        tvDisplay = findViewById(R.id.tvDisplay)
        tvAmount = findViewById(R.id.tvAmount)
        tvItemList = findViewById(R.id.tvItemList)
        btnBack = findViewById(R.id.btnBack)
        btnSave = findViewById(R.id.btnSave)

        findViewById<TextView>(R.id.tvTitle).text = subUserName

        btnBack.setOnClickListener { finish() }
        btnSave.setOnClickListener {
            // An empty list never starts a request; a toast is shown instead.
            if (itemsList.isNotEmpty()) saveVoucher() else Toast.makeText(this, "စာရင်းထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupKeypad() {
        val buttonIds = listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)
        // The ids are listed btn0 to btn9, so each button's index is the digit it types.
        for ((index, id) in buttonIds.withIndex()) findViewById<Button>(id).setOnClickListener { onNumberClick(index.toString()) }

        // Once a two-digit number is entered, switch to entering its amount
        findViewById<Button>(R.id.btnEqual).setOnClickListener {
            if (!isEnteringAmount && currentNumber.length == 2) {
                isEnteringAmount = true
                tvDisplay.text = currentNumber
            }
        }

        findViewById<Button>(R.id.btnEnter).setOnClickListener {
            if (currentNumber.length == 2 && currentAmount.isNotEmpty()) {
                // Up to ten digits fit in currentAmount, but an amount above the Int range fails
                // to parse, becomes 0 and is not added.
                val amt = currentAmount.toIntOrNull() ?: 0
                if (amt > 0) {
                    itemsList.add(Pair(currentNumber, amt))
                    updateItemList()
                    currentNumber = ""
                    currentAmount = ""
                    isEnteringAmount = false
                    tvDisplay.text = ""
                    tvAmount.text = "0"
                }
            }
        }

        findViewById<Button>(R.id.btnClear).setOnClickListener {
            // Clears only the field being edited, so a number whose amount is being typed stays in
            // place.
            if (isEnteringAmount) { currentAmount = ""; tvAmount.text = "0" }
            else { currentNumber = ""; tvDisplay.text = "" }
        }

        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            // Removes the last committed entry, not the digits being typed.
            if (itemsList.isNotEmpty()) {
                itemsList.removeAt(itemsList.size - 1)
                updateItemList()
            }
        }
    }

    private fun onNumberClick(num: String) {
        if (isEnteringAmount) {
            // Extra digits beyond ten are ignored; for example, typing 1, 2, 5, 0, 0 shows 12,500
            // because of the grouping pattern.
            if (currentAmount.length < 10) {
                currentAmount += num
                val formatter = DecimalFormat("#,###")
                tvAmount.text = formatter.format(currentAmount.toLongOrNull() ?: 0L)
            }
        } else if (currentNumber.length < 2) {
            currentNumber += num
            tvDisplay.text = currentNumber
        }
    }

    /**
     * Rebuilds the whole text on each call; for example, ("05", 1000) and ("47", 2500) give the
     * lines "05 = 1,000" and "47 = 2,500", and the Save label shows a total of 3,500.
     */
    private fun updateItemList() {
        val sb = StringBuilder()
        val formatter = DecimalFormat("#,###")
        var total = 0
        for ((n, a) in itemsList) { sb.append("$n = ${formatter.format(a)}\n"); total += a }
        tvItemList.text = sb.toString()
        btnSave.text = "သိမ်း (${formatter.format(total)} Ks)"
    }

    private fun saveVoucher() {
        // Save stays off until the reply, so a second tap cannot post the same items again. The
        // items are copied here, so Delete or Enter during the request do not change what is sent.
        btnSave.isEnabled = false
        val items = itemsList.toList()
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url: URL
                val postData: String

                if (isAddToVoucher && voucherId > 0) {
                    url = URL(BASE_URL + "add_voucher_items.php")
                    val jsonArr = JSONArray()
                    for ((n, a) in items) { val o = JSONObject(); o.put("number", n); o.put("amount", a); jsonArr.put(o) }
                    // Each item goes out as an object with number and amount, e.g.
                    // items=[{"number":"05","amount":1000}].
                    postData = "voucher_id=$voucherId&items=$jsonArr"
                } else {
                    url = URL(BASE_URL + "add_voucher.php")
                    val jsonArr = JSONArray()
                    for ((n, a) in items) { val o = JSONObject(); o.put("number", n); o.put("amount", a); jsonArr.put(o) }
                    postData = "sub_user_id=$subUserId&items=$jsonArr"
                }

                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val w = OutputStreamWriter(conn.outputStream)
                w.write(postData)
                w.flush()
                w.close()

                // HttpURLConnection throws here for an error status, so a server failure reaches
                // the outer catch and is shown as a network error.
                val result = conn.inputStream.bufferedReader().readText()
                conn.disconnect()

                // The reply is handled on the main thread because it touches views and may finish
                // the activity.
                handler.post {
                    try {
                        val json = JSONObject(result)
                        if (json.getString("status") == "success") {
                            Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            btnSave.isEnabled = true
                            // Any status other than success re-enables Save so the same list can
                            // be sent again.
                            Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) { btnSave.isEnabled = true; Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) { e.printStackTrace(); handler.post { btnSave.isEnabled = true; Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() } }
        }
        // The task already queued still runs; shutdown only stops the executor from taking new
        // work, so its thread can end afterwards.
        executor.shutdown()
    }
}
