/*
 * Lets the user dispatch one order, or a comma-separated batch of order ids, either to a quoted
 * delivery platform or by self-delivery. Arguments seed the header and the quote list in the
 * activity-scoped MainActivityViewModel. The deliveryList observer picks a quote into
 * SendOrderViewModel.selectDelivery, and that observer rebuilds the coupon, pay-way, fee breakdown
 * and bottom bar. Weight, tip, coupon and time edits call getServerDelivery, whose results return
 * through deliveryList and deliveryFee. sendMode chooses between platform and self-delivery at
 * send time. A payment URL is loaded in an offscreen WebView that hands off to payment apps, and
 * the next onResume polls the pay status.
 */
package com.evsatro.runfast.ui.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.bigkoo.pickerview.view.OptionsPickerView
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.AggregationAccountDialogBinding
import com.evsatro.runfast.databinding.SendOrderItemBinding
import com.evsatro.runfast.databinding.SendOrderMoneyBinding
import com.evsatro.runfast.model.Coupon
import com.evsatro.runfast.model.Delivery
import com.evsatro.runfast.model.PayFeeDetail
import com.evsatro.runfast.model.Rider
import com.evsatro.runfast.ui.calcRule.CalcRuleActivity
import com.evsatro.runfast.ui.flutter.MyFlutterActivity
import com.evsatro.runfast.ui.main.MainActivityViewModel
import com.evsatro.runfast.ui.rider.RiderManagerActivity
import com.evsatro.runfast.utils.DialogUtils
import com.evsatro.runfast.utils.LogUtil
import com.evsatro.runfast.utils.PreTimeUtils
import com.evsatro.runfast.utils.TimeUtils
import com.evsatro.runfast.utils.ToastUtils
import io.reactivex.disposables.CompositeDisposable
import kotlin.concurrent.thread

class AggregationSendOrderDialog : BaseDialogFragment<AggregationAccountDialogBinding>() {

    /**
     * Timestamp of the chosen delivery slot, derived by setPreTime. It stays 0 for the immediate
     * label. It is sent with re-quotes, self-delivery orders and non-channel-"4" sends.
     */
    private var preTime: Long = 0
    /**
     * Only selfDelivery sets this to 1, and only cancelSelfDelivery resets it to 0, which happens
     * whenever a non-null quote is selected. While it is 1, new delivery lists clear the selection
     * instead of picking a quote.
     */
    private var sendMode = 0 //0 发往平台 1 自配送
    val viewModel: SendOrderViewModel by viewModels()
    /**
     * activityViewModels hands back the host activity's instance, so deliveryList, deliveryFee,
     * deliveries and isBatch are shared with the activity. viewModel above belongs to this dialog
     * alone.
     */
    val mainViewModel: MainActivityViewModel by activityViewModels()
    private lateinit var adapter: Adapter

    private lateinit var pickerViewPreTime: OptionsPickerView<String>
    /**
     * A comma in the id marks a batch. The setter switches between the batch header and the
     * single-order header, then asks getPayAway for the pay options of the new id. Because it
     * touches binding, it is only assigned once the view exists: in initVariables and in the
     * deliveryFee observer. For example, "12,34" hides the fee breakdown, weight row and rule
     * link, while "12" shows them.
     */
    private var orderId: String = ""
        private set(value) {
            field = value
            if (orderId.contains(",")) {
                binding.tvTitle.visibility = View.GONE
                binding.llTitleTime.visibility = View.GONE
                binding.tvBatchTitle.visibility = View.VISIBLE
                binding.rvMoney.visibility = View.GONE
                binding.tvNotMoney.visibility = View.VISIBLE
                binding.llWeight.visibility = View.GONE
                binding.tvCalcRule.visibility = View.GONE
            } else {
                binding.tvTitle.visibility = View.VISIBLE
                binding.llTitleTime.visibility = View.VISIBLE
                binding.tvBatchTitle.visibility = View.GONE
                binding.rvMoney.visibility = View.VISIBLE
                binding.tvNotMoney.visibility = View.GONE
                binding.llWeight.visibility = View.VISIBLE
                binding.tvCalcRule.visibility = View.VISIBLE
            }
            viewModel.getPayAway(orderId) {}
        }
    private var courier_name: String = ""
    private var courier_tel: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full-screen style has to be set in onCreate, before DialogFragment builds its
        // dialog, for the style to take effect.
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): AggregationAccountDialogBinding {
        return AggregationAccountDialogBinding.inflate(inflater, container, false)
    }

    /**
     * observe() runs first so every observer is registered before the orderId setter and
     * setDeliveryList below publish values.
     */
    override fun initVariables() {
        observe()
        viewModel.getMerchantInfo()
        compositeDisposable = CompositeDisposable()
        orderId = arguments?.getString("orderId") ?: ""
        // Publishing the argument list lets the deliveryList observer choose the initial quote.
        // That observer also calls loadData.
        mainViewModel.setDeliveryList(arguments?.getParcelableArrayList<Delivery>("delivery"))
        binding.tvFromMark.text = "${arguments?.getString("order_from")} #${arguments?.getString("order_mark")}"
        // A missing order_time is passed on as 0.
        binding.tvSendTime.text = TimeUtils.getMDHMDate(arguments?.getLong("order_time", 0L) ?: 0L)
        // A positive pre_times becomes a slot label. Otherwise the immediate label is used, which
        // setPreTime turns into a preTime of 0 because it has no ':'.
        val preTimes = arguments?.getLong("pre_times", 0L) ?: 0L
        // show_self defaults to true. The section can still be hidden later by isOpenSelfDelivery
        // or by a deliveryFee with is_mt_focus_order set to 1.
        setSelfVisble(arguments?.getBoolean("show_self", true) ?: true)
        val preTims = if (preTimes > 0) {
            PreTimeUtils.getPreTims(preTimes)
        } else {
            "立即送达"
        }
        setPreTime(preTims)
        binding.viewEmpty.setOnClickListener {
            dismiss()
        }
        binding.btnClose.setOnClickListener {
            dismiss()
        }
        binding.llPreTime.setOnClickListener {
            pickerViewPreTime.show()
        }

        // This prompt is only visible when there are no deliveries, as set by loadData. It opens
        // the Flutter "userCenter" module and closes the dialog.
        binding.llDeliveryAuth.setOnClickListener {
            startActivity(
                Intent(mActivity, MyFlutterActivity::class.java).putExtra(
                    "module",
                    "userCenter"
                )
            )
            dismiss()
        }
        binding.tvSendOrder.setOnClickListener {
            sendDelivery()
        }
        binding.tvAddCourierInfo.setOnClickListener {
            addCourierInfo()
        }
        binding.llSelfDelivery.setOnClickListener {
            selfDelivery(0)
        }
        binding.llSelfOther.setOnClickListener {
            selfDelivery(1)
        }
        adapter = Adapter()

        binding.recyclerView.adapter = adapter
        binding.llWeight.setOnClickListener {
            // Orders flagged with is_mt_focus_order 1 cannot have their weight edited here; the
            // user only gets a toast.
            if (mainViewModel.deliveryFee.value?.is_mt_focus_order == 1) {
                toast("请前往美团聚合商户端操作修改重量")
            } else {
                // The current weight is read back from the label, so "3kg" gives 3. If the label
                // does not parse, the weight falls back to 1. The confirmed value goes through
                // weightCallback, which rewrites the label and re-quotes.
                var weight = 1
                try {
                    weight = binding.tvWeight.text.toString().replace("kg", "").toInt()
                } catch (_: Exception) {

                }
                var weightDialog = WeightDialog()
                weightDialog.show(childFragmentManager, weight) { ok, value, dialog ->
                    if (ok) weightCallback("$value")
                    dialog.dismiss()
                }
            }
        }
        // The question button and the cancel text both flip between the platform list and the fee
        // breakdown.
        binding.btQuestion.setOnClickListener {
            changeShowView()
        }
        binding.tvCancel.setOnClickListener {
            changeShowView()
        }
        // The selected quote's fee_desc is passed on, or null when nothing is selected.
        binding.tvCalcRule.setOnClickListener {
            startActivity(
                Intent(
                    requireActivity(),
                    CalcRuleActivity::class.java
                ).putExtra("calcDesc", viewModel.selectDelivery.value?.fee_desc)
            )
        }
        binding.llCoupon.setOnClickListener {
            // With no selection the coupon id is "-1". The dialog gets the quote's original_price
            // as payFee, and a chosen coupon goes through couponCallback.
            var couponId = viewModel.selectDelivery.value?.coupon_id ?: "-1"
            val couponDialog = SelectCouponDialog().apply {
                arguments = Bundle().apply { putString("payFee", viewModel.selectDelivery.value?.original_price) }
            }
            couponDialog.show(childFragmentManager, couponId, couponCallback)
        }
        binding.rvMoney.layoutManager = LinearLayoutManager(context)
        // rvMoney lists viewModel.moneyList, which the selection observer fills from fee_desc.
        binding.rvMoney.adapter = MoneyList()
        // A view holds one click listener, so this replaces the llPreTime listener set earlier,
        // and a tap opens AppointmentTimeDialog.
        binding.llPreTime.setOnClickListener {

            val timeDialog = AppointmentTimeDialog()
            timeDialog.show(childFragmentManager) { ok, date, _, time, dialog ->
                if (ok) timeCallback(PreTimeUtils.getPreTims(TimeUtils.dateTimeStamp("$date $time").toLongOrNull() ?: 0))
                dialog.dismiss()
            }
        }
        binding.llPayAway.setOnClickListener {
            val payDialog = StringListDialog()
            // The choice goes to payAwayCallback, which only updates the view model; there is no
            // re-quote.
            payDialog.show(childFragmentManager, viewModel.payList, payAwayCallback)
        }
        binding.llTips.setOnClickListener {
            // The same is_mt_focus_order guard as the weight row. AddMoneyDialog starts from the
            // current tip, and a confirmed price goes through tipsCallback.
            if (mainViewModel.deliveryFee.value?.is_mt_focus_order == 1) {
                toast("请前往美团聚合商户端操作追加小费")
            } else {
                val addMoneyDialog = AddMoneyDialog()
                addMoneyDialog.show(childFragmentManager, viewModel.tips) { price, ok, dialog ->
                    if (ok) tipsCallback(price)
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * A batch has no single fee, so only the tip is shown. A single order shows the fee plus the
     * tip, and is quoted again so the breakdown gains its tip row.
     */
    private val tipsCallback: (price: Int) -> Unit = { price ->
        viewModel.tips = price
        if (orderId.contains(",")) {
            binding.tvTip.text = "¥${price}"
        } else {
            setTvFeeText(viewModel.selectDelivery.value?.fee ?: "0")
            getServerDelivery()
        }
    }
    /**
     * Marking the time as user-chosen stops later deliveryFee updates from overwriting it. Quotes
     * are then fetched again for the new time, whose timestamp is also the one sent.
     */
    private val timeCallback: (label: String) -> Unit = { label ->
        viewModel.userSelectTime = true
        setPreTime(label)

        getServerDelivery()

        viewModel.selectedPreTime = preTime
    }

    /**
     * The weight comes from the label with "kg" removed, so "2kg" is sent as "2". The time goes as
     * the chosen slot's timestamp (preTime) and the tip as its float text.
     */
    private fun getServerDelivery() {
        mainViewModel.getServerDelivery(
            orderId,
            binding.tvWeight.text.toString().replace("kg", ""),
            preTime.toString(),
            viewModel.selectCouponId,
            viewModel.tips.toString()
        )
    }

    /**
     * The coupon's log_id is stored first so that the following re-quote sends it.
     */
    private val couponCallback: (Coupon) -> Unit = { coupon ->
        viewModel.selectCouponId = coupon.log_id
        getServerDelivery()
    }
    /**
     * The "kg" suffix is added back so that getServerDelivery and the weight parser can strip it
     * again. For example, "2" is shown as "2kg".
     */
    private val weightCallback: (String) -> Unit = {
        binding.tvWeight.text = "${it}kg"
        getServerDelivery()
    }
    /**
     * The label is refreshed by the showPayAwayString observer, not here.
     */
    private val payAwayCallback = { name: String, value: Int ->
        viewModel.setSelectPayAway(name, value)
    }

    /**
     * This toggles between the platform list and the price breakdown. The incoming panel is made
     * visible first, transparent, and animated in post, because its height is only measured after
     * layout; it is shown again as it slides up from its own height over 200 ms.
     */
    private fun changeShowView() {
        if (binding.linearLayoutCompat.visibility == View.VISIBLE) {
            // Any slide still running on either panel is stopped before visibilities change.
            binding.linearLayoutCompat.clearAnimation()
            binding.clMoneyList.clearAnimation()

            binding.clMoneyList.alpha = 0f
            binding.clMoneyList.visibility = View.VISIBLE
            binding.linearLayoutCompat.visibility = View.GONE
            binding.llButtonList.visibility = View.GONE

            binding.clMoneyList.post {
                val slideAnimation = TranslateAnimation(
                    0f,
                    0f,
                    binding.clMoneyList.height.toFloat(),
                    0f
                )

                with(slideAnimation) {
                    duration = 200
                    fillAfter = true

                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {

                        }

                        // When the slide ends, the outgoing panel is hidden again and the finished
                        // animation is removed from the incoming one.
                        override fun onAnimationEnd(animation: Animation?) {
                            binding.linearLayoutCompat.visibility = View.GONE
                            binding.clMoneyList.clearAnimation()
                        }

                        override fun onAnimationRepeat(animation: Animation?) {

                        }

                    })
                }
                binding.clMoneyList.alpha = 1f
                binding.clMoneyList.startAnimation(slideAnimation)
            }
        } else {
            binding.clMoneyList.clearAnimation()
            binding.linearLayoutCompat.clearAnimation()

            binding.linearLayoutCompat.alpha = 0f
            binding.linearLayoutCompat.visibility = View.VISIBLE
            binding.llButtonList.visibility = View.VISIBLE
            binding.clMoneyList.visibility = View.GONE

            binding.linearLayoutCompat.post {
                val slideAnimation = TranslateAnimation(
                    0f,
                    0f,
                    binding.linearLayoutCompat.height.toFloat(),
                    0f
                )

                with(slideAnimation) {
                    duration = 200
                    fillAfter = true
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {

                        }

                        // Mirrors the branch above for the reverse direction.
                        override fun onAnimationEnd(animation: Animation?) {
                            binding.clMoneyList.visibility = View.GONE
                            binding.clMoneyList.clearAnimation()
                        }

                        override fun onAnimationRepeat(animation: Animation?) {

                        }

                    })
                }
                binding.linearLayoutCompat.alpha = 1f
                binding.linearLayoutCompat.startAnimation(slideAnimation)
            }
        }
    }

    private fun observe() {
        // Choosing any quote first leaves self-delivery mode. The bottom bar is then rebuilt for
        // the new selection, and null means nothing is picked.
        viewModel.selectDelivery.observe(this) {
            if (it != null) cancelSelfDelivery()
            setBottomState(it)
            // With no selection or a channel other than "4", the coupon and pay rows and the
            // breakdown button are disabled and greyed, and the coupon label is forced to "无可用券".
            if (it == null || it.channel != "4") {
                binding.llCoupon.isEnabled = false
                binding.llPayAway.isEnabled = false
                binding.btQuestion.isEnabled = false
                binding.btQuestion.alpha = 0.0f
                binding.btQuestion.isEnabled = false
                binding.tvCoupon.text = "无可用券"
                binding.tvCoupon.setTextColor(resources.getColor(R.color.grey_light_D8))
                binding.ivCouponInto.setImageTintList(resources.getColorStateList(R.color.grey_light_D8))
                binding.tvPayAway.setTextColor(resources.getColor(R.color.grey_light_D8))
                binding.ivPayAwayInto.setImageTintList(resources.getColorStateList(R.color.grey_light_D8))
            } else {
                // Status "204" gets the same disabled, greyed state as a non-aggregation quote.
                if (it.status == "204") {
                    binding.llCoupon.isEnabled = false
                    binding.llPayAway.isEnabled = false
                    binding.btQuestion.isEnabled = false
                    binding.btQuestion.alpha = 0.0f
                    binding.btQuestion.isEnabled = false
                    binding.tvCoupon.text = "无可用券"
                    binding.tvCoupon.setTextColor(resources.getColor(R.color.grey_light_D8))
                    binding.ivCouponInto.setImageTintList(resources.getColorStateList(R.color.grey_light_D8))
                    binding.tvPayAway.setTextColor(resources.getColor(R.color.grey_light_D8))
                    binding.ivPayAwayInto.setImageTintList(resources.getColorStateList(R.color.grey_light_D8))
                } else if (it.status == "311") {
                    binding.llCoupon.isEnabled = false
                    binding.llPayAway.isEnabled = false
                    binding.btQuestion.isEnabled = false
                    binding.btQuestion.alpha = 0.0f
                    binding.btQuestion.isEnabled = false
                    binding.tvCoupon.text = "无可用券"
                    binding.tvCoupon.setTextColor(resources.getColor(R.color.grey_light_D8))
                    binding.ivCouponInto.setImageTintList(resources.getColorStateList(R.color.grey_light_D8))
                    binding.tvPayAway.setTextColor(resources.getColor(R.color.grey_light_D8))
                    binding.ivPayAwayInto.setImageTintList(resources.getColorStateList(R.color.grey_light_D8))
                    setBottomState(null)
                    binding.tvSelfDelivery.visibility = View.VISIBLE
                    binding.tvSelfDelivery.text = "送达后结算"
                    binding.tvNoDeliveriesBottom.visibility = View.GONE
                    binding.viewBlue.visibility = View.VISIBLE
                    binding.tvSendOrder.visibility = View.VISIBLE
                } else if (it.status == "312") {
                    binding.llCoupon.isEnabled = false
                    binding.llPayAway.isEnabled = false
                    binding.btQuestion.isEnabled = true
                    binding.btQuestion.alpha = 1.0f
                    binding.btQuestion.isEnabled = true
                    binding.tvCoupon.text = "无可用券"
                    binding.tvCoupon.setTextColor(resources.getColor(R.color.grey_light_D8))
                    binding.tvCoupon.isEnabled = false
                    binding.ivCouponInto.setImageTintList(resources.getColorStateList(R.color.grey_light_D8))
                    binding.tvPayAway.setTextColor(resources.getColor(R.color.grey_light_D8))
                    setBottomState(null)
                    binding.tvSelfDelivery.visibility = View.VISIBLE
                    binding.tvSelfDelivery.text = it.delivery_name
                    binding.tvNoDeliveriesBottom.visibility = View.GONE
                    binding.viewBlue.visibility = View.VISIBLE
                    binding.tvSendOrder.visibility = View.VISIBLE

                } else {
                    // In a batch the coupon text stays disabled even here, because the coupon row
                    // is only used for single orders.
                    binding.llCoupon.isEnabled = true
                    binding.llPayAway.isEnabled = true
                    binding.btQuestion.isEnabled = true
                    binding.btQuestion.alpha = 1.0f
                    if (orderId.contains(",")) {
                        binding.tvCoupon.text = "无可用券"
                        binding.tvCoupon.isEnabled = false
                        binding.tvCoupon.setTextColor(resources.getColor(R.color.grey_light_D8))
                    } else {
                        binding.tvCoupon.isEnabled = true
                        binding.tvCoupon.setTextColor(resources.getColor(R.color.black_text_main))
                    }

                    binding.ivCouponInto.setImageTintList(resources.getColorStateList(R.color.grey_light_text))
                    binding.tvPayAway.setTextColor(resources.getColor(R.color.black_text_main))
                    binding.ivPayAwayInto.setImageTintList(resources.getColorStateList(R.color.grey_light_text))
                    // fee_desc is parsed as a JSON array of PayFeeDetail. If parsing fails, list
                    // is null and the previous moneyList is left as it was.
                    val list: MutableList<PayFeeDetail>? = try {
                        JSON.parseArray(it.fee_desc, PayFeeDetail::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    if (list != null) {
                        viewModel.moneyList = list
                        // A positive tip adds a row of type "-1" to the breakdown. For example,
                        // tips 5 adds a "小费" row that the list shows as "5元".
                        if (viewModel.tips > 0) {
                            viewModel.moneyList.add(
                                PayFeeDetail().apply {
                                    setType("-1")
                                    setType_desc("小费")
                                    setMoney(viewModel.tips.toString())
                                }
                            )
                        }
                        binding.rvMoney.adapter?.notifyDataSetChanged()
                    }
                }
                // A zero total locks the pay-way row and forces its label through disPayWay.
                if (getTotalFee() == 0f) {
                    disPayWay()
                }
                viewModel.setSelectCoupon(it.coupon_desc)

            }
            // This refreshes the select marks on the platform list, because rows compare
            // themselves with the current selection.
            adapter.notifyDataSetChanged()
        }
        // The previously chosen quote (channel and delivery id) is kept if it is still in the new
        // list. list.first throws NoSuchElementException when nothing matches, and the catch leaves
        // sDelivery null. The fallback then picks the first channel "4" quote with status "200" or
        // "311", or any "312" entry.
        mainViewModel.deliveryList.observe(this) { list ->
            if (list != null) {
                var sDelivery: Delivery? = null
                try {
                    sDelivery =
                        list.first {
                            it.channel == viewModel.selectDelivery.value?.channel && it.delivery == viewModel.selectDelivery.value?.delivery
                        }
                } catch (_: Exception) {
                }
                if (sDelivery == null || viewModel.selectDelivery.value == null) {
                    try {
                        sDelivery =
                            list.first {
                                ((it.channel == "4" && (it.status == "200" || it.status == "311")) || it.status == "312")
                            }
                    } catch (_: Exception) {
                    }
                }
                // In self-delivery mode the selection is cleared. The selection observer does not
                // call cancelSelfDelivery for null, so sendMode stays 1.
                if (sendMode == 1) {
                    viewModel.setSelectDelivery(null)
                } else {
                    adapter.notifyDataSetChanged()
                    viewModel.setSelectDelivery(sDelivery)
                }
            }
            // Runs even when the list is null, so the no-deliveries prompt always follows
            // mainViewModel.deliveries.
            loadData()
        }

        mainViewModel.deliveryFee.observe(this) {
            // Each quote response re-assigns orderId, which runs the setter again: the layout
            // switches and the pay options are fetched anew.
            orderId = it?.orderId ?: ""
            binding.tvFromMark.text = "${it?.order_from} #${it?.order_mark}"
            binding.tvSendTime.text = TimeUtils.getMDHMDate(it?.order_time ?: 0)
            // A time the user picked is kept. Otherwise the response's pre_times sets the slot; 0
            // or less becomes "0", which setPreTime shows as the immediate label with preTime 0.
            if (!viewModel.userSelectTime) {
                val preTims: String =
                    if (it?.pre_times!! > 0) {
                        PreTimeUtils.getPreTims(it.pre_times)
                    } else {
                        "0"
                    }
                setPreTime(preTims)
            }
            // The flag only ever hides the self-delivery section here; it never shows it again.
            if (it?.is_mt_focus_order == 1) {
                setSelfVisble(false)
            }
        }
        viewModel.selectCoupon.observe(this) {
            // log_id "0" and "-1" have fixed labels. A coupon_info of type "1" shows its amount as
            // a discount rate, so an amount of "8.5" reads "8.5折折扣券". Any other coupon shows its
            // coupon_desc.
            if (it != null) {
                binding.tvCoupon.text = when (it.log_id) {
                    "0" -> {
                        "未使用优惠券"
                    }
                    "-1" -> {
                        "无可用券"
                    }
                    else -> {
                        if (viewModel.selectDelivery.value?.coupon_info?.type == "1") {
                            "${viewModel.selectDelivery.value?.coupon_info?.amount}折折扣券"
                        } else {
                            it.coupon_desc
                        }
                    }
                }
            } else {
                binding.tvCoupon.text = "无可用券"
            }
        }

        // Pushing an initial null makes the selection observer run once, greying coupon and pay
        // rows before any quote arrives.
        if (viewModel.selectDelivery.value == null) {
            viewModel.setSelectDelivery(null)
        }

        viewModel.showPayAwayString.observe(this) {
            binding.tvPayAway.text = it
            if (viewModel.selectDelivery.value != null) {
                // The two labels set by disPayWay are excluded here. Without that, disPayWay would
                // set the label, this observer would call disPayWay again, and the two would keep
                // triggering each other.
                if (getTotalFee() == 0f && it != "扣储备金" && it != "事后结算") {
                    disPayWay()
                }
            }
            // The reserve balance is shown only next to a label containing "扣储备金".
            if (it.contains("扣储备金")) {
                binding.tvMoney.text = "(￥${viewModel.balance})"
            } else {
                binding.tvMoney.text = ""
            }
        }
        viewModel.isOpenSelfDelivery.observe(this) { it ->
            setSelfVisble(it == true)
            // With the select_self argument set to true, self-delivery by the merchant is
            // preselected as soon as the feature reports it is open.
            if (it == true && arguments?.getBoolean("select_self") == true) {
                selfDelivery(0)
            }

        }
        viewModel.selfRider.observe(this) {
            // The rider label needs both an id and a name; otherwise it shows the add-rider
            // prompt.
            binding.tvAddCourierInfo.text = if (it?.id != null && it.courier_name != null) {
                "${it.courier_name} ${it.courier_tel}"
            } else {
                "点击添加配送员信息"
            }
        }
    }

    /**
     * The title, the divider and the merchant row are shown or hidden together.
     */
    private fun setSelfVisble(isVisble: Boolean) {
        binding.llSelfTitle.visibility = if (isVisble) View.VISIBLE else View.GONE
        binding.viewSelfDivider.visibility = if (isVisble) View.VISIBLE else View.GONE
        binding.llSelfDelivery.visibility = if (isVisble) View.VISIBLE else View.GONE
    }

    /**
     * Adds the selected fee to the integer tip, with no selection counting as "0". For example,
     * fee "3.5" with tips 2 gives 5.5. The fee must parse as a float.
     */
    private fun getTotalFee(): Float {
        val fee = viewModel.selectDelivery.value?.fee ?: "0"
        return (fee.toFloat() + viewModel.tips)
    }

    /**
     * A zero total locks the pay-way row and shows the label matching payAway: "2" shows "扣储备金",
     * and any other value shows "事后结算". A non-zero total re-enables the row in black.
     */
    private fun disPayWay() {
        if (getTotalFee() == 0f) {
            binding.llPayAway.isEnabled = false
            binding.tvPayAway.setTextColor(resources.getColor(R.color.grey_light_D8))
            binding.ivPayAwayInto.setImageTintList(resources.getColorStateList(R.color.grey_light_D8))
            when (viewModel.payAway) {
                "2" -> {
                    viewModel.setShowPayAwayString("扣储备金")
                }
                "1" -> {
                    viewModel.setShowPayAwayString("事后结算")
                }
                else -> {
                    viewModel.setShowPayAwayString("事后结算")
                }
            }

        } else {
            binding.llPayAway.isEnabled = true
            binding.tvPayAway.setTextColor(resources.getColor(R.color.black))
            binding.ivPayAwayInto.setImageTintList(resources.getColorStateList(R.color.black))
        }
    }

    /**
     * Re-applies the bottom bar for a quote that is already selected, then updates the
     * no-deliveries prompt.
     */
    override fun fetchData() {
        viewModel.selectDelivery.value?.let {
            setBottomState(it)
        }
        loadData()
    }

    private fun loadData() {
        // An empty platform list shows the authorisation prompt and the empty text in place of the
        // list.
        if (mainViewModel.deliveries.isEmpty()) {
            binding.llDeliveryAuth.visibility = View.VISIBLE
            binding.tvNoDeliveries.visibility = View.VISIBLE
        } else {
            binding.llDeliveryAuth.visibility = View.GONE
            binding.tvNoDeliveries.visibility = View.GONE
        }
    }

    /**
     * Every bottom element is hidden first, then exactly one state is shown: self-delivery, no
     * platforms, nothing selected, or the selected quote with its fee.
     */
    private fun setBottomState(delivery: Delivery?) {
        binding.tvNoDeliveriesBottom.visibility = View.GONE
        binding.tvMultiDeliveries.visibility = View.GONE
        binding.llSingleDelivery.visibility = View.GONE
        binding.viewBlue.visibility = View.GONE
        binding.tvSendOrder.visibility = View.GONE
        binding.tvSelfDelivery.visibility = View.GONE
        if (sendMode == 1) {
            binding.tvSelfDelivery.visibility = View.VISIBLE
            binding.tvSelfDelivery.text = "商家自配送"
            binding.viewBlue.visibility = View.VISIBLE
            binding.tvSendOrder.visibility = View.VISIBLE
        } else {
            if (mainViewModel.deliveries.isEmpty()) {
                binding.tvNoDeliveriesBottom.visibility = View.VISIBLE
                binding.tvNoDeliveriesBottom.text = "暂无配送平台可选择"
            } else {
                if (delivery == null) {
                    binding.tvNoDeliveriesBottom.visibility = View.VISIBLE
                    binding.tvNoDeliveriesBottom.text = "请选择配送平台"
                } else {
                    binding.llSingleDelivery.visibility = View.VISIBLE
                    setTvFeeText(delivery.fee)

                    // fee and original_price are compared as strings, so "5" and "5.0" count as
                    // different and the discount line appears.
                    if (delivery.fee == delivery.original_price) {
                        binding.tvDiscountFee.visibility = View.GONE
                    } else {
                        binding.tvDiscountFee.visibility = View.VISIBLE
                        binding.tvDiscountFee.text = "已优惠￥" + delivery.discount_fee
                    }

                    binding.viewBlue.visibility = View.VISIBLE
                    binding.tvSendOrder.visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Shows fee plus tip. For example, "12.5" with tips 3 shows "15.5". A null or non-numeric fee
     * shows "0". disPayWay then re-checks the pay-way lock against the same total.
     */
    private fun setTvFeeText(fee: String?) {
        binding.tvFee.text = try {
            (fee!!.toFloat() + viewModel.tips).toString()
        } catch (e: Exception) {
            "0"
        }
        disPayWay()
    }

    private fun setPreTime(preTims: String) {
        // "0" stands for an immediate delivery on both labels. tvPreTimes strips "送达" and appends
        // it once, so "14:30" and "14:30送达" both end up as "14:30送达".
        binding.tvPreTime.text = if (preTims == "0") "立即送达" else preTims
        binding.tvPreTimes.text =
            if (preTims == "0") "立即送达" else preTims.replace("送达", "") + "送达"

        // Only a label containing ':' is parsed back into a timestamp. The immediate label
        // therefore yields 0.
        preTime =
            if (preTims.contains(":")) PreTimeUtils.getPreTime(preTims.replace("送达", "")) else 0L
    }

    private fun sendDelivery() {
        // Mode 0 sends to the selected platform. Mode 1 needs a name and a phone number, taken
        // from the merchant record when selfType is 0 and from the chosen rider when it is 1.
        if (sendMode == 0) {
            sendDeliveryOrder()
        } else {
            var name = if (viewModel.selfType == 0) {
                viewModel.merchant?.merchant_name ?: ""
            } else {
                viewModel.selfRider.value?.courier_name ?: ""
            }
            if (name.isNullOrEmpty()) {
                toast("骑手姓名不能为空")
            } else {
                var tel = if (viewModel.selfType == 0) {
                    viewModel.merchant?.contact_tel ?: ""
                } else {
                    viewModel.selfRider.value?.courier_tel ?: ""
                }
                if (tel.isNullOrEmpty()) {
                    toast("骑手电话不能为空")
                } else {
                    showProgressDialog()
                    // The progress dialog opened above is dismissed first in the callback,
                    // whatever the outcome.
                    mainViewModel.selfDeliveryOrder(orderId, name, tel, preTime.toString()) { code, message, body ->
                        dismissProgressDialog()
                        if (!orderId.contains(",")) {
                            // For a single order only code 1 produces feedback. Its button passes
                            // the code and message to callbacks through sendDeliveryConfirm, then
                            // closes the dialog.
                            if (code == 1) {
                                DialogUtils.show(
                                    this,
                                    leftBack = {
                                        sendDeliveryConfirm(code, message)?.invoke()
                                    },
                                    content = "自配送下单成功！",
                                    btnLeft = "知道了"
                                )
                            }
                        } else if (orderId.contains(",")) {
                            var successCount = body.getString("success_count")
                            var failCount = body.getString("fail_count")
                            var totalCount = body.getString("total_count")
                            // Batches of more than 10 orders only get a toast; smaller ones show
                            // per-order counts. Both paths end by posting isBatch false, either
                            // here or through sendStateCallback.
                            if (totalCount.toInt() > 10) {
                                toast("操作成功")
                                mainViewModel.isBatch.postValue(false)
                            } else {
                                val dialog = SendStateDialog()
                                dialog.show(
                                    childFragmentManager,
                                    totalCount,
                                    successCount,
                                    failCount,
                                    sendStateCallback
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes this dialog once the batch result dialog is acknowledged.
     */
    private val batchSendCallback: () -> Unit = {
        dismiss()
    }

    /**
     * Channel "4" goes through the aggregation endpoints, batch or single. Other channels send
     * preTime instead of the user-chosen selectedPreTime.
     */
    private fun sendDeliveryOrder() {
        // Nothing is sent when no quote is selected.
        var delivery = viewModel.selectDelivery.value ?: return
        if (delivery.channel == "4") {
            if (orderId.contains(",")) {

                showProgressDialog()
                // The batch call sends only the selected time and the tip. Weight and coupon are
                // not included.
                mainViewModel.batchSendOrders(orderId, viewModel.selectedPreTime.toString(), viewModel.tips.toString()) {
                    dismissProgressDialog()
                    var successCount = it.getString("success_count")
                    var failCount = it.getString("fail_count")
                    var totalCount = it.getString("total_count")
                    // For more than 10 orders the dialog closes at once after a toast. Otherwise
                    // SendStateDialog shows the counts and closes it through batchSendCallback.
                    if (totalCount.toInt() > 10) {
                        toast("操作成功")
                        dismiss()
                    } else {
                        val dialog = SendStateDialog()
                        dialog.show(
                            childFragmentManager,
                            totalCount,
                            successCount,
                            failCount,
                            batchSendCallback
                        )
                    }
                }
            } else {
                mainViewModel.sendOrder(
                    orderId,
                    viewModel.payType,
                    delivery.delivery,
                    delivery.coupon_id,
                    binding.tvWeight.text.toString().replace("kg", ""),
                    viewModel.selectedPreTime.toString(),
                    viewModel.tips.toString()
                ) { state: Int?, payOrderId: String?, url: String?, errorMsg: String?, qrPayUrl: String?, price: String? ->
                    when (state) {
                        // Only success closes the dialog. After an error or missing reserves it
                        // stays open for another attempt, with the result already passed to
                        // callbacks.
                        MainActivityViewModel.SEND_STATE_SUCCESS -> {
                            toast("发往配送成功")
                            callbacks?.invoke(MainActivityViewModel.SEND_STATE_SUCCESS, "", this)
                            dismiss()
                        }
                        MainActivityViewModel.SEND_STATE_OTHER_ERROR -> {
                            callbacks?.invoke(MainActivityViewModel.SEND_STATE_OTHER_ERROR, errorMsg ?: "", this)
                            DialogUtils.show(
                                this, content = errorMsg,
                                btnLeft = "知道了",
                                leftBack = {},
                            )
                        }
                        MainActivityViewModel.SEND_STATE_NOT_RESERVES -> {
                            callbacks?.invoke(MainActivityViewModel.SEND_STATE_NOT_RESERVES, "", this)
                        }
                        // A payment is needed: the returned URL is opened in the offscreen
                        // WebView. With no URL, nothing happens.
                        MainActivityViewModel.SEND_STATE_NEED_PAY -> {
                            if (url != null) {
                                payUrl(url)
                            }
                        }
                    }
                }
            }
        } else {
            mainViewModel.sendDeliveryOrder(
                orderId,
                delivery.delivery,
                preTime.toString(),
                binding.tvWeight.text.toString().replace("kg", ""),
                viewModel.tips.toString()
            ) { ok, msg ->
                try {
                    if (ok) {
                        toast("发往配送成功")
                        callbacks?.invoke(MainActivityViewModel.SEND_STATE_SUCCESS, "", this)
                        dismiss()
                    } else {
                        callbacks?.invoke(MainActivityViewModel.SEND_STATE_OTHER_ERROR, msg, this)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Holds the last payment URL so that payUrl() with no argument can load it again.
     */
    private var agoPayUrl = ""
    /**
     * Set by payUrl and cleared by the next onResume, so only the first return after a payment
     * starts a status check.
     */
    private var goToPay = false;
    private lateinit var webView: WebView
    /**
     * Created in initVariables.
     */
    private var compositeDisposable: CompositeDisposable? = null

    private fun addCourierInfo() {
        // The rider picked there arrives through selectRider.
        selectRider.launch(
            Intent(
                mActivity,
                RiderManagerActivity::class.java
            )
        )
    }

    /**
     * type 0 is delivery by the merchant, and type 1 is another rider. sendMode is set before the
     * selection is cleared, so the selection observer's setBottomState already sees mode 1 and
     * shows "商家自配送".
     */
    private fun selfDelivery(type: Int) {
        viewModel.selfType = type
        if (type == 0) {
            binding.ivSelfDelivery.setImageResource(R.drawable.select_on)
            binding.ivSelfOther.setImageResource(R.drawable.select_off)
        } else {
            binding.ivSelfOther.setImageResource(R.drawable.select_on)
            binding.ivSelfDelivery.setImageResource(R.drawable.select_off)
        }
        sendMode = 1
        viewModel.setSelectDelivery(null)
        adapter.notifyDataSetChanged()
    }

    /**
     * Called from the selection observer only when a quote is chosen. It resets both radios and
     * the mode, and redraws the bottom bar for that quote.
     */
    private fun cancelSelfDelivery() {
        binding.ivSelfDelivery.setImageResource(R.drawable.select_off)
        binding.ivSelfOther.setImageResource(R.drawable.select_off)
        sendMode = 0
        viewModel.selectDelivery.value?.let { setBottomState(it) }

    }

    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

        inner class ViewHolder(binding: SendOrderItemBinding) :
            BaseViewHolder<SendOrderItemBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding: SendOrderItemBinding = SendOrderItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Rows are built from mainViewModel.deliveries, and position indexes that list
            // directly.
            val delivery = mainViewModel.deliveries[position]
            holder.binding.tvDeliveryName.text = delivery.delivery_name
            // The fee block is shown for "200" and "310", and the status line for "204" and "311".
            holder.binding.llFee.visibility =
                if (delivery.status == "200" || delivery.status == "310") View.VISIBLE else View.GONE
            holder.binding.llStatus204.visibility =
                if (delivery.status == "204" || delivery.status == "311") View.VISIBLE else View.GONE
            // A "310" row is dimmed, always drawn as selected, and ignores taps.
            if (delivery.status == "310") {
                holder.binding.llContent.alpha = 0.6f
                holder.binding.tvFee.text = delivery.fee
                if (delivery.fee == delivery.original_price) {
                    holder.binding.tvDiscountFee.visibility = View.GONE
                } else {
                    holder.binding.tvDiscountFee.visibility = View.VISIBLE
                    holder.binding.tvDiscountFee.text = "已优惠" + delivery.discount_fee + "元"
                }
                holder.binding.ivSelect.setImageResource(R.drawable.select_on)
                holder.binding.llContent.setOnClickListener {

                }
            } else {
                // A "200" row shows its fee, plus a discount line when the fee string differs from
                // original_price.
                if (delivery.status == "200") {
                    holder.binding.llContent.alpha = 1f
                    holder.binding.tvFee.text = delivery.fee
                    if (delivery.fee == delivery.original_price) {
                        holder.binding.tvDiscountFee.visibility = View.GONE
                    } else {
                        holder.binding.tvDiscountFee.visibility = View.VISIBLE
                        holder.binding.tvDiscountFee.text = "已优惠" + delivery.discount_fee + "元"
                    }


                } else if (delivery.status == "311") {
                    holder.binding.llContent.alpha = 1f
                    holder.binding.tvFee.text = delivery.fee
                    holder.binding.tvStatus204.text = "送达后结算"
                    holder.binding.ivStatus204.visibility =
                        if (TextUtils.isEmpty(delivery.desc)) View.GONE else View.VISIBLE
                    holder.binding.ivStatus204.setOnClickListener {
                        toast(delivery.desc)
                    }
                } else if (delivery.status == "312") {
                    holder.binding.llContent.alpha = 1f
                    holder.binding.tvFee.text = delivery.fee
                    holder.binding.tvStatus204.text = ""
                    holder.binding.ivStatus204.visibility = View.GONE
                } else {
                    holder.binding.llContent.alpha = 0.6f
                    holder.binding.tvStatus204.text = "询价失败"
                    holder.binding.ivStatus204.visibility =
                        if (TextUtils.isEmpty(delivery.desc)) View.GONE else View.VISIBLE
                    holder.binding.ivStatus204.setOnClickListener {
                        toast(delivery.desc)
                    }
                }
                // Rows are matched to the selection by channel and delivery id, not by delivery name.
                if (viewModel.selectDelivery.value?.channel == delivery.channel && viewModel.selectDelivery.value?.delivery == delivery.delivery) {
                    holder.binding.ivSelect.setImageResource(R.drawable.select_on)
                } else {
                    holder.binding.ivSelect.setImageResource(R.drawable.select_off)
                }
                holder.binding.llContent.setOnClickListener {
                    // Only "200", "311" and "312" rows can be selected. The whole list is redrawn
                    // so the previous row loses its mark.
                    if (delivery.status == "200" || delivery.status == "311" || delivery.status == "312") {
                        viewModel.setSelectDelivery(delivery)
                        notifyDataSetChanged()
                    }
                }
            }

        }

        override fun getItemCount(): Int {
            return mainViewModel.deliveries.size
        }
    }

    /**
     * Shows the fee breakdown rows from viewModel.moneyList, each amount with a "元" suffix.
     */
    inner class MoneyList : RecyclerView.Adapter<MoneyList.ViewHolder>() {

        inner class ViewHolder(binding: SendOrderMoneyBinding) :
            BaseViewHolder<SendOrderMoneyBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding: SendOrderMoneyBinding = SendOrderMoneyBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.binding.tvMoney.text = "${viewModel.moneyList[position].money}元"
            holder.binding.tvName.text = viewModel.moneyList[position].type_desc
        }

        override fun getItemCount(): Int {
            return viewModel.moneyList.size
        }
    }

    /**
     * registerForActivityResult has to be called while the fragment is being created, which is why
     * this is a field initializer. OK stores the returned rider and switches to other-rider mode.
     * Cancel clears the rider and falls back to merchant mode. Other result codes change nothing.
     */
    private val selectRider =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                viewModel.selfRider.postValue(it.data?.getParcelableExtra<Rider>("rider"))
                selfDelivery(1)
            } else if (it.resultCode == Activity.RESULT_CANCELED) {
                viewModel.selfRider.postValue(null)
                selfDelivery(0)
            }
        }
    /**
     * Receives a send state code, a message and this dialog after each send result.
     */
    var callbacks: ((Int, String, AggregationSendOrderDialog) -> Unit)? = null
    fun show(
        manager: FragmentManager,
        callbacks: ((Int, String, AggregationSendOrderDialog) -> Unit)
    ) {
        // show only commits the fragment transaction, which runs later, so callbacks is assigned
        // before the dialog's views exist. The tag is "sendOrder".
        super.show(manager, "sendOrder")
        this.callbacks = callbacks
    }

    /**
     * Posts isBatch false when the self-delivery batch result dialog is acknowledged.
     */
    private val sendStateCallback: () -> Unit = {
        mainViewModel.isBatch.postValue(false)
    }

    /**
     * A new WebView is built for each payment URL, the previous one destroyed, and never added to a
     * view hierarchy here. It only follows redirects to the payment apps.
     */
    private fun initWebView() {
        if (::webView.isInitialized) webView.destroy()
        webView = WebView(requireContext())
        val webSettings: WebSettings = webView.getSettings()
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setJavaScriptEnabled(true)
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        // 启用本地DOM存储API
        webSettings.setDomStorageEnabled(true)
        // 启用内容资源加载
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true)
        webSettings.setBuiltInZoomControls(true)
        webSettings.setDisplayZoomControls(false)
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)
        }
        // Only redirects are handled. No page is ever displayed.
        webView.webViewClient = MyWebViewClient()
    }

    /**
     * Storing the URL first lets a later call with no argument repeat the same payment. goToPay
     * makes the next onResume check the result.
     */
    fun payUrl(payUrl: String = agoPayUrl) {
        agoPayUrl = payUrl;
        initWebView()
        goToPay = true
        webView.loadUrl(payUrl)
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            url: String
        ): Boolean {
            LogUtil.d("PayUrl", url)
            // For this scheme the app handler is launched. If no app takes it, a toast is shown
            // and false lets the WebView try to load the URL itself.
            if (url.startsWith("weixin://")) { // 如果是微信Scheme协议
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                        )
                    )
                    return true
                } catch (e: Exception) {
                    ToastUtils.toast("该手机没有安装微信")
                }
                return false
            } else if (url.startsWith("alipays://")) {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                        )
                    )
                    return true
                } catch (e: Exception) {
                    ToastUtils.toast("该手机没有安装支付宝")
                }
                return true
            } else if (url.contains("wx.tenpay.com")) {
                // The URL is reloaded with redirect_url set to the pay_url string resource, which
                // is also sent as the Referer header. Returning true drops the original request.
                var referer = getString(R.string.pay_url)
                val extraHeaders: MutableMap<String, String> = LinkedHashMap()
                extraHeaders["Referer"] = referer
                view?.loadUrl("$url&redirect_url=$referer", extraHeaders)
                return true
            } else if (!url.startsWith("http") && !url.startsWith("https")) {
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                    startActivity(intent)
                    return true
                } catch (e: Exception) {

                }
            }
            return super.shouldOverrideUrlLoading(
                view,
                url
            )
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Any certificate error cancels the load.
            handler?.cancel()
        }
    }

    override fun onResume() {
        super.onResume()
        if (goToPay) {
            // The status check runs one second after returning from the payment app, on a worker
            // thread. PayResultCallback receives the result.
            thread {
                Thread.sleep(1000)
                mainViewModel.getPayStatus(orderId, callback = PayResultCallback(this))
            }
            goToPay = false
        }

    }

    /**
     * Returns a lambda that forwards the code and message to callbacks, then closes this dialog.
     */
    private fun sendDeliveryConfirm(code: Int, msg: String): (() -> Unit)? = {
        callbacks?.invoke(code, msg, this)
        dismiss()
    }

    /**
     * Shows the pay result with a refund button. The refund result appears in a second dialog
     * whose button closes this one.
     */
    private val payStatusCallback = { msg: String ->
        DialogUtils.show(
            this@AggregationSendOrderDialog,
            title = "订单支付结果",
            content = msg,
            btnRight = "申请退款",
            rigthBack = {
                viewModel.refund(orderId,
                    refundCallback = { code, msg ->
                        DialogUtils.show(
                            this@AggregationSendOrderDialog,
                            title = "申请退款结果",
                            content = msg,
                            btnRight = "知道了",
                            rigthBack = { dismiss() },
                        )
                    }
                )
            },
            isNotSelect = false
        )
    }

    companion object {
        /**
         * The bundle carries the keys read in initVariables: orderId, delivery, order_from,
         * order_mark, order_time, pre_times, show_self and select_self.
         */
        fun newInstance(args: Bundle?): AggregationSendOrderDialog {
            val dialog = AggregationSendOrderDialog()
            dialog.arguments = args
            return dialog
        }
    }

}
