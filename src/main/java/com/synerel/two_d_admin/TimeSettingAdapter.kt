/*
 * Binds each TimeSetting to a row showing its number, time, commission, ratio and an active
 * switch. A switch change writes the new flag into the model and then calls onToggle, and a long
 * press calls onLongClick. The list is fixed when the adapter is built, so the activity installs a
 * new adapter to show new data.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TimeSettingAdapter(
    private val timeSettings: List<TimeSetting>,
    private val onToggle: (TimeSetting, Boolean) -> Unit,
    private val onLongClick: (TimeSetting) -> Unit
) : RecyclerView.Adapter<TimeSettingAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNo: TextView = view.findViewById(R.id.tvNo)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val tvCommission: TextView = view.findViewById(R.id.tvCommission)
        val tvRatio: TextView = view.findViewById(R.id.tvRatio)
        val switchStatus: Switch = view.findViewById(R.id.switchStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_time_setting, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = timeSettings[position]
        // Numbers are 1-based by position, e.g. position 0 shows "1", so they do not come from the
        // model's id.
        holder.tvNo.text = (position + 1).toString()
        holder.tvTime.text = model.time
        holder.tvCommission.text = model.commission.toString()
        holder.tvRatio.text = model.ratio.toString()
        
        // Remove listener to avoid triggering when setting initial state
        holder.switchStatus.setOnCheckedChangeListener(null)
        // Recycled holders keep the listener from the row they last showed, so it is cleared
        // first; otherwise setting isChecked here would report a change for that earlier row's
        // model.
        holder.switchStatus.isChecked = model.isActive
        holder.switchStatus.setOnCheckedChangeListener { _, isChecked ->
            model.isActive = isChecked
            // The model is updated before the callback, so if the row is bound again after
            // scrolling it shows the new state even before the server replies.
            onToggle(model, isChecked)
        }
        
        holder.itemView.setOnLongClickListener {
            onLongClick(model)
            // Returning true consumes the long press so no plain click follows it.
            true
        }
    }

    override fun getItemCount() = timeSettings.size
}
