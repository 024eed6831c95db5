/*
 * Shows one broker record as a voucher. The header holds the broker name, the formatted date, the
 * sales time name and the clock time, followed by each number and amount sorted from highest
 * amount down and the summed total. The record is looked up in BrokerStore from the intent extras;
 * if the broker name or the record is not found, onCreate returns after setting the layout,
 * leaving the views without data. A copy icon puts the same rows and total on the clipboard as
 * plain text.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import java.text.SimpleDateFormat
import java.util.Locale

class BrokerVoucherDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_detail)

        val brokerName = intent.getStringExtra("brokerName") ?: return
        val recordDate = intent.getStringExtra("recordDate")
        val recordTimeOfDay = intent.getStringExtra("recordTimeOfDay")
        val recordTimestamp = intent.getStringExtra("recordTimestamp")
        // The display index only labels the copied text and falls back to 1 when the extra is
        // absent.
        val recordDisplayIndex = intent.getIntExtra("recordDisplayIndex", 1)

        // With both date and time of day, the first matching record is used, and the timestamp
        // narrows the match only when it was sent. Otherwise the recordIndex extra is used, with
        // -1 when it is absent.
        val record = if (recordDate != null && recordTimeOfDay != null) {
            BrokerStore.getBrokerRecords(brokerName).firstOrNull { r ->
                r.date == recordDate &&
                r.timeOfDay == recordTimeOfDay &&
                (recordTimestamp == null || r.timestamp == recordTimestamp)
            }
        } else {
            val recordIndex = intent.getIntExtra("recordIndex", -1)
            BrokerStore.getRecord(brokerName, recordIndex)
        } ?: return

        // Resolve time-of-day name for display
        val times = SalesTimeStore.getSalesTimes(this)
        val timeMap = times.associateBy { it.id }
        val resolvedTimeName = timeMap[record.timeOfDay]?.name ?: record.timeOfDay

        val tvHeaderName = findViewById<TextView>(R.id.tvHeaderName)
        tvHeaderName.text = "\u1021\u1019\u100a\u103a : $brokerName"

        // Records with an empty timestamp show only the sales time name inside the brackets.
        val headerDate = if (record.timestamp.isNotEmpty()) {
            "${formatDate(record.date)} ( ${resolvedTimeName} ${to12h(record.timestamp)} )"
        } else {
            "${formatDate(record.date)} ( ${resolvedTimeName} )"
        }
        val tvHeaderDate = findViewById<TextView>(R.id.tvHeaderDate)
        tvHeaderDate.text = "\u101b\u1000\u103a\u1005\u103d\u1032  :  $headerDate"

        // Recycler with high → low by amount
        val rv: RecyclerView = findViewById(R.id.rvDetail)
        // Items are number and amount pairs, and sorting on the amount turns 500, 200, 800 into
        // 800, 500, 200. The anonymous adapter reads this fixed list, so the rows never change
        // after onCreate.
        val list = record.items.sortedByDescending { it.second }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = object : RecyclerView.Adapter<VH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_number_row, parent, false)
                return VH(v)
            }
            override fun getItemCount(): Int = list.size
            override fun onBindViewHolder(holder: VH, position: Int) {
                val item = list[position]
                holder.num.text = item.first
                holder.amount.text = item.second.toString()
            }
        }

        // The shown total sums the same list the rows display.
        val total = list.sumOf { it.second }
        findViewById<TextView>(R.id.tvTotal).text = total.toString()

        // Copy current voucher details to clipboard
        val ivCopyVoucher = findViewById<ImageView>(R.id.ivCopyVoucher)
        ivCopyVoucher.setOnClickListener {
            val total = list.sumOf { it.second }
            val sb = StringBuilder()
            // The copied text is the display index and time name, a blank line, one number=amount
            // line per row in sorted order, a blank line, then a labelled total with grouped
            // digits.
            sb.append("$recordDisplayIndex - $resolvedTimeName").append('\n')
            sb.append('\n')
            list.forEach { (number, amount) ->
                sb.append("$number=$amount").append('\n')
            }
            sb.append('\n')
            val formatted = "%,d".format(total)
            sb.append("\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038 $formatted").append('\n')
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("voucher", sb.toString()))
            Toast.makeText(
                this,
                "\u1000\u1031\u102c\u103a\u1015\u102e\u101a\u1030\u1015\u102e\u1038\u1015\u102b\u1015\u102e",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Turns a yyyy-MM-dd string into dd.MM.yyyy by reversing its three dash-separated parts. With
     * fewer than three parts the index lookup throws, and the input comes back unchanged.
     */
    private fun formatDate(date: String): String {
        return try {
            val p = date.split("-")
            "${p[2]}.${p[1]}.${p[0]}"
        } catch (e: Exception) { date }
    }

    /**
     * Converts a 24-hour HH:mm:ss string to h:mm:ss and returns the input unchanged if it does not
     * parse.
     */
    private fun to12h(ts: String): String {
        return try {
            val inF = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val outF = SimpleDateFormat("h:mm:ss", Locale.getDefault())
            val d = inF.parse(ts)
            outF.format(d!!)
        } catch (e: Exception) { ts }
    }

    /**
     * Holds the number and amount views of one item_number_row row for the anonymous adapter.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.tvNum)
        val amount: TextView = v.findViewById(R.id.tvAmount)
    }
}
