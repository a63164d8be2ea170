/*
 * Shows WifiContentBean entries as title and value rows in a RecyclerView, all with the same
 * layout; the list passed in is only read, and the adapter offers no way to update it.
 */
package com.telberix.superwifi.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telberix.superwifi.bean.WifiContentBean
import com.telberix.superwifi.databinding.ItemWifiContentBinding

class WifiContentAdapter(private val list: List<WifiContentBean>) :
    RecyclerView.Adapter<WifiContentAdapter.Holder>() {

    class Holder(val binding: ItemWifiContentBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemWifiContentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Both texts are set on each bind, so a recycled row never keeps an old value.
        holder.binding.tvTitle.text = list[position].title
        holder.binding.tvValue.text = list[position].value
    }
}
