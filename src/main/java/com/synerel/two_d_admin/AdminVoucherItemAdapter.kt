/*
 * Binds a list of admin voucher items into RecyclerView rows built from item_admin_voucher. Each
 * row shows a zero-padded voucher number, the item count, a grouped total, and the creation time
 * split into a date line and a 12-hour clock line. Row taps and delete-icon taps go straight back
 * to the two callbacks given at construction, so the caller owns any list change and the redraw
 * that follows.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

class AdminVoucherItemAdapter(
    private val voucherList: List<AdminVoucherItem>,
    private val onClick: (AdminVoucherItem) -> Unit,
    private val onDelete: (AdminVoucherItem) -> Unit
) : RecyclerView.Adapter<AdminVoucherItemAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvVoucherNo: TextView = view.findViewById(R.id.tvVoucherNo)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val tvItemCount: TextView = view.findViewById(R.id.tvItemCount)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val btnDelete: ImageView = view.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_voucher, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = voucherList[position]
        // The pattern #,### groups thousands, so a total of 1234567 prints as 1,234,567 before the
        // KS suffix is added.
        val formatter = DecimalFormat("#,###")

        // ✅ Voucher No format: 01, 02, 03...
        holder.tvVoucherNo.text = "#" + String.format("%02d", item.voucherNo)
        holder.tvItemCount.text = "\u1002\u100f\u1014\u103a\u1038 ${item.itemCount} \u1001\u102f"
        holder.tvTotal.text = "${formatter.format(item.totalAmount)} KS"

        // ✅ Parse and format date & time
        try {
            // createdAt is read as yyyy-MM-dd HH:mm:ss. If it parses, the date line shows
            // dd.MM.yyyy and the time line shows h:mm a in the US locale, so 18:30:00 shows as
            // 6:30 PM. If it fails or yields null, the raw string goes on the date line and the
            // time line is cleared, which also wipes text left over from a recycled row.
            val dbFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            val timeFormat = SimpleDateFormat("h:mm a", Locale.US)
            val date = dbFormat.parse(item.createdAt)
            if (date != null) {
                holder.tvDate.text = dateFormat.format(date)
                holder.tvTime.text = timeFormat.format(date)
            } else {
                holder.tvDate.text = item.createdAt
                holder.tvTime.text = ""
            }
        } catch (e: Exception) {
            holder.tvDate.text = item.createdAt
            holder.tvTime.text = ""
        }

        // Listeners are set again on every bind, so a recycled holder always reports the item now
        // at its position rather than the one it showed before.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.btnDelete.setOnClickListener { onDelete(item) }
    }

    override fun getItemCount(): Int = voucherList.size
}
