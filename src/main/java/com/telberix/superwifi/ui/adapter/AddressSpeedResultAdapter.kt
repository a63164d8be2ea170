/*
 * Shows a fixed list of speed-result entries as RecyclerView rows: each row gets an icon and a
 * name from resource ids and a time filled into the speed_result_time_ms string. The adapter only
 * reads the list it is given, so whoever owns the list must notify the adapter after changing it.
 */
package com.telberix.superwifi.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.SpeedResultAddressBean
import com.telberix.superwifi.databinding.ItemAddressSpeedResultBinding

/**
 * Web / video speed result rows: icon, name and latency in ms.
 */
class AddressSpeedResultAdapter(val list: List<SpeedResultAddressBean>) :
    RecyclerView.Adapter<AddressSpeedResultAdapter.Holder>() {

    class Holder(val binding: ItemAddressSpeedResultBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemAddressSpeedResultBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list[position]
        holder.binding.ivIcon.setImageResource(bean.iconRes)
        holder.binding.tvName.setText(bean.nameRes)
        // The time is passed as a Long, the argument type the format string receives.
        holder.binding.tvTime.text = holder.itemView.context.getString(R.string.speed_result_time_ms, bean.time.toLong())
    }
}
