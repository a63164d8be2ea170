/*
 * Lists FQNodeBean entries with their b02 text and delay, and hands the tapped entry to the onPick
 * callback given at construction.
 */
package com.telberix.superwifi.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telberix.superwifi.bean.FQNodeBean
import com.telberix.superwifi.databinding.ItemFqNodeBinding
import ext.singleClick

class FQNodeAdapter(private val list: List<FQNodeBean>, private val onPick: (FQNodeBean) -> Unit) :
    RecyclerView.Adapter<FQNodeAdapter.Holder>() {

    class Holder(val binding: ItemFqNodeBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemFqNodeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list[position]
        holder.binding.tvNodeName.text = bean.b02
        // The unit is appended directly, so a delay of 120 reads "120ms" with no space.
        holder.binding.tvNodeDelay.text = bean.delay.toString() + "ms"
        // A fresh listener is set on every bind, so a recycled row reports the bean it now shows;
        // singleClick drops a second tap within 500 ms.
        holder.binding.root.singleClick { onPick(bean) }
    }
}
