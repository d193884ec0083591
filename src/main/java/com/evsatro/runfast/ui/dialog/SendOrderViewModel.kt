/*
 * Holds the send dialog's state in a ViewModel, so it survives configuration changes. It makes
 * three RetrofitWrap requests: they run on the IO scheduler, are observed on the main thread, and
 * are all disposed in onCleared. getPayAway fills payList and the defaults. setShowPayAwayString
 * keeps the name shown and payType consistent. getMerchantInfo also writes
 * GlobalVariables.merchant, which the send dialog reads when it is set up.
 */
package com.evsatro.runfast.ui.dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.CouponDesc
import com.evsatro.runfast.model.Delivery
import com.evsatro.runfast.model.EmptyData
import com.evsatro.runfast.model.Merchant
import com.evsatro.runfast.model.PayFeeDetail
import com.evsatro.runfast.model.Rider
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * 发单弹窗的状态：选中的配送、重量以外的询价条件（预约时间、优惠券、小费）、支付方式、自配送的配送员
 */
class SendOrderViewModel : ViewModel() {

    companion object {
        /** 支付方式名称对应的 pay_type */
        private val PAY_TYPES = mapOf("微信支付" to "1", "事后结算" to "2", "扣储备金" to "3", "支付宝支付" to "5")
    }

    /**
     * Holds every request so onCleared can cancel them together.
     */
    private val compositeDisposable = CompositeDisposable()

    private val _selectDelivery = MutableLiveData<Delivery?>()
    val selectDelivery: LiveData<Delivery?> = _selectDelivery
    fun setSelectDelivery(delivery: Delivery?) {
        _selectDelivery.value = delivery
    }

    /** 选中的配送（SendOrderDialog 的合作配送列表） */
    val selectDeliveryList: MutableList<Delivery> = mutableListOf()

    /** 小费（元） */
    var tips: Int = 0

    /** 预约送达时间（秒级时间戳），0 为立即送达 */
    var selectedPreTime: Long = 0
    /**
     * Not read anywhere in this class.
     */
    var userSelectTime = false

    /** 询价用的优惠券：-1 由服务器选最优，0 不使用 */
    var selectCouponId: String = "-1"
    private val _selectCoupon = MutableLiveData<CouponDesc?>()
    val selectCoupon: LiveData<CouponDesc?> = _selectCoupon
    fun setSelectCoupon(coupon: CouponDesc?) {
        _selectCoupon.value = coupon
    }

    /**
     * Replaced with the selected team's fee lines each time the selection changes.
     */
    var moneyList: MutableList<PayFeeDetail> = mutableListOf()

    /** 可选的支付方式名称 */
    val payList: MutableList<String> = mutableListOf()

    /** "2" 默认扣储备金，"1" 事后结算 */
    var payAway = "1"
    /**
     * Null until a known payment name is shown.
     */
    var payType: String? = null
    var balance = "0"
    private val _showPayAwayString = MutableLiveData("")
    val showPayAwayString: LiveData<String> = _showPayAwayString

    /** 显示的支付方式，同时换成对应的 pay_type */
    fun setShowPayAwayString(name: String) {
        _showPayAwayString.value = name
        // For example, "扣储备金" sets "3", while an unknown name keeps the previous payType.
        payType = PAY_TYPES[name] ?: payType
    }

    fun setSelectPayAway(name: String, position: Int) {
        // A position inside payList picks that entry. Any other position falls back to name.
        setShowPayAwayString(payList.getOrNull(position) ?: name)
    }

    var merchant: Merchant? = null
    private val _isOpenSelfDelivery = MutableLiveData<Boolean?>()
    val isOpenSelfDelivery: LiveData<Boolean?> = _isOpenSelfDelivery
    val selfRider = MutableLiveData<Rider?>()

    /** 0 商家自己配送，1 其他配送员 */
    var selfType = 0

    /** 订单可用的支付方式、默认方式和储备金余额 */
    fun getPayAway(orderId: String, callback: () -> Unit) {
        // With an empty id there is no request, and the callback never runs.
        if (orderId.isEmpty()) return
        compositeDisposable.add(RetrofitWrap.api.getPayAway(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onSuccess(res: JSONObject) {
                    payList.clear()
                    // The list is replaced, not appended to, so repeated calls do not duplicate
                    // entries.
                    payList.addAll(res.getJSONArray("pay_list").toJavaList(String::class.java))
                    payAway = res.getString("pay_away")
                    balance = res.getString("balance")
                    // Runs last, so the callback sees payList, payAway, balance and payType all
                    // updated.
                    setShowPayAwayString(res.getString("pay_name"))
                    callback()
                }

                // Failures are ignored: the callback does not run and the earlier values stay.
                override fun onFail(error: NetErrorException) {}
            }))
    }

    fun getMerchantInfo() {
        compositeDisposable.add(RetrofitWrap.api.getInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<Merchant>() {
                override fun onSuccess(res: Merchant) {
                    merchant = res
                    GlobalVariables.merchant = res
                    // True only when the server sends "1".
                    _isOpenSelfDelivery.value = res.is_open_self_delivery == "1"
                }
            }))
    }

    fun refund(orderId: String, refundCallback: (Int?, String) -> Unit) {
        compositeDisposable.add(RetrofitWrap.api.refund(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<EmptyData>>() {
                override fun onSuccess(res: List<EmptyData>) {
                    // Success is reported as code 200. Failures pass on the server's error code
                    // and message.
                    refundCallback(200, "退款申请已提交")
                }

                override fun onFail(error: NetErrorException) {
                    refundCallback(error.errorCode, error.message)
                }
            }))
    }

    override fun onCleared() {
        // Cancels pending requests, so no success callback runs after the ViewModel is gone.
        compositeDisposable.clear()
    }
}
