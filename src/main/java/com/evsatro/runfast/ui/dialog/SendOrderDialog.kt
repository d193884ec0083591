/*
 * Shows a full-screen dialog that sends one order, the "orderId" argument, to a delivery team.
 * fetchData loads the payment options and starts a price inquiry through the activity-wide
 * MainActivityViewModel. Teams arrive through its coopDeliveryList, and the chosen team lives in
 * SendOrderViewModel.selectDelivery, whose observer redraws the coupon, payment method, fee lines
 * and total. Sending splits on channel "4", which may answer with a QR payment through
 * QrPayDialog. Results reach the caller only through callbacks, which only show(manager,
 * callbacks) sets.
 */
package com.evsatro.runfast.ui.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.SendOrderDialogBinding
import com.evsatro.runfast.databinding.SendOrderItemBinding
import com.evsatro.runfast.databinding.SendOrderMoneyBinding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.Delivery
import com.evsatro.runfast.model.PayFeeDetail
import com.evsatro.runfast.ui.main.MainActivityViewModel
import com.evsatro.runfast.utils.DialogUtils
import com.evsatro.runfast.utils.PreTimeUtils

/**
 * 发单（合作配送团队）：询价后自动选中第一个可用的团队，可改重量、送达时间、优惠券、支付方式和小费，
 * 也可以扫骑手的二维码直接派给该骑手；需要支付时扫码支付并查询结果。
 * 参数 "orderId"；结果经 callbacks 给出（1 成功，-1 储备金不足，-3 失败，-4 支付失败）。
 */
class SendOrderDialog : BaseDialogFragment<SendOrderDialogBinding>() {

    /**
     * viewModel belongs to this dialog. mainViewModel is the host activity's instance, shared with
     * everything else that uses activityViewModels in that activity.
     */
    val viewModel: SendOrderViewModel by viewModels()
    val mainViewModel: MainActivityViewModel by activityViewModels()
    var coopDeliveryAdapter: RecyclerView.Adapter<*>? = null
    var theInquiryWasSuccessful = false
    /**
     * 0 means immediate delivery. The value is sent as a string with both the inquiry and the
     * send.
     */
    var preTime: Long = 0
    /**
     * The Int is a MainActivityViewModel SEND_STATE value. The String is a message, empty on a
     * plain success.
     */
    var callbacks: ((Int, String, SendOrderDialog) -> Unit)? = null
    private var orderId = ""
    /**
     * Non-empty only for a send started by a courier scan. The send button clears it first, so a
     * normal send never reuses a token from an earlier scan.
     */
    private var scanToken = ""
    /**
     * Kept from a NEED_PAY response for payUrl.
     */
    private var qrPayUrl = ""
    private var price = ""

    /** 扫骑手码的结果：scan_token，随即发给该骑手 */
    val scanQrCourier = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val token = it.data?.getStringExtra("scan_token")
        // A cancelled scan, or a result without a token, sends nothing.
        if (it.resultCode == Activity.RESULT_OK && !token.isNullOrEmpty()) {
            scanToken = token
            sendDelivery()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set before the dialog window is created, which is why it is set here
        // and not in initVariables.
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): SendOrderDialogBinding =
        SendOrderDialogBinding.inflate(inflater, container, false)

    override fun initVariables() {
        // An empty id is allowed through; getPayAway then makes no request.
        orderId = arguments?.getString("orderId") ?: ""
        binding.viewEmpty.setOnClickListener { dismiss() }
        binding.btnClose.setOnClickListener { dismiss() }
        coopDeliveryAdapter = CoopAdapter()
        binding.recyclerView.adapter = coopDeliveryAdapter
        binding.rvMoney.adapter = MoneyAdapter()
        // The scan entry shows only when the cached merchant has scan_courier_auth "1". A null
        // merchant hides it.
        binding.llScan.visibility =
            if (GlobalVariables.merchant?.scan_courier_auth == "1") View.VISIBLE else View.GONE
        binding.llScan.setOnClickListener(CameraPermissionAction(this))
        binding.llWeight.setOnClickListener {
            // "3kg" becomes 3. Text that cannot be parsed starts the weight picker at 1.
            val weight = binding.tvWeight.text.toString().replace("kg", "").toIntOrNull() ?: 1
            WeightDialog().show(childFragmentManager, weight, WeightConfirmAction(this))
        }
        binding.llPreTime.setOnClickListener {
            AppointmentTimeDialog().show(childFragmentManager, PreTimeConfirmAction(this))
        }
        binding.llCoupon.setOnClickListener {
            SelectCouponDialog().apply {
                // The coupon dialog gets the team's original price. The current coupon_id is
                // preselected, or "-1" when no team is chosen.
                arguments = Bundle().apply { putString("payFee", viewModel.selectDelivery.value?.original_price) }
            }.show(childFragmentManager, viewModel.selectDelivery.value?.coupon_id ?: "-1", CouponSelectAction(this))
        }
        binding.llPayAway.setOnClickListener {
            StringListDialog().show(childFragmentManager, viewModel.payList, ShowPayAwayAction(this))
        }
        binding.llTips.setOnClickListener {
            AddMoneyDialog().show(childFragmentManager, viewModel.tips, TipsChangedAction(this))
        }
        binding.tvSendOrder.setOnClickListener {
            scanToken = ""
            sendDelivery()
        }
        mainViewModel.coopDeliveryList.observe(this) { list ->
            // 重新询价后，选中的配送换成它的新报价
            viewModel.selectDelivery.value?.let { old -> list.find { it.delivery == old.delivery } }?.let { select(it) }
            // The list is redrawn even when the selection did not change, so every team's status
            // and price are refreshed. A chosen team that is missing from the new list keeps its
            // old quote.
            coopDeliveryAdapter?.notifyDataSetChanged()
        }
        mainViewModel.deliveryFee.observe(this) {
            // deliveryFee is shared, so only a fee for this order updates the source label.
            if (it != null && it.orderId == orderId) binding.tvFromMark.text = "${it.order_from} #${it.order_mark}"
        }
        viewModel.showPayAwayString.observe(this) { binding.tvPayAway.text = it }
        viewModel.selectDelivery.observe(this) { delivery ->
            // 优惠券和支付方式只对聚合配送（channel 4）有效
            val aggregation = delivery?.channel == "4"
            binding.llCoupon.isEnabled = aggregation
            binding.llPayAway.isEnabled = aggregation
            binding.tvCoupon.text = if (aggregation) delivery?.coupon_desc?.coupon_desc else "无可用券"
            // fee_desc is a JSON array of PayFeeDetail. Null gives an empty list, and malformed
            // JSON falls back to one.
            viewModel.moneyList = try {
                JSON.parseArray(delivery?.fee_desc ?: "[]", PayFeeDetail::class.java)
            } catch (e: Exception) {
                mutableListOf()
            }
            // The tip line (type "-1") is added locally after the server lines. The list is
            // rebuilt on every selection change, so the tip appears only once.
            if (viewModel.tips > 0) {
                viewModel.moneyList.add(PayFeeDetail().apply {
                    type = "-1"
                    type_desc = "小费"
                    money = "${viewModel.tips}"
                })
            }
            binding.rvMoney.adapter?.notifyDataSetChanged()
            // The total shown is the team's fee plus the tip; see setTvFeeText.
            setTvFeeText(delivery?.fee ?: "0")
        }
        // The dialog starts with immediate delivery, so preTime is 0 until the user picks a time.
        setPreTime("立即送达")
    }

    override fun fetchData() {
        viewModel.getPayAway(orderId) {}
        getServerDelivery()
    }

    /**
     * Asks for a price with the current weight text, preTime, coupon id and tip. The mode is
     * SELECT while no team is chosen and KEEP after that, so a re-inquiry does not replace the
     * user's choice.
     */
    fun getServerDelivery() {
        mainViewModel.getServerDelivery(
            orderId,
            binding.tvWeight.text.toString().replace("kg", ""),
            preTime.toString(),
            viewModel.selectCouponId,
            viewModel.tips.toString(),
            callback = InquiryResultAction(
                (if (viewModel.selectDelivery.value == null) PersonDeliveryType.SELECT else PersonDeliveryType.KEEP).value, this
            )
        )
    }

    /**
     * The list (which draws the check marks) and the LiveData (which drives the fee panel) are
     * updated together. Clearing first keeps at most one team checked.
     */
    private fun select(delivery: Delivery) {
        viewModel.selectDeliveryList.clear()
        viewModel.selectDeliveryList.add(delivery)
        viewModel.setSelectDelivery(delivery)
    }

    /**
     * For example, fee "12.5" with tips 3 shows "¥15.5", and fee "10" with no tip shows "¥10.0". A
     * fee that cannot be parsed counts as 0.
     */
    fun setTvFeeText(fee: String) {
        binding.tvFee.text = "¥${(fee.toFloatOrNull() ?: 0f) + viewModel.tips}"
    }

    /** 文字带 ":" 时换成时间戳，否则为立即送达 */
    fun setPreTime(label: String) {
        binding.tvPreTime.text = label
        // A label with ":" is turned into a time value by PreTimeUtils. "立即送达" gives 0.
        preTime = if (label.contains(":")) PreTimeUtils.getPreTime(label) else 0L
    }

    /**
     * A team must be chosen first. Channel "4" goes through sendOrder with the pay type and
     * coupon, and may ask for payment. Other channels go through sendDeliveryOrder without
     * payment. Both pass scanToken.
     */
    private fun sendDelivery() {
        val delivery = viewModel.selectDelivery.value
        if (delivery == null) {
            toast("请选择配送团队")
            return
        }
        val weight = binding.tvWeight.text.toString().replace("kg", "")
        if (delivery.channel == "4") {
            mainViewModel.sendOrder(
                orderId, viewModel.payType, delivery.delivery, delivery.coupon_id, weight,
                preTime.toString(), viewModel.tips.toString(), scan_token = scanToken
            ) { state, _, _, message, qrUrl, money ->
                when (state) {
                    MainActivityViewModel.SEND_STATE_SUCCESS -> sent()
                    MainActivityViewModel.SEND_STATE_NEED_PAY -> {
                        qrPayUrl = qrUrl ?: ""
                        price = money ?: ""
                        payUrl()
                    }
                    // Insufficient reserves are reported to the caller, but the dialog stays open
                    // and shows nothing itself.
                    MainActivityViewModel.SEND_STATE_NOT_RESERVES -> callbacks?.invoke(MainActivityViewModel.SEND_STATE_NOT_RESERVES, message ?: "", this)
                    else -> failed(message ?: "")
                }
            }
        } else {
            mainViewModel.sendDeliveryOrder(
                orderId, delivery.delivery, preTime.toString(), weight, viewModel.tips.toString(), scanToken
            ) { ok, message -> if (ok) sent() else failed(message) }
        }
    }

    /**
     * Only on success does the dialog close itself.
     */
    private fun sent() {
        toast("发往配送成功")
        callbacks?.invoke(MainActivityViewModel.SEND_STATE_SUCCESS, "", this)
        dismiss()
    }

    /**
     * A failure keeps the dialog open so the user can retry, reports SEND_STATE_OTHER_ERROR and
     * shows the server message.
     */
    private fun failed(message: String) {
        callbacks?.invoke(MainActivityViewModel.SEND_STATE_OTHER_ERROR, message, this)
        DialogUtils.show(this, null, "发单失败", message, "知道了", null, TeamSendDismissAction)
    }

    /** 扫码支付；未付款就点了按钮时提示放弃支付或去支付 */
    fun payUrl() {
        val dialog = QrPayDialog()
        dialog.onPaySuccessListener = {
            binding.root.post {
                mainViewModel.setTabIndex(1)
                callbacks?.invoke(MainActivityViewModel.SEND_STATE_SUCCESS, "支付成功", this)
                dismiss()
            }
        }
        dialog.onOkButtonClickListener = {
            binding.root.post {
                DialogUtils.show(
                    this, null, "提示", "订单未完成支付", "放弃支付", "去支付",
                    CheckPayResultFailedAction(this), CheckPayResultPayUrlAction(this)
                )
            }
        }
        dialog.show(childFragmentManager, qrPayUrl, price, orderId, "2")
    }

    /**
     * Stores callbacks before showing, under the tag "SendOrderDialog".
     */
    fun show(manager: FragmentManager, callbacks: (Int, String, SendOrderDialog) -> Unit) {
        this.callbacks = callbacks
        super.show(manager, "SendOrderDialog")
    }

    inner class CoopAdapter : RecyclerView.Adapter<BaseViewHolder<SendOrderItemBinding>>() {
        /**
         * The getter reads the LiveData on every access, so the count and the rows always follow
         * the latest list. Null counts as empty.
         */
        private val list get() = mainViewModel.coopDeliveryList.value ?: arrayListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BaseViewHolder(SendOrderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: BaseViewHolder<SendOrderItemBinding>, position: Int) {
            val delivery = list[position]
            // Only statuses "200", "311" and "312" are usable. Any other status shows desc instead
            // of the fee, is drawn at 60% opacity and ignores taps.
            val usable = delivery.status == "200" || delivery.status == "311" || delivery.status == "312"
            with(holder.binding) {
                tvDeliveryName.text = delivery.delivery_name
                tvFee.text = delivery.fee
                // The discount text is shown only when fee and original_price differ as strings.
                tvDiscountFee.text = if (delivery.fee == delivery.original_price) "" else "已优惠${delivery.discount_fee}元"
                llFee.visibility = if (usable) View.VISIBLE else View.GONE
                llStatus204.visibility = if (usable) View.GONE else View.VISIBLE
                tvStatus204.text = delivery.desc
                ivStatus204.visibility = View.GONE
                llContent.alpha = if (usable) 1f else 0.6f
                ivSelect.setImageResource(
                    if (viewModel.selectDeliveryList.contains(delivery)) R.drawable.select_on else R.drawable.select_off
                )
                llContent.setOnClickListener {
                    if (!usable) return@setOnClickListener
                    select(delivery)
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Shows viewModel.moneyList, which the selectDelivery observer replaces before calling
     * notifyDataSetChanged.
     */
    inner class MoneyAdapter : RecyclerView.Adapter<BaseViewHolder<SendOrderMoneyBinding>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BaseViewHolder(SendOrderMoneyBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = viewModel.moneyList.size

        override fun onBindViewHolder(holder: BaseViewHolder<SendOrderMoneyBinding>, position: Int) {
            holder.binding.tvName.text = viewModel.moneyList[position].type_desc
            holder.binding.tvMoney.text = "${viewModel.moneyList[position].money}元"
        }
    }
}
