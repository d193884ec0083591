/*
 * Holds the shared state of the merchant's main order screen as LiveData and runs the screen's
 * network requests. Each request goes through RetrofitWrap on the io scheduler, is registered in
 * compositeDisposable, and onCleared cancels whatever is still pending. Most results come back on
 * the main thread, where they update LiveData or call a callback supplied by the caller. Many
 * requests also switch the order tab through _tabIndex and an EventBus UPDATE_TAB_INDEX event, or
 * bump _notifyList so order lists reload. Batch mode keeps the chosen order ids in _selectedIds,
 * and the fee query fills the delivery lists that the send methods then use.
 */
package com.evsatro.runfast.ui.main

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.keloop.device.utils.OtherUtils
import com.evsatro.runfast.R
import com.evsatro.runfast.global.EventAction
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.global.SPConst
import com.evsatro.runfast.model.Agreement
import com.evsatro.runfast.model.Delivery
import com.evsatro.runfast.model.DeliveryFee
import com.evsatro.runfast.model.DistributionTime
import com.evsatro.runfast.model.EmptyData
import com.evsatro.runfast.model.GrayStrategyBean
import com.evsatro.runfast.model.Merchant
import com.evsatro.runfast.model.MessageEvent
import com.evsatro.runfast.model.OrderDownCount
import com.evsatro.runfast.model.OrderProcess
import com.evsatro.runfast.model.OrderStat
import com.evsatro.runfast.model.Store
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.themeUI.ThemeUIManager
import com.evsatro.runfast.themeUI.UIValue
import com.evsatro.runfast.themeUI.helper.HomeHelper
import com.evsatro.runfast.themeUI.model.BadinHandle
import com.evsatro.runfast.ui.dialog.SimpleDialog
import com.evsatro.runfast.ui.personalInfo.ProvinceJsonBean
import com.evsatro.runfast.utils.CommonUtils
import com.evsatro.runfast.utils.dp2px
import com.evsatro.runfast.views.selectView.view.ItemSingleSelectBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.util.Date

/**
 * Every field below is initialized in declaration order during construction. This includes
 * compositeDisposable further down, so it already exists before any request method can run.
 */
class MainActivityViewModel : ViewModel() {
    /**
     * Starts with a default BadinHandle so that the listeners and checkIndexTips always have a
     * current value to copy from.
     */
    private val _badinHandle = MutableLiveData(BadinHandle())
    val badinHandle: LiveData<BadinHandle> = _badinHandle
    private val _orderStat = MutableLiveData<OrderStat?>()
    val orderStat: LiveData<OrderStat?> = _orderStat
    /**
     * Set only by checkIndexTips. It becomes an empty array when that request succeeds, or the
     * server's data array minus its last type "4" entry when the request fails with code 202.
     */
    private var exceptionArr: JSONArray? = null
    /**
     * There is no default value, so initHomeHelper must run before the first read; any earlier
     * access throws UninitializedPropertyAccessException.
     */
    lateinit var homeHelper : HomeHelper
        private set
    /**
     * Tab bean with id "3". In the default theme the title carries a trailing " 0" count; other
     * themes show the bare title.
     */
    val waitMealBean: ItemSingleSelectBean = createDefaultTagSelectBean(
        "3",
        if (ThemeUIManager.isDefaultUI()) "待出餐 0" else "待出餐",
        false)
    /**
     * Has the same id and title as the fourth entry of filterDateList, but it is a separate
     * object, so selecting one does not change the other.
     */
    val selfShippingBean: ItemSingleSelectBean = createDefaultTagSelectBean(
        "4",
        if (ThemeUIManager.isDefaultUI()) "自配送 0" else "自配送",
        false)
    /**
     * Four filter tabs with ids "0", "1", "2" and "4", and only "0" starts selected. Id "3" is not
     * in this list; it exists only as waitMealBean.
     */
    val filterDateList: ArrayList<ItemSingleSelectBean> = arrayListOf(
        createDefaultTagSelectBean(
        "0",
        if (ThemeUIManager.isDefaultUI()) "总单 0" else "总单",
        true
    ), createDefaultTagSelectBean(
        "1",
        if (ThemeUIManager.isDefaultUI()) "即时单 0" else "即时单",
        false
    ), createDefaultTagSelectBean(
        "2",
        if (ThemeUIManager.isDefaultUI()) "预约单 0" else "预约单",
        false
    ), createDefaultTagSelectBean(
        "4",
        if (ThemeUIManager.isDefaultUI()) "自配送 0" else "自配送",
        false
    ))
    /**
     * Plain flag rather than LiveData, so changing it notifies no observer.
     */
    var isShowFreezeDialog : Boolean = false
    /**
     * Created together with the ViewModel; badinHandleObserver attaches listeners to it and
     * registers it with a lifecycle.
     */
    val mainHandleObserver = MainHandleObserver()
    fun initHomeHelper(context: Context) {
        // Passes this ViewModel into the helper, so the helper can read and write the LiveData
        // held here.
        homeHelper = HomeHelper(context, this)
    }
    fun setBadinHandle(badinHandle: BadinHandle) {
        // Uses setValue, so the caller must be on the main thread; observers see the change at
        // once.
        _badinHandle.value = badinHandle
    }
    fun setOrderStat(orderStat: OrderStat?) {
        // Same main-thread rule as setBadinHandle, because setValue is used.
        _orderStat.value = orderStat
    }
    var dealData: MutableLiveData<Boolean> = MutableLiveData(true)
    private val _loadingLive = MutableLiveData<Boolean>()
    val loadingLiveData: LiveData<Boolean> = _loadingLive
    /**
     * Bound to the Looper of the thread that builds the ViewModel. myLooper()!! throws if that
     * thread has no Looper, so construction must happen on a Looper thread such as main.
     */
    val handler = Handler(Looper.myLooper()!!)

    fun setLoading(value: Boolean) {
        // postValue makes this callable from any thread, including the io thread used by
        // getPayStatus. The new value reaches observers later on the main thread, and several
        // posts made before then collapse into the last one.
        _loadingLive.postValue(value)
    }

    val loading: Boolean
        get() = _loadingLive.value ?: false

    val showBatchButton: MutableLiveData<Boolean> = MutableLiveData(true)
    val isBatch: MutableLiveData<Boolean> = MutableLiveData(false)
    val isSelectAll: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * An Int rather than a Boolean. This class never changes it after the initial 0.
     */
    val allSelectChange: MutableLiveData<Int> = MutableLiveData(0)

    /**
     * Holds the order ids chosen in batch mode. It stays null until the first add, clear or setAll
     * call.
     */
    private val _selectedIds = MutableLiveData<MutableList<String>?>()
    val selectedIds: LiveData<MutableList<String>?> = _selectedIds
    val _orderDownCount = MutableLiveData<OrderDownCount?>()
    val orderDownCount: LiveData<OrderDownCount?> = _orderDownCount

    /**
     * Reuses the list object that the LiveData already holds, or a new one if the value is null,
     * then appends and reposts it. Duplicates are not filtered, so the same id added twice is
     * stored twice and counts twice toward the cap.
     */
    fun addSelectedId(id: String) {
        var selectedIds = _selectedIds.value

        if (selectedIds == null) {
            selectedIds = mutableListOf()
        }

        // The check runs before the add, so the list never goes past 100 through this method. With
        // 100 ids stored, the 101st call only shows the toast and posts nothing.
        if (selectedIds.size >= 100) {
            CommonUtils.toast("最多只能选择100个订单")
            return
        }

        selectedIds.add(id)
        _selectedIds.postValue(selectedIds)
    }

    /**
     * A null value becomes an empty list. Only the first matching entry is removed, and the list
     * is reposted even when the id was absent.
     */
    fun removeSelectedId(id: String) {
        var selectedIds = _selectedIds.value

        if (selectedIds == null) {
            selectedIds = mutableListOf()
        }

        selectedIds.remove(id)

        _selectedIds.postValue(selectedIds)
    }

    fun clearSelectedId() {
        // Posts a new empty list rather than null, so observers can always read a size.
        _selectedIds.postValue(mutableListOf())
    }
    fun setAllSelectedId(ids: MutableList<String>){
        // Replaces the whole selection with the caller's list. The 100-item cap in addSelectedId
        // is not checked here.
        _selectedIds.postValue(ids)
    }

    /**
     * Plain strings that start at "0"; they are not read anywhere in this class.
     */
    var timeSelect = "0"
    var orderTimeType = "0"

    /**
     * sendDeliveryOrder and sendOrder set this to 1 on success, and selfDeliveryOrder sets it to
     * 3. Each time, an EventBus UPDATE_TAB_INDEX event with the same number is posted as well.
     */
    private val _tabIndex = MutableLiveData<Int?>()
    val tabIndex: LiveData<Int?> = _tabIndex
    /**
     * Works as a change counter. cancelDelivery and batchRepealOrders add 1 after success, reading
     * a null start as 0, so the first success posts 1.
     */
    private val _notifyList = MutableLiveData<Int?>()
    val notifyList: LiveData<Int?> = _notifyList
    /**
     * Starts at 0 and is not changed in this class.
     */
    val notifyOrderList: MutableLiveData<Int?> = MutableLiveData(0)

    fun setTabIndex(index: Int) {
        _tabIndex.postValue(index)
    }

    /**
     * Filled from the team list of the last normal fee query in getServerDelivery.
     */
    private val _deliveryList = MutableLiveData<List<Delivery>?>()
    val deliveryList: LiveData<List<Delivery>?>
        get() = _deliveryList
    /**
     * These three lists start as empty ArrayLists, so their values are never null; the setters
     * below ignore null input.
     */
    private val _coopDeliveryList = MutableLiveData(arrayListOf<Delivery>())
    private val _palatformDeliveryList = MutableLiveData(arrayListOf<Delivery>())
    private val _selfDeliveryList = MutableLiveData(arrayListOf<Delivery>())
    /**
     * Uses setValue, so the call must come from the main thread. getServerDelivery calls it from
     * onNext, after observeOn(mainThread).
     */
    fun setCoopDeliveryList(coopDeliveryList : ArrayList<Delivery>?){
        if (coopDeliveryList != null){
            _coopDeliveryList.value = coopDeliveryList
        }
    }
    val coopDeliveryList : MutableLiveData<ArrayList<Delivery>>
        get() = _coopDeliveryList
    fun setPalatformDeliveryList(palatformDeliveryList : ArrayList<Delivery>?){
        if (palatformDeliveryList != null){
            _palatformDeliveryList.value = palatformDeliveryList
        }
    }
    /**
     * Returns the MutableLiveData itself, so callers can write to it directly.
     */
    fun getPalatformDeliveryList() : MutableLiveData<ArrayList<Delivery>>{
        return _palatformDeliveryList
    }
    fun setSelfDeliveryList(selfDeliveryList: ArrayList<Delivery>?){
        if (selfDeliveryList != null){
            _selfDeliveryList.value = selfDeliveryList
        }
    }
    fun getSelfDeliveryList() : MutableLiveData<ArrayList<Delivery>>{
        return _selfDeliveryList
    }
    /**
     * A null list is ignored. The value is posted, so deliveries may still return the old list
     * right after this call.
     */
    fun setDeliveryList(deliveryList: List<Delivery>?) {
        if (deliveryList != null){
            _deliveryList.postValue(deliveryList)
        }
    }
    val deliveries : List<Delivery>
        get() = _deliveryList.value?: emptyList()
    private val _speciallyDesc = MutableLiveData("")
    /**
     * Null is ignored; the value is posted, so any thread may call this.
     */
    fun setSpeciallyDesc(desc : String?){
        if (desc != null){
            _speciallyDesc.postValue(desc)
        }
    }
    fun getSpeciallyDesc() : MutableLiveData<String>{
        return _speciallyDesc
    }
    /**
     * Starts as an empty string; getServerDelivery fills it only in its first-special-delivery
     * mode.
     */
    private val _speciallyTime = MutableLiveData("")
    fun setSpeciallyTime(time: String?){
        if (time != null){
            _speciallyTime.postValue(time)
        }
    }
    fun getSpeciallyTime() : MutableLiveData<String>{
        return _speciallyTime
    }

    private val _deliveryFee = MutableLiveData<DeliveryFee?>()
    val deliveryFee: LiveData<DeliveryFee?>
        get() = _deliveryFee

    /**
     * Requests the fee quote for one order. With isFirstReqSpecialDelivery false, it publishes the
     * full quote and its delivery lists and then calls callback. With it true, only the
     * special-delivery save time and description are stored, and callback is not called.
     */
    fun getServerDelivery(
        orderId: String,
        weight: String = "1",
        preTime: String? = "",
        coupon_id: String = "-1",
        tips: String = "0",
        is_special_delivery: String = "0",
        isFirstReqSpecialDelivery : Boolean = false,
        callback : ((DeliveryFee) -> Unit)? = null
    ) {
        // Normalizes preTime into a seconds timestamp that is not in the past, or "0" otherwise.
        // Null, "" and non-numeric text reach the catch or the null path and become "0". If the
        // current time is 1000000 s, then "1003600" is kept and "999000" becomes "0".
        val checkTime = preTime ?: "0"
        val time = try {
            // Date().time is in milliseconds, so dividing by 1000 compares seconds with seconds.
            if (checkTime.toLong() >= Date().time / 1000) {
                preTime ?: "0"
            } else {
                "0"
            }
        }catch (e : Exception){
            "0"
        }
        val disposable = RetrofitWrap.getApi().getAllDeliveryFeeNew(
            orderId,
            time,
            weight,
            coupon_id,
            tips,
            is_special_delivery
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<DeliveryFee>() {
                override fun onStart() {
                    super.onStart()
                    // Loading is set here and cleared in onNext as well as in onFinish.
                    setLoading(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    setLoading(false)
                }

                override fun onNext(res: DeliveryFee) {
                    setLoading(false)
                    if (!isFirstReqSpecialDelivery){
                        // Stamps the order id on the response, so observers of deliveryFee can
                        // tell which order the quote belongs to.
                        res.orderId = orderId
                        _deliveryFee.postValue(res)
                        // The team list goes both to the coop list and to deliveryList, which is
                        // what the deliveries property reads.
                        setCoopDeliveryList(res.team)
                        setSelfDeliveryList(res.oneself)
                        setPalatformDeliveryList(res.platform)
                        setDeliveryList(res.team)
                        // Runs after all the setters. The setValue-based lists are already
                        // updated, but deliveryFee and deliveryList are only posted and may not
                        // yet be applied.
                        callback?.invoke(res)
                    }else{
                        setSpeciallyTime(res.special_delivery_save_time)
                        setSpeciallyDesc(res.special_delivery_desc)
                    }

                }

                override fun onSuccess(res: DeliveryFee) {

                }

            })
        // Registering the disposable lets onCleared cancel a request that is still in flight.
        compositeDisposable.add(disposable)
    }

    val times: MutableLiveData<List<DistributionTime>> = MutableLiveData()

    /**
     * Fetches the selectable delivery times and posts them to times; this method does nothing on
     * failure.
     */
    fun loadTimes() {
        val disposable = RetrofitWrap.getApi()
            .getDistributionTime()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object :
                ApiSubscriber<List<DistributionTime>>() {
                override fun onStart() {
                    super.onStart()
                    setLoading(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    setLoading(false)
                }

                override fun onNext(res: List<DistributionTime>) {
                    setLoading(false)
                    times.postValue(res)
                }

                override fun onSuccess(res: List<DistributionTime>) {


                }
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Polls the payment status of orderId and reports true once status is "0". There is no
     * observeOn here, so onNext, onFail and callback run on the io scheduler thread rather than
     * the main thread. Loading is posted, which works from that thread.
     */
    fun getPayStatus(orderId: String, reset: Int = 0, callback: (Boolean) -> Unit) {
        val disposable = RetrofitWrap.getApi()
            .getPayStatus(orderId)
            .subscribeOn(Schedulers.io())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onStart() {
                    super.onStart()
                    setLoading(true)
                }

                override fun onNext(res: JSONObject) {
                    setLoading(false)
                    // status is read as a string, so only the exact text "0" counts as paid.
                    if (res.getString("status") == "0") {
                        setLoading(false)
                        callback.invoke(true)
                    } else {
                        // reset starts at 0 and goes up by one for each new request, so requests
                        // run with reset 0, 1, 2, 3 and 4. Only at reset 4 does a still-unpaid
                        // answer, or a failure, report false; that makes at most five requests in
                        // total.
                        if (reset > 3) {
                            setLoading(false)
                            callback.invoke(false)
                        } else {
                            // Waits one second before the next poll after an unpaid answer. This
                            // blocks the io thread that delivers the result. Failures retry at
                            // once, with no pause.
                            Thread.sleep(1000)
                            // Each retry is a new subscription, and each one is also added to
                            // compositeDisposable.
                            getPayStatus(orderId, reset + 1, callback)
                        }
                    }
                }

                override fun onFail(error: NetErrorException) {
                    if (reset > 3) {
                        setLoading(false)
                        callback.invoke(false)
                    } else {
                        getPayStatus(orderId, reset + 1, callback)
                    }
                }

                override fun onSuccess(res: JSONObject) {

                }
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Sends one order to the chosen delivery channel as a form request. callback receives a
     * success flag and a message to show.
     */
    fun sendDeliveryOrder(
        orderId: String,
        deliveryId: String,
        preTime: String,
        weight: String,
        tips: String,
        scan_token : String? = "",
        callback: (Boolean, String) -> Unit
    ) {
        val form = LinkedHashMap<String, String>()
        form["order_id"] = orderId
        form["delivery"] = deliveryId
        form["pre_time"] = preTime
        form["weight"] = weight
        form["tips"] = tips
        // A null scan_token is sent as an empty string, so the form never holds null.
        form["scan_token"] = scan_token?: ""
        val disposable = RetrofitWrap.getApi()
            .sendDeliveryOrder(form)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onStart() {
                    super.onStart()
                    setLoading(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    setLoading(false)
                }

                override fun onFail(error: NetErrorException) {
                    // The default failure handling runs first, and then the caller gets false with
                    // the server message.
                    super.onFail(error)
                    callback.invoke(false, error.message)
                }

                override fun onNext(res: JSONObject) {
                    setLoading(false)
                    // On success the screen moves to tab 1, both through _tabIndex and through
                    // EventBus, before the callback reports the fixed success text.
                    _tabIndex.postValue(1)
                    EventBus.getDefault().post(MessageEvent(EventAction.UPDATE_TAB_INDEX, 1))
                    callback.invoke(true, "发往配送成功！")
                }

                override fun onSuccess(res: JSONObject) {

                }

            })
        compositeDisposable.add(disposable)
    }

    /**
     * Submits an order with the optional payment and delivery settings; null arguments are passed
     * to the API unchanged. callback gets the state, order id, pay url, message, QR pay url and
     * price, in that order.
     */
    fun sendOrder(
        orderId: String,
        pay_type: String? = null,
        order_key: String? = null,
        coupon_id: String? = null,
        weight: String? = null,
        pre_time: String? = null,
        tips: String? = null,
        is_special_delivery: String? = null,
        scan_token : String?= null,
        callback: ((Int?, String?, String?, String?, String?, String?) -> Unit)? = null
    ) {
        val disposable = RetrofitWrap.getApi()
            .sendOrder(
                orderId,
                pay_type,
                order_key,
                coupon_id,
                weight,
                pre_time,
                tips,
                is_special_delivery,
                scan_token
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<EmptyData>>() {
                override fun onStart() {
                    super.onStart()
                    setLoading(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    setLoading(false)
                }

                override fun onFail(error: NetErrorException) {
                    // The error body is parsed as JSON. The ?. calls below let a null result fall
                    // through as null fields.
                    val jsonObject = JSON.parseObject(error.response)

                    // Error code 202 reports SEND_STATE_NEED_PAY with the payment data, where a
                    // missing QR url or price becomes "". Code 213 reports
                    // SEND_STATE_NOT_RESERVES, and any other code reports SEND_STATE_OTHER_ERROR,
                    // each with the server message. super.onFail is not called in any branch.
                    when (error.errorCode) {
                        202 -> {

                            val jsonData = jsonObject?.getJSONObject("data")
                            val orderId = jsonData?.getString("order_id")
                            val payUrl = jsonData?.getString("pay_url")
                            val qrPayUrl = jsonData?.getString("qr_pay_url") ?: ""
                            val price = jsonData?.getString("price") ?: ""
                            // The order id from the error data shadows the orderId parameter, so
                            // callback receives the id returned by the server.
                            callback?.invoke(SEND_STATE_NEED_PAY, orderId, payUrl, null, qrPayUrl, price)
                        }
                        213 -> callback?.invoke(
                            SEND_STATE_NOT_RESERVES,
                            null,
                            null,
                            jsonObject?.getString("message"),
                            "",
                            ""
                        )
                        else -> callback?.invoke(
                            SEND_STATE_OTHER_ERROR,
                            null,
                            null,
                            jsonObject?.getString("message"),
                            "",
                            ""
                        )
                    }

                }

                override fun onNext(res: List<EmptyData>) {
                    setLoading(false)
                    _tabIndex.postValue(1)
                    EventBus.getDefault().post(MessageEvent(EventAction.UPDATE_TAB_INDEX, 1))
                    // Success passes only the state code. The message slot is null, while the QR
                    // url and price slots are empty strings.
                    callback?.invoke(SEND_STATE_SUCCESS, null, null, null, "", "")

                }

                override fun onSuccess(res: List<EmptyData>) {

                }

            })
        compositeDisposable.add(disposable)
    }

    /**
     * Sends orders in one batch request. No loading state is shown, and failures go to the default
     * ApiSubscriber handling, so callback runs only on success.
     */
    fun batchSendOrders(
        orderId: String,
        pre_time: String? = null,
        tips: String? = null,
        callback: ((JSONObject) -> Unit)? = null
    ) {
        val disposable = RetrofitWrap.getApi()
            .batchSendOrders(orderId, pre_time, tips)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onNext(res: JSONObject) {
                    // The caller gets the raw result before the tab switch event is posted.
                    // _tabIndex itself is not changed here.
                    callback?.invoke(res)
                    EventBus.getDefault().post(MessageEvent(EventAction.UPDATE_TAB_INDEX, 1))
                }

                override fun onSuccess(res: JSONObject) {

                }
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Marks orders as delivered by the merchant's own courier. A comma in orderId selects the
     * batch endpoint: "12,15" goes to batchSelfDeliveryOrders, while "12" goes to
     * selfDeliveryOrder.
     */
    fun selfDeliveryOrder(
        orderId: String,
        courier_name: String,
        courier_tel: String,
        preTime: String,
        callback: ((Int, String, JSONObject) -> Unit)?
    ) {
        val form = LinkedHashMap<String, String>()
        form["order_id"] = orderId
        form["courier_name"] = courier_name
        form["courier_tel"] = courier_tel
        form["pre_time"] = preTime
        // Tips are always sent as "0" for self delivery.
        form["tips"] = "0"
        val single = if (orderId.contains(",")) {
            // The batch endpoint gets the same comma-separated string a second time under
            // order_ids, in addition to order_id.
            form["order_ids"] = orderId
            RetrofitWrap.getApi().batchSelfDeliveryOrders(form)
        } else {
            RetrofitWrap.getApi().selfDeliveryOrder(form)
        }
        val disposable = single
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onStart() {
                    super.onStart()
                    setLoading(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    setLoading(false)
                }

                override fun onNext(res: JSONObject) {
                    setLoading(false)
                    // Success switches to tab 3. The batch path reports a fixed message, the
                    // single path reports the server's message, and the state is always 1.
                    _tabIndex.postValue(3)
                    EventBus.getDefault().post(MessageEvent(EventAction.UPDATE_TAB_INDEX, 3))
                    if (orderId.contains(","))
                        callback?.invoke(1, "批量配送成功！", res)
                    else {
                        val message = res.getString("message")
                        callback?.invoke(1,message, res)
                    }
                }

                override fun onSuccess(res: JSONObject) {

                }

            })
        compositeDisposable.add(disposable)
    }

    /**
     * Loads the process steps of one order into process; this method does nothing on failure.
     */
    fun getOrderProcess(
        orderId: String
    ) {
        val disposable = RetrofitWrap.getApi()
            .getOrderProcess(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<OrderProcess>>() {
                override fun onStart() {
                    super.onStart()
                    setLoading(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    setLoading(false)
                }

                override fun onNext(res: List<OrderProcess>) {
                    setLoading(false)
                    _process.postValue(res)
                }

                override fun onSuccess(res: List<OrderProcess>) {

                }
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Cancels delivery for one order. isForce is sent as "1" or "0". callback is called only when
     * the cancel succeeds.
     */
    fun cancelDelivery(
        fragment : FragmentActivity,
        orderId: String,
        isForce: Boolean,
        callback: ((Boolean) -> Unit)?
    ) {
        val disposable = RetrofitWrap.getApi()
            .repealOrder(orderId, if (isForce) "1" else "0")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<EmptyData>>() {
                override fun onStart() {
                    super.onStart()
                    setLoading(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    setLoading(false)
                }

                override fun onFail(error: NetErrorException) {
                    // Error code 219 asks the user to confirm, using the server message as the
                    // dialog text. Confirming starts a new request with isForce true, while the
                    // cancel button only closes the dialog and callback is never called. Any other
                    // error uses the default handling.
                    if (error.errorCode == 219) {
                        SimpleDialog.Builder().apply {
                            setTitle("提示")
                            setMessage(error.message)
                            setNegativeButton("取消") {
                                it.dismiss()
                            }
                            setPositiveButton("确定撤单") {
                                it?.dismiss()
                                cancelDelivery(fragment, orderId, true, callback)
                            }
                        }.show(fragment)
                    } else {
                        super.onFail(error)
                    }
                }

                override fun onNext(res: List<EmptyData>) {
                    setLoading(false)
                    // The callback runs first, and then the list counter is bumped so order lists
                    // reload.
                    callback?.invoke(true)
                    _notifyList.postValue((_notifyList.value ?: 0) + 1)
                }

                override fun onSuccess(res: List<EmptyData>) {

                }

            })
        compositeDisposable.add(disposable)
    }

    /**
     * Cancels several orders in one request. callback gets the success flag and either the result
     * or the error, with the other one null.
     */
    fun batchRepealOrders(
        orderIds: String,
        callback: ((Boolean, JSONObject?, NetErrorException?) -> Unit)?
    ) {
        val disposable = RetrofitWrap.getApi()
            .batchRepealOrders(orderIds)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onStart() {
                    super.onStart()
                    setLoading(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    setLoading(false)
                }

                override fun onFail(error: NetErrorException) {
                    callback?.invoke(false, null, error)
                }

                override fun onNext(res: JSONObject) {
                    // The selection is cleared before the callback, so the caller sees an empty
                    // batch selection.
                    clearSelectedId()// 清空订单勾选状态
                    setLoading(false)
                    callback?.invoke(true, res, null)
                    _notifyList.postValue((_notifyList.value ?: 0) + 1)
                }

                override fun onSuccess(res: JSONObject) {

                }
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Finishes a self-delivered order. callback takes no arguments and runs only on success.
     */
    fun overSelfDeliveryOrder(orderId: String, callback: (() -> Unit)?) {
        val disposable = RetrofitWrap.getApi().overSelfDeliveryOrder(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<EmptyData>>() {
                override fun onStart() {
                    super.onStart()
                    setLoading(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    setLoading(false)
                }

                override fun onNext(res: List<EmptyData>) {
                    setLoading(false)
                    callback?.invoke()
                }

                override fun onSuccess(res: List<EmptyData>) {

                }

            })
        compositeDisposable.add(disposable)
    }

    /**
     * Owns every request started here. RxJava disposes any disposable added after dispose() has
     * run, so requests started after onCleared are cancelled right away.
     */
    val compositeDisposable = CompositeDisposable()

    // 页面结束时取消所有注册的Disposable；配置变更重建时ViewModel仍在，保留其请求
    override fun onCleared() {
        compositeDisposable.dispose()
    }

    private val _process = MutableLiveData<List<OrderProcess>>()
    val process: LiveData<List<OrderProcess>> = _process

    private val _isShowAgreementDiaLog = MutableLiveData<List<Agreement>>()
    /**
     * Exposes the same object as _isShowAgreementDiaLog, typed as MutableLiveData, so outside code
     * can also set it.
     */
    val isShowAgreementDiaLog: MutableLiveData<List<Agreement>> = _isShowAgreementDiaLog

    private val _loadMerchantInfo = MutableLiveData(false)
    val loadMerchantInfo: LiveData<Boolean> = _loadMerchantInfo
    fun setLoadMerchantInfo(loadMerchantInfo: Boolean) {
        // Uses setValue, so it must run on the main thread; getMerchantInfo calls it after
        // observeOn(mainThread).
        _loadMerchantInfo.value = loadMerchantInfo
    }

    fun getAgreement() {
        // GlobalVariables.merchant is set by getMerchantInfo. Until that call succeeds,
        // team_id is sent as null.
        val disposable = RetrofitWrap.getApi().getAgreements(
            null, GlobalVariables.merchant?.team?.team_id,
            "1",
            "0",
            null
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<Agreement>>() {
                override fun onNext(res: List<Agreement>) {
                    // Compares the update times of the returned agreements, joined with commas,
                    // against the string stored earlier. On the first run the string is only
                    // stored and no dialog is shown. Later, a different string publishes the list.
                    // For example, stored "100,200" and returned "100,300" show the dialog, and
                    // this method leaves the stored "100,200" unchanged.
                    val oldTime = SharedPreferenceUtil.getString("agreementTime", "")
                    val time = res.map { it.update_time }
                    if (oldTime.isEmpty()) {
                        SharedPreferenceUtil.putString("agreementTime", time.joinToString(","))
                    } else {
                        if (time.joinToString(",") == oldTime) {
                            //说明是同一份，不显示
                        } else {
                            //说明清单有更改，需要更新
                            _isShowAgreementDiaLog.value = res
                        }
                    }
                }

                override fun onSuccess(res: List<Agreement>) {

                }
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Loads the merchant, stores it globally and raises loadMerchantInfo. The empty onFail
     * replaces the default handling, so failures are silent and loadMerchantInfo stays false.
     */
    fun getMerchantInfo() {
        val disposable = RetrofitWrap.getApi().getInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<Merchant>() {
                override fun onNext(res: Merchant) {
                    GlobalVariables.merchant = res
                    setLoadMerchantInfo(true)
                }

                override fun onFail(error: NetErrorException) {

                }

                override fun onSuccess(res: Merchant) {

                }

            })
        compositeDisposable.add(disposable)
    }

    private val _grayStrategy = MutableLiveData<GrayStrategyBean>()
    val grayStrategy: LiveData<GrayStrategyBean> = _grayStrategy
    /**
     * Asks the server whether this app and device type fall under a gray strategy. Only a result
     * with a non-empty url is published.
     */
    fun checkIsInGrayStrategy() {
        val map = HashMap<String, String>()
        map["app_type"] = "3"
        map["device_type"] = "1"
        val disposable = RetrofitWrap.getApi().checkIsInGrayStrategy(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<GrayStrategyBean>() {
                override fun onNext(res: GrayStrategyBean) {
                    if (res.url.length > 0) {
                        _grayStrategy.value = res
                    }
                }

                override fun onSuccess(res: GrayStrategyBean) {

                }

            })
        compositeDisposable.add(disposable)
    }

    /**
     * The two listeners replace only the backorder or timeout field of the current handle and keep
     * the other fields. The observer is added to the given lifecycle after both listeners are set.
     */
    fun badinHandleObserver(lifecycle: Lifecycle) {
        mainHandleObserver.setOrderOverTimeListener {
            val preBadinHandle = _badinHandle.value
            preBadinHandle?.copy(backorder = it).let {
                setBadinHandle(it!!)
            }
        }
        mainHandleObserver.setMealOutOverTimeListener {
            val preBadinHandle = _badinHandle.value
            preBadinHandle?.copy(timeout = it).let {
                setBadinHandle(it!!)

            }
        }
        lifecycle.addObserver(mainHandleObserver)
    }


    /**
     * Loads the exception tips for the home screen. A normal success means there are no exceptions
     * and stores an empty array. A failure with code 202 carries the list in data. Any other
     * failure leaves the current exception state unchanged.
     */
    fun checkIndexTips() {
        val disposable = RetrofitWrap.getApi().checkIndexTips()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<EmptyData>>() {
                @SuppressLint("CheckResult")
                override fun onFail(error: NetErrorException) {
                    if (error.errorCode == 202) {
                        val jsonObject = JSON.parseObject(error.response)
                        exceptionArr = jsonObject.getJSONArray("data")
                        // 移除最后一个 type 为 4 的项
                        exceptionArr?.let { itArr ->
                            itArr.findLast {
                                it is JSONObject && it.getString("type") == "4"
                            }.also {
                                itArr.remove(it)
                            }
                        }
                        val preBadinHandle = _badinHandle.value
                        // The handle is copied with the new exception array, so its other fields
                        // keep their current values.
                        preBadinHandle?.copy(exception = exceptionArr)
                            .let {
                                setBadinHandle(it!!)
                            }
                    }

                }

                override fun onNext(res: List<EmptyData>) {
                    exceptionArr = JSONArray()
                    val preBadinHandle = _badinHandle.value
                    preBadinHandle?.copy(exception = exceptionArr)
                        .let {
                            setBadinHandle(it!!)
                        }
                }

                override fun onSuccess(res: List<EmptyData>) {

                }

            })
        compositeDisposable.add(disposable)
    }

    /**
     * Builds a filter tab bean in the style of the current theme. DEFAULTUI and SUSONG get
     * identical 12f grey text with 15 dp top and 10 dp side margins. WZSH gets a different grey,
     * 13f text and a top margin only. It reads no instance state, so the field initializers above
     * can call it during construction.
     */
    fun createDefaultTagSelectBean(id: String, title: String, isSelect: Boolean = false): ItemSingleSelectBean {
        return when(ThemeUIManager.OEM){
            UIValue.DEFAULTUI -> {
                ItemSingleSelectBean(
                id = id,
                text = title,
                unSelectTextColorRes = R.color.color_929292,
                selectTextColorRes = R.color.main,
                unSelectBGRes = R.drawable.transparent,
                selectBGRes = R.drawable.transparent,
                selectTextSize = 12f,
                unSelectTextSize = 12f,
                margin = ItemSingleSelectBean.ViewMarginPadding(
                    top = dp2px(15),
                    start = dp2px(10),
                    end = dp2px(10),
                ),
                isSelect = isSelect
                )
            }
            UIValue.WZSH -> {
                ItemSingleSelectBean(
                    id = id,
                    text = title,
                    unSelectTextColorRes = R.color.color_999999,
                    selectTextColorRes = R.color.main,
                    unSelectBGRes = R.drawable.transparent,
                    selectBGRes = R.drawable.transparent,
                    selectTextSize = 13f,
                    unSelectTextSize = 13f,
                    margin = ItemSingleSelectBean.ViewMarginPadding(
                        top = dp2px(15),
                    ),
                    isSelect = isSelect
                )
            }
            UIValue.SUSONG -> {
                ItemSingleSelectBean(
                    id = id,
                    text = title,
                    unSelectTextColorRes = R.color.color_929292,
                    selectTextColorRes = R.color.main,
                    unSelectBGRes = R.drawable.transparent,
                    selectBGRes = R.drawable.transparent,
                    selectTextSize = 12f,
                    unSelectTextSize = 12f,
                    margin = ItemSingleSelectBean.ViewMarginPadding(
                        top = dp2px(15),
                        start = dp2px(10),
                        end = dp2px(10),
                    ),
                    isSelect = isSelect
                )
            }
        }
    }

    /**
     * Starts as an empty string; loadStores sets it to GlobalVariables.storeId after the list
     * arrives.
     */
    private val _storeId: MutableLiveData<String?> = MutableLiveData("")
    val storeId: LiveData<String?> = _storeId
    private val _notifyStore = MutableLiveData(false)
    val notifyStore: LiveData<Boolean> = _notifyStore

    /**
     * State codes passed as the first argument of the sendOrder callback. That method produces
     * only SEND_STATE_NEED_PAY, SEND_STATE_SUCCESS, SEND_STATE_NOT_RESERVES and
     * SEND_STATE_OTHER_ERROR.
     */
    companion object{
        const val SEND_STATE_NOT_RESERVES = -1
        const val SEND_STATE_NOT_PAY = -2
        const val SEND_STATE_OTHER_ERROR = -3
        const val SEND_STATE_CANCEL_PAY = -4
        const val JUMP_RECHARGE = -5
        const val JUMP_TEAM_DELIVERY = -6

        const val SEND_STATE_NEED_PAY = 0
        const val SEND_STATE_SUCCESS = 1
    }

    fun setStoreId(storeId: String) {
        _storeId.value = storeId
    }

    fun setNotifyStore(notifyStore: Boolean) {
        _notifyStore.value = notifyStore
    }

    /**
     * Stores the province tree globally and builds matching nested city and area lists, both as
     * objects and as names, appending them to the global lists. Failures are ignored.
     */
    fun getArea() {
        val disposable = RetrofitWrap
            .getApi()
            .getArea()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<ArrayList<ProvinceJsonBean>>() {
                override fun onFail(error: NetErrorException) {

                }

                override fun onSuccess(detail: ArrayList<ProvinceJsonBean>) {
                }

                override fun onNext(detail: ArrayList<ProvinceJsonBean>) {
                    GlobalVariables.provinceItems = detail
                    for (pBean in detail) {
                        val cArr = ArrayList<ProvinceJsonBean.CityBean>()
                        val cStrArr = ArrayList<String>()
                        val aArrArr = ArrayList<MutableList<ProvinceJsonBean.Area>>()
                        val aStrArrArr = ArrayList<MutableList<String>>()
                        for (cBean in pBean.children) {
                            cStrArr.add(cBean.name)
                            cArr.add(cBean)
                            val aArr = ArrayList<ProvinceJsonBean.Area>()
                            val aStrArr = ArrayList<String>()
                            // A city with no areas gets one empty Area and an empty name, so every
                            // city keeps an entry at the same index. For a province with city A
                            // (areas a1 and a2) and city B (no areas), cityNameItems gains [A, B]
                            // and areaNameItems gains [[a1, a2], [""]].
                            if (cBean.children != null && cBean.children.isNotEmpty()) {
                                for (aBean in cBean.children) {
                                    aArr.add(aBean)
                                    aStrArr.add(aBean.name)
                                }
                            } else {
                                aArr.add(ProvinceJsonBean.Area())
                                aStrArr.add("")
                            }
                            aArrArr.add(aArr)
                            aStrArrArr.add(aStrArr)
                        }
                        GlobalVariables.cityItems.add(cArr)
                        GlobalVariables.areaItems.add(aArrArr)
                        GlobalVariables.cityNameItems.add(cStrArr)
                        GlobalVariables.areaNameItems.add(aStrArrArr)
                    }
                }
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Shows the red point whenever the unread count is anything other than the string "0";
     * failures are ignored.
     */
    fun getNoReadMsgCount() {
        val disposable = RetrofitWrap.getApi().getNoReadMsgCount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onNext(res: JSONObject) {
                    _isShowRedPoint.value = res.getString("count") != "0"
                }

                override fun onFail(error: NetErrorException) {

                }

                override fun onSuccess(res: JSONObject) {

                }

            })
        compositeDisposable.add(disposable)
    }

    fun saveDeviceInfo() {
        try {
            // The device id is read from preferences and created only when nothing is cached. If
            // creating it throws, an empty id is still sent.
            var deviceId = SharedPreferenceUtil.getString(SPConst.DEVICE_ID)
            if (deviceId.isEmpty()) {
                try {
                    deviceId = OtherUtils.getDeviceid()
                    SharedPreferenceUtil.putString(SPConst.DEVICE_ID, deviceId)
                } catch (e: Exception) {
                    deviceId = ""
                }
            }
            Log.d("MainActivity", "saveDeviceInfo: deviceId=$deviceId")
            val disposable = RetrofitWrap.getApi().saveDeviceInfo(deviceId, Build.BRAND, Build.MODEL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ApiSubscriber<Any>() {
                    override fun onNext(t: Any) {

                    }

                    override fun onSuccess(res: Any) {

                    }

                })
            compositeDisposable.add(disposable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val _isShowRedPoint = MutableLiveData(false)
    val isShowRedPoint: LiveData<Boolean> = _isShowRedPoint

    /**
     * Plain list rather than LiveData. Observers learn that it changed through storeId and
     * notifyStore.
     */
    val stores = mutableListOf<Store>()

    fun loadStores() {
        val disposable = RetrofitWrap.getApi().getStoreList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<List<Store>>() {
                override fun onNext(res: List<Store>) {
                    // Replaces the contents in place, so any reference to stores sees the new
                    // list. storeId and notifyStore are set afterwards, on the main thread.
                    stores.clear()
                    stores.addAll(res)
                    setStoreId(GlobalVariables.storeId)
                    setNotifyStore(true)
                }

                override fun onSuccess(res: List<Store>) {

                }

            })
        compositeDisposable.add(disposable)
    }
}
