/*
 * Shows an order's delivery log in a full-screen dialog and offers courier call, cancel-delivery
 * and finish-delivery actions. Each OrderProcess becomes a header row followed by its own record
 * rows, all flattened into one list that a RecyclerView with two view types draws. Callers must
 * open it through the custom show(), which stores the order id, courier phone, status, optional
 * process list, pick type and callback. initVariables then builds the rows from the given list, or
 * requests the list through the activity-scoped view model. After a confirmed cancel or finish
 * succeeds, the callback receives true and the dialog closes.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.OrderLogDialogBinding
import com.evsatro.runfast.databinding.OrderLogItemBinding
import com.evsatro.runfast.databinding.OrderLogItemTitleDialogBinding
import com.evsatro.runfast.model.OrderProcess
import com.evsatro.runfast.model.OrderProcessRecord
import com.evsatro.runfast.ui.main.MainActivityViewModel
import com.evsatro.runfast.utils.CommonUtils

/**
 * Reads its inputs from fields that only show() sets, so it is not meant to be opened through the
 * inherited show alone.
 */
class OrderLogDialog : BaseDialogFragment<OrderLogDialogBinding>() {
    /**
     * Holds the flattened rows that both initOrder and the Adapter use; initOrder rebuilds it on
     * every call.
     */
    private val orderRecordList = mutableListOf<OrderProcessRecord>()
    /**
     * Scoped to the activity, so its process LiveData outlives this dialog and may still hold the
     * list from an earlier order.
     */
    private val mainActivityViewModel: MainActivityViewModel by activityViewModels()
    /**
     * These four fields keep their empty or null defaults until show() assigns them.
     */
    private var orderId = ""
    private var courierTel = ""
    private var status = ""
    private var process: List<OrderProcess>? = null
    /**
     * The value "3" turns the cancel button into a finish-delivery button.
     */
    var orderPickType: String? = null
    /**
     * Called with true only after a confirmed cancel or finish request reports back.
     */
    var callback: ((isUpdate: Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before the dialog window is created, for the
        // full-screen theme to apply.
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): OrderLogDialogBinding {
        return OrderLogDialogBinding.inflate(inflater, container, false)
    }

    override fun fetchData() {
    }

    override fun initVariables() {
        binding.viewEmpty.setOnClickListener {
            dismiss()
        }
        binding.btnClose.setOnClickListener {
            dismiss()
        }
        // Only when show() got no process list is it loaded by order id. The observer is attached
        // before the request so the result reaches initOrder; the list still held from an earlier
        // order is skipped, so only this order's answer is shown.
        if (process == null) {
            val previous = mainActivityViewModel.process.value
            mainActivityViewModel.process.observe(this) {
                // The identity check (!==) rather than equals means a freshly delivered list whose
                // content matches the old one still counts as a new answer.
                if (it !== previous) initOrder(it, orderId, courierTel, status)
            }
            mainActivityViewModel.getOrderProcess(orderId)
        } else {
            // The not-null assertion is needed because a mutable property cannot be smart-cast,
            // even after the null check above.
            initOrder(process!!, orderId, courierTel, status)
        }
    }

    private fun initOrder(
        process: List<OrderProcess>,
        orderId: String,
        courierTel: String,
        status: String
    ) {
        // An empty list shows a toast and closes the dialog before any row or button is set up.
        if (process.isEmpty()) {
            toast("无订单进程！")
            dismiss()
            return
        }
        // Clearing first keeps repeated observer deliveries from appending duplicate rows.
        orderRecordList.clear()
        // Example: processes with 2 records and then 0 records give [title, record, record,
        // title], which is 4 rows.
        process.forEach { p ->
            orderRecordList.add(
                OrderProcessRecord(
                    p.channel,
                    p.delivery,
                    p.delivery_fee,
                    p.delivery_num,
                    time = p.delivery_time,
                    status = p.status,
                    isTitle = true
                )
            )
            // These flags are set on the record objects themselves. When a process has a single
            // record, that record is both first and last, so it gets the blue dot and no
            // connecting line.
            if (p.record.isNotEmpty()) {
                p.record.first().isFirst = true
                p.record.last().isLast = true
            }
            orderRecordList.addAll(p.record)
        }
        binding.recyclerView.adapter = Adapter()
        // The button's label and its click action both depend on the same orderPickType check.
        if (orderPickType == "3") {
            binding.tvCancel.text = "完成配送"
        } else {
            binding.tvCancel.text = "取消配送"
        }
        binding.llCancel.setOnClickListener {
            if (orderPickType == "3") {
                merchantDeliveryFinish()
            } else {
                cancelOrder()
            }
        }
        binding.llCall.setOnClickListener {
            CommonUtils.call(requireContext(), courierTel)
        }
        // Statuses 1, 2, 3 and 7 hide the whole bottom bar; every other status shows it.
        binding.llBottom.visibility = if (status in arrayOf("1", "2", "3", "7")) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // 按钮隐藏
        if (status in arrayOf("6")) {
            // With status 6 the bar stays visible, but only the call button remains.
            binding.llCancel.visibility = View.GONE
            binding.viewDivider.visibility = View.GONE
        }
    }

    /**
     * Opens a confirm dialog; only the positive button sends cancelDelivery, and its result lambda
     * fires the callback and closes this dialog.
     */
    fun cancelOrder() {
        val message = "取消配送后，不上传订单状态，可在【取消单】选择再次配送，重新选择配送渠道继续配送该订单，订单配送完成后，上传配送信息"
        val builder = SimpleDialog.Builder().apply {
            setTitle("取消配送")
            setMessage(message)
            setNegativeButton("取消") {
                it.dismiss()
            }
            setPositiveButton("确认取消") {
                mainActivityViewModel.cancelDelivery(
                    requireActivity(),
                    orderId,
                    false
                ) {
                    callback?.invoke(true)
                    dismiss()
                }
                // The confirm dialog closes right after the request is sent, while this dialog
                // waits for the result lambda.
                it?.dismiss()
            }
        }
        builder.show(this)
    }

    /**
     * The default argument takes the order id that show() stored.
     */
    private fun merchantDeliveryFinish(orderId: String = this.orderId) {
        val message =
            "请确认该订单是否配送完成？确认完成后上传配送信息；在顾客点击【确认收货】后，若商家还没有操作，系统在2小时后自动完成订单"
        val builder = SimpleDialog.Builder().apply {
            setTitle("完成配送")
            setMessage(message)
            setNegativeButton("取消") {
                it?.dismiss()
            }
            setPositiveButton("确认完成") {
                // Here the confirm dialog closes before the request is sent, whereas cancelOrder
                // closes it afterwards.
                it?.dismiss()
                mainActivityViewModel.overSelfDeliveryOrder(orderId) {
                    callback?.invoke(true)
                    dismiss()
                }
            }
        }
        builder.show(this)
    }

    /**
     * Stores every argument before the fragment is added, so initVariables can read them when the
     * view is set up. The tag is fixed to "OrderLogDialog".
     */
    fun show(
        manager: FragmentManager,
        orderId: String,
        courierTel: String,
        status: String,
        process: List<OrderProcess>? = null,
        orderPickType: String? = null,
        callback: ((isUpdate: Boolean) -> Unit)? = null
    ) {
        this.callback = callback
        this.orderId = orderId
        this.courierTel = courierTel
        this.status = status
        this.process = process
        this.orderPickType = orderPickType
        super.show(manager, "OrderLogDialog")
    }

    /**
     * Reads orderRecordList directly; view type 1 marks header rows and 0 marks record rows,
     * matching getItemViewType.
     */
    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                ViewHolder(
                    OrderLogItemBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            } else {
                TitleViewHolder(
                    OrderLogItemTitleDialogBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each holder class is bound through its own build method.
            if (holder is ViewHolder) {
                holder.build(orderRecordList[position])
            } else if (holder is TitleViewHolder) {
                holder.build(orderRecordList[position])
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (orderRecordList[position].isTitle) {
                1
            } else {
                0
            }
        }

        override fun getItemCount() = orderRecordList.size

        /**
         * The first record of each process gets the blue dot and the main text colour, and the
         * others get the grey dot and light grey text. The last record hides the connecting line.
         */
        inner class ViewHolder(binding: OrderLogItemBinding) :
            BaseViewHolder<OrderLogItemBinding>(binding) {
            fun build(processRecord: OrderProcessRecord) {
                binding.blueDot.visibility = if (processRecord.isFirst) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                binding.greyDot.visibility = if (processRecord.isFirst) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                binding.viewLine.visibility = if (processRecord.isLast) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                val item = orderRecordList[position]
                binding.tvTitle.text = item.title
                binding.tvTime.text = item.time
                binding.tvSubTitle.text = item.desc
                if (processRecord.isFirst) {
                    binding.tvSubTitle.setTextColor(resources.getColor(R.color.black_text_main))
                    binding.tvTitle.setTextColor(resources.getColor(R.color.black_text_main))
                    binding.tvTime.setTextColor(resources.getColor(R.color.black_text_main))
                } else {
                    binding.tvSubTitle.setTextColor(resources.getColor(R.color.grey_light_text))
                    binding.tvTitle.setTextColor(resources.getColor(R.color.grey_light_text))
                    binding.tvTime.setTextColor(resources.getColor(R.color.grey_light_text))
                }
            }
        }

        inner class TitleViewHolder(binding: OrderLogItemTitleDialogBinding) :
            BaseViewHolder<OrderLogItemTitleDialogBinding>(binding) {
            fun build(processRecord: OrderProcessRecord) {
                val titleText: String
                // Channel "4" shows only the delivery name in brackets; any other channel fills
                // the order_log_title format with delivery and delivery_num.
                if(processRecord.channel != "4"){
                    titleText = getString(
                        R.string.order_log_title,
                        processRecord.delivery,
                        processRecord.delivery_num
                    )
                }else {
                    // Example: a delivery of "X" shows as "[X]".
                    titleText = "["+processRecord.delivery+"]"
                }

                binding.tvTitle.text = titleText
                // The subtitle fills the order_log_subtitle format with the header's status, time
                // and delivery_fee, in that order.
                val subTitleText = getString(
                    R.string.order_log_subtitle,
                    processRecord.status,
                    processRecord.time,
                    processRecord.delivery_fee
                )
                binding.tvSubTitle.text = subTitleText
            }
        }
    }
}
