/*
 * Renders the speed history as one list with two row kinds chosen by each bean's itemType: 1201
 * inflates a header that binds nothing, and any other type gets a result row. Result rows show the
 * stored time as a date, the network name, download and upload split by SpeedFormatter into a
 * number and a bit-rate unit, and the delay in ms.
 */
package com.telberix.superwifi.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.SpeedResultInternetBean
import com.telberix.superwifi.databinding.ItemSpeedHistoryHeaderBinding
import com.telberix.superwifi.databinding.ItemSpeedHistoryResultBinding
import com.telberix.superwifi.util.SpeedFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Speed history: the header row (itemType 1201) and one row per stored result (1202).
 */
class SpeedHistoryResultAdapter(val internetBeanList: List<SpeedResultInternetBean>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class HeaderHolder(binding: ItemSpeedHistoryHeaderBinding) : RecyclerView.ViewHolder(binding.root)
    class ResultHolder(val binding: ItemSpeedHistoryResultBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Locale.US keeps digits and separators fixed whatever the device locale; one instance is
     * reused for every bind.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    override fun getItemViewType(position: Int) = internetBeanList[position].itemType

    override fun getItemCount() = internetBeanList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 1201) HeaderHolder(ItemSpeedHistoryHeaderBinding.inflate(inflater, parent, false))
        else ResultHolder(ItemSpeedHistoryResultBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows carry no per-item data.
        if (holder !is ResultHolder) return
        val bean = internetBeanList[position]
        val context = holder.itemView.context
        // bean.time is read as milliseconds since the epoch.
        holder.binding.tvTime.text = dateFormat.format(Date(bean.time))
        holder.binding.tvNetwork.text = bean.networkName
        // With bits true, 12500000 is divided by 1000 twice to 12.5, giving ["12.5", "Mbps"] and
        // the text "12.5 Mbps".
        holder.binding.tvDownload.text = SpeedFormatter.instance.splitSize(bean.download, true).joinToString(" ")
        holder.binding.tvUpload.text = SpeedFormatter.instance.splitSize(bean.upload, true).joinToString(" ")
        holder.binding.tvDelay.text = context.getString(R.string.speed_result_time_ms, bean.delay.toLong())
    }
}
