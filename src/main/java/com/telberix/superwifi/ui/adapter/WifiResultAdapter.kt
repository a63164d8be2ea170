/*
 * Lists Wi-Fi scan results with their SSID and signal level, and forwards taps to an optional
 * ItemClickListener with the row position and its ScanResult. The listener may be set at any time,
 * and rows bound earlier still reach it, because the click reads the field when it fires.
 */
package com.telberix.superwifi.ui.adapter

import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.ItemWifiResultBinding

class WifiResultAdapter(private val results: MutableList<ScanResult>) :
    RecyclerView.Adapter<WifiResultAdapter.Holder>() {

    interface ItemClickListener {
        fun onItemClick(position: Int, item: ScanResult)
    }

    class Holder(val binding: ItemWifiResultBinding) : RecyclerView.ViewHolder(binding.root)

    private var listener: ItemClickListener? = null

    fun setOnItemClickListener(l: ItemClickListener) {
        listener = l
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemWifiResultBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = results.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = results[position]
        holder.binding.tvSsid.text = item.SSID
        holder.binding.tvLevel.text = holder.itemView.context.getString(R.string.wifi_item_level, item.level)
        // The position is read at tap time; for a row no longer in the adapter,
        // bindingAdapterPosition is RecyclerView.NO_POSITION (-1).
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition, item) }
    }
}
