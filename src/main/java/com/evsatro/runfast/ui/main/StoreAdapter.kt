/*
 * Binds a fixed list of stores into RecyclerView rows that show name and address. It marks the row
 * whose id equals the globally selected store and reports a tapped row's store id through a
 * callback registered with selectStore.
 */
package com.evsatro.runfast.ui.main

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.ShopItemBinding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.Store

class StoreAdapter(private val stores: List<Store>) :
    RecyclerView.Adapter<StoreAdapter.ViewHolder>() {

    /**
     * Null until selectStore is called, so taps before that do nothing.
     */
    private var callBack: ((String) -> Unit)?=null

    class ViewHolder(binding: ShopItemBinding) :
        BaseViewHolder<ShopItemBinding>(binding)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ShopItemBinding.inflate(LayoutInflater.from(parent.context),parent,false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val store =  stores[position]
        holder.binding.tvStoreName.text = store.store_name
        holder.binding.tvStoreAddress.text = store.address
        holder.binding.tvCurrent.isVisible = TextUtils.equals(store.store_id,GlobalVariables.storeId)
        // Set on every bind so that a recycled holder reports the store it now shows rather than
        // an earlier one.
        holder.binding.clContent.setOnClickListener {
            callBack?.invoke(store.store_id)
        }
    }

    override fun getItemCount()=stores.size

    fun selectStore(callBack:(storeId:String)->Unit){
        this.callBack = callBack
    }
}
