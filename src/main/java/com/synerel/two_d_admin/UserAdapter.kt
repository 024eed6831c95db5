/*
 * Binds each User to a row with id, name, commission percent and total sales. The list is fixed at
 * construction, so UserListActivity sets a fresh adapter for each load.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat

/**
 * A tap on a row hands the user and the row's view back, so the caller can anchor its menu there.
 */
class UserAdapter(
    private val userList: List<User>,
    private val onClick: (User, View) -> Unit
) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvId: TextView = view.findViewById(R.id.tvId)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommission: TextView = view.findViewById(R.id.tvCommission)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = userList[position]
        // The pattern groups thousands and drops the fraction. In an English locale, 1234567.6
        // shows as 1,234,568.
        val df = DecimalFormat("#,###")

        holder.tvId.text = "ID: ${user.id}"
        holder.tvName.text = user.username
        holder.tvCommission.text = "${user.commission}%"
        holder.tvTotal.text = df.format(user.totalSales)

        holder.itemView.setOnClickListener { view -> onClick(user, view) }
    }

    override fun getItemCount(): Int = userList.size
}
