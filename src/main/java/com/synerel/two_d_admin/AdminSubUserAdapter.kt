/*
 * Binds each AdminSubUser in the list to a row inflated from item_admin_sub_user, showing its ID,
 * name, commission rate and three money totals with thousands grouping. The adapter runs no
 * actions itself: each button hands the row's user to one of the callbacks passed in by the
 * caller. The edit button opens a popup with two entries, and the chosen entry goes to onEdit or
 * onDelete. The list is only read here, by position and size.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat

/**
 * Every callback receives the AdminSubUser of the row whose button was tapped, so the caller
 * decides what edit, delete, voucher and number actions do.
 */
class AdminSubUserAdapter(
    private val subUserList: List<AdminSubUser>,
    private val onEdit: (AdminSubUser) -> Unit,
    private val onDelete: (AdminSubUser) -> Unit,
    private val onAddVoucher: (AdminSubUser) -> Unit,
    private val onPastVoucher: (AdminSubUser) -> Unit,
    private val onViewNumbers: (AdminSubUser) -> Unit, // ဂဏန်းများ
    private val onViewVouchers: (AdminSubUser) -> Unit // ဘောင်းချာ
) : RecyclerView.Adapter<AdminSubUserAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once per inflated row, so binding a recycled row does not search
     * the view tree again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)

        val tvId: TextView = view.findViewById(R.id.tvId)
        val btnPast: ImageView = view.findViewById(R.id.btnPast)
        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)
        val btnAdd: ImageView = view.findViewById(R.id.btnAdd)

        val btnGanan: TextView = view.findViewById(R.id.btnGanan) // ဂဏန်းများ
        val btnBaungcha: TextView = view.findViewById(R.id.btnBaungcha) // ဘောင်းချာ
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_sub_user, parent, false)
        return ViewHolder(view)
    }

    /**
     * Listeners are set again on every bind, so a recycled row's buttons always act on the user
     * now at this position, not on the one it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = subUserList[position]
        // "#,###" groups thousands and shows no decimals: 1234567 becomes "1,234,567", and any
        // fractional part is rounded away.
        val df = DecimalFormat("#,###")

        // 1. Basic Info
        holder.tvId.text = "ID NO: ${user.displayId}"
        holder.tvName.text = user.username
        holder.tvCommissionRate.text = "${user.commissionRate}%"

        // 2. Money Formatting
        holder.tvTotal.text = df.format(user.totalSales)
        holder.tvCommissionAmt.text = df.format(user.commissionAmount)
        holder.tvNet.text = df.format(user.netAmount)

        // 3. Past Voucher Button
        holder.btnPast.setOnClickListener {
            onPastVoucher(user)
        }

        // 4. Edit Button (Popup Menu)
        holder.btnEdit.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            popup.menu.add("ပြင်ဆင်မည်")
            popup.menu.add("ဖျက်မည်")

            // The title is matched against the same literal strings added above, so renaming a
            // menu entry needs both places changed. Returning true marks the click as handled; any
            // other title returns false.
            popup.setOnMenuItemClickListener { item ->
                when (item.title) {
                    "ပြင်ဆင်မည်" -> {
                        onEdit(user)
                        true
                    }
                    "ဖျက်မည်" -> {
                        onDelete(user)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // 5. Add Voucher Button
        holder.btnAdd.setOnClickListener {
            onAddVoucher(user)
        }

        // 6. Ganan Button (ဂဏန်းများ)
        holder.btnGanan.setOnClickListener {
            onViewNumbers(user)
        }

        // 7. Baungcha Button (ဘောင်းချာ)
        holder.btnBaungcha.setOnClickListener {
            onViewVouchers(user)
        }
    }

    override fun getItemCount(): Int = subUserList.size
}
