/*
 * Binds a flat list of city rows and group spacers with one view type, showing or hiding views per
 * row. Tapping a city name posts a SearchCitySelectEvent carrying that name and then finishes the
 * hosting activity, so the choice reaches listeners on the app's event bus.
 */
package com.evsatro.runfast.ui.searchAddress

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.ItemSearchAddressCityBinding
import com.evsatro.runfast.event.SearchCitySelectEvent
import com.evsatro.runfast.model.SearchAddressCityBean
import com.evsatro.runfast.utils.EventBus
import com.evsatro.runfast.utils.throttleClicks

/**
 * 城市列表："type_name" 行显示城市名（组内最后一个不画分隔线），"type_drive" 行为组间间隔；
 * 点击城市后发出 SearchCitySelectEvent 并关闭选择页
 */
class CityAdapter(private val activity: Activity, private val list: ArrayList<SearchAddressCityBean>) :
    RecyclerView.Adapter<CityAdapter.ViewHolder>() {

    class ViewHolder(binding: ItemSearchAddressCityBinding) : BaseViewHolder<ItemSearchAddressCityBinding>(binding)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemSearchAddressCityBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        // Any type other than "type_name" is drawn as a spacer row.
        val isName = bean.type == "type_name"
        holder.binding.tvName.visibility = if (isName) View.VISIBLE else View.GONE
        holder.binding.vLine.visibility = if (isName && !bean.isLast) View.VISIBLE else View.GONE
        holder.binding.vDrive.visibility = if (isName) View.GONE else View.VISIBLE
        holder.binding.tvName.text = bean.name
        // The listener sits on tvName, which is GONE on spacer rows, so only city rows respond to
        // taps.
        holder.binding.tvName.throttleClicks {
            EventBus.instance.post(SearchCitySelectEvent(bean.name))
            activity.finish()
        }
    }

    override fun getItemCount(): Int = list.size
}
