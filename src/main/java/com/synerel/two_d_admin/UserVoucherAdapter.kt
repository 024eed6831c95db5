/*
 * Binds a list of UserVoucher records to RecyclerView rows, formats each voucher's total, item
 * count and creation time, and passes a tapped voucher to onClick. The list is kept as given, so
 * any change to its contents needs a new adapter or a notify call.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

class UserVoucherAdapter(
    private val vouchers: List<UserVoucher>,
    private val onClick: (UserVoucher) -> Unit
) : RecyclerView.Adapter<UserVoucherAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSubUser: TextView = view.findViewById(R.id.tvSubUser)
        val tvVoucherNo: TextView = view.findViewById(R.id.tvVoucherNo)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvItemCount: TextView = view.findViewById(R.id.tvItemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user_voucher, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val voucher = vouchers[position]
        val formatter = DecimalFormat("#,###")

        holder.tvSubUser.text = voucher.subUserName
        holder.tvVoucherNo.text = "ဘောင်ချာ #${voucher.voucherNo}"
        // "#,###" drops the fraction with half-even rounding, so 2500.0 shows as "2,500 Ks".
        holder.tvTotal.text = "${formatter.format(voucher.totalAmount)} Ks"
        holder.tvItemCount.text = "${voucher.itemCount} items"

        try {
            // createdAt must match "yyyy-MM-dd HH:mm:ss"; a time of 14:05:00 then shows as "02:05
            // PM" in an English locale.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = sdf.parse(voucher.createdAt)
            val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
            holder.tvDate.text = dateFormat.format(date!!)
            holder.tvTime.text = timeFormat.format(date)
        } catch (e: Exception) {
            holder.tvDate.text = voucher.createdAt
            holder.tvTime.text = ""
        }

        // Setting the listener again on every bind makes a recycled row report the voucher it
        // shows now.
        holder.itemView.setOnClickListener {
            onClick(voucher)
        }
    }

    override fun getItemCount(): Int = vouchers.size
}
