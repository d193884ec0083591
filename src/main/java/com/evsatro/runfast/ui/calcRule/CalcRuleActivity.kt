/*
 * Lists pricing rules that arrive as a JSON string extra. initVariables reads the "calcDesc"
 * extra, fetchData parses it into FeeDesc items in calcDescs and attaches the adapter, and the
 * adapter renders one row per item.
 */
package com.evsatro.runfast.ui.calcRule

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.CalcDescItemBinding
import com.evsatro.runfast.databinding.CalcRuleActivityBinding
import com.evsatro.runfast.model.FeeDesc

class CalcRuleActivity : BaseActivityNoP<CalcRuleActivityBinding>() {
    /**
     * This is lateinit, so initVariables must assign it before fetchData reads it. A missing extra
     * becomes an empty string.
     */
    private lateinit var calcDesc: String
    private val calcDescs: MutableList<FeeDesc> =
        mutableListOf()

    override fun getViewBinding(): CalcRuleActivityBinding {
        return CalcRuleActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        with(binding) {
            rlHead.tvTitle.text = "计价规则"
        }
    }

    override fun initVariables() {
        calcDesc = intent?.getStringExtra("calcDesc") ?: ""
    }

    override fun fetchData() {
        // With empty input no adapter is attached, and the list stays blank.
        if(!TextUtils.isEmpty(calcDesc)){
            // Parsed items are appended to calcDescs, which the adapter reads by position and
            // counts for its size.
            calcDescs.addAll(JSON.parseArray(calcDesc,FeeDesc::class.java))
            binding.recyclerView.adapter = Adapter()
        }
    }

    inner class Adapter() : RecyclerView.Adapter<Adapter.ViewHolder>() {

        inner class ViewHolder(binding: CalcDescItemBinding) :
            BaseViewHolder<CalcDescItemBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                CalcDescItemBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ), parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val calcDesc = calcDescs[position]
            with(holder.binding){
                tvTypeDesc.text = calcDesc.type_desc + ":"
                // For example, money 5 and desc "start fee" give "￥5 (start fee)", shown beside
                // type_desc with its trailing colon.
                tvDetail.text = "￥"+calcDesc.money +" (" + calcDesc.desc + ")"
            }
        }

        override fun getItemCount(): Int {
            return calcDescs.size
        }
    }

}
