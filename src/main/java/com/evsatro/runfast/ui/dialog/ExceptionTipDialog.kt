/*
 * Shows a full-screen list of exception tips built from the "exceptionArr" argument and reports
 * which button the user tapped on each row. initVariables reads the arguments, adds local rows of
 * type 4 or 7 when a flag is "1" and the list lacks that type, then gives the same array to the
 * inner Adapter. The Adapter shows each item's desc as the title and info as the body, and picks
 * button labels and visibility by type. Both buttons report through onItemClick, and the empty
 * area and the close button dismiss the dialog.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.ExceptionTipDialogBinding
import com.evsatro.runfast.databinding.HolderExceptionTipBinding

class ExceptionTipDialog : BaseDialogFragment<ExceptionTipDialogBinding>() {

    /**
     * The one array both displayed and added to; the Adapter reads this same instance, so local
     * rows must be added before it is attached.
     */
    private lateinit var exceptionArr: JSONArray
    private lateinit var has_over_time_order: String
    private lateinit var hasMealOutOverTime: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    /**
     * The caller must set this before a row is tapped; while it is null, taps on either button do
     * nothing. isMainButton is true for tvMainButton and false for tvSmallButton.
     */
    var onItemClick: ((type: String, item: JSONObject, isMainButton: Boolean) -> Unit)? = null

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): ExceptionTipDialogBinding {
        return ExceptionTipDialogBinding.inflate(inflater, container, false)
    }

    override fun initVariables() {
        binding.viewEmpty.setOnClickListener { dismiss() }
        binding.btnClose.setOnClickListener { dismiss() }

        // A missing argument makes the cast of null to a non-null JSONArray throw, and so does a
        // value of another type; either case falls back to an empty list.
        this.exceptionArr = try {
            arguments?.getSerializable("exceptionArr") as JSONArray
        } catch (e: Exception) {
            JSONArray()
        }

        // Absent flags count as "0", so no local row is added for them.
        this.has_over_time_order = arguments?.getString("has_over_time_order") ?: "0"
        this.hasMealOutOverTime = arguments?.getString("hasMealOutOverTime") ?: "0"

        var hasType4 = false
        var hasType7 = false


        // Items whose "type" is missing compare as null and set neither flag. For example, server
        // types [1, 4] with has_over_time_order "1" leave hasType4 true, so no second type-4 row
        // is added.
        for (i in 0 until exceptionArr.size) {
            val item = exceptionArr.getJSONObject(i)
            if (item.getString("type") == "4")
                hasType4 = true
            if (item.getString("type") == "7")
                hasType7 = true
        }

        // Add local tips for overdue delivery / meal pickup when the server list lacks them
        if (!hasType4 && has_over_time_order == "1") {
            // Local rows carry no "info", so onBindViewHolder shows an empty body for them.
            val obj = JSONObject()
            obj["type"] = "4"
            obj["desc"] = "您有订单超时未送达，请尽快送达"
            exceptionArr.add(obj)
        }

        // For example, server types [1] with hasMealOutOverTime "1" get one type-7 row appended at
        // the end, after any local type-4 row.
        if (!hasType7 && hasMealOutOverTime == "1") {
            val obj = JSONObject()
            obj["desc"] = "您的订单即将出餐超时，请及时处理"
            obj["type"] = "7"
            exceptionArr.add(obj)
        }


        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = Adapter(exceptionArr)
    }

    override fun fetchData() {
    }

    companion object {
        fun newInstance(args: Bundle): ExceptionTipDialog {
            val fragment = ExceptionTipDialog()
            fragment.arguments = args
            return fragment
        }
    }

    inner class Adapter(private val arr: JSONArray) :
        RecyclerView.Adapter<Adapter.Holder>() {

        inner class Holder(val holderBinding: HolderExceptionTipBinding) :
            RecyclerView.ViewHolder(holderBinding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            /**
             * Inflates with the fragment's layoutInflater, which this inner class can reach.
             */
            return Holder(HolderExceptionTipBinding.inflate(layoutInflater, parent, false))
        }

        override fun getItemCount(): Int {
            return arr.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = arr.getJSONObject(position)
            if (item != null) {
                // A missing field becomes "", so a row without a type matches no branch and keeps
                // the default labels.
                val type = item.getString("type") ?: ""
                val desc = item.getString("desc") ?: ""
                val info = item.getString("info") ?: ""
                // The fields are crossed: info goes to tvDesc and desc goes to tvTitle.
                holder.holderBinding.tvDesc.text = info
                holder.holderBinding.tvTitle.text = desc

                // Holders are recycled, so both buttons are made visible again, with the layout's
                // labels, before a branch changes one. Otherwise a GONE or a label left from an
                // earlier row would stay.
                holder.holderBinding.tvMainButton.visibility = View.VISIBLE
                holder.holderBinding.tvSmallButton.visibility = View.VISIBLE
                holder.holderBinding.tvSmallButton.text = "忽略"
                holder.holderBinding.tvMainButton.text = "去处理"

                // Types with no branch here, such as 4, keep those labels. Type 3 keeps the small
                // button visible.
                when {
                    type == "1" -> {
                        holder.holderBinding.tvSmallButton.text = "忽略"
                        holder.holderBinding.tvMainButton.text = "去购买"
                    }
                    type == "2" -> {
                        holder.holderBinding.tvSmallButton.visibility = View.GONE
                        holder.holderBinding.tvMainButton.text = "去授权"
                    }
                    type == "3" -> {
                        holder.holderBinding.tvMainButton.text = "去确认"
                    }
                    type == "6" -> {
                        holder.holderBinding.tvSmallButton.text = "忽略"
                        holder.holderBinding.tvMainButton.text = "去设置"
                    }
                    type == "5" -> {
                        holder.holderBinding.tvSmallButton.visibility = View.GONE
                        holder.holderBinding.tvMainButton.text = "去授权"
                    }
                    type == "7" -> {
                        holder.holderBinding.tvSmallButton.visibility = View.GONE
                        holder.holderBinding.tvMainButton.text = "去处理"
                    }
                    type == "8" -> {
                        holder.holderBinding.tvSmallButton.visibility = View.GONE
                        holder.holderBinding.tvMainButton.text = "去处理"
                    }
                    type == "9" -> {
                        holder.holderBinding.tvSmallButton.visibility = View.GONE
                        holder.holderBinding.tvMainButton.text = "去充值"
                    }
                }

                // Listeners are set again on every bind so that each one captures this row's type
                // and item, not those of a recycled row.
                holder.holderBinding.tvMainButton.setOnClickListener {
                    onItemClick?.invoke(type, item, true)
                }

                holder.holderBinding.tvSmallButton.setOnClickListener {
                    onItemClick?.invoke(type, item, false)
                }

            }
        }
    }
}
