/*
 * Drives periodic order checks while its lifecycle owner is in the foreground, using a main-looper
 * Handler whose messages reschedule themselves. On resume both loops are cleared and restarted,
 * and pause or stop removes every queued message and runnable. One loop posts an EventBus refresh
 * event every 22 seconds. The other calls two server endpoints every five minutes and passes a
 * flag to the matching registered listener when the server reports "1". A separate delayed task,
 * posted on start, prunes stored log entries.
 */
package com.evsatro.runfast.ui.main

import android.os.Handler
import android.os.Looper
import android.os.Message

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.global.EventAction
import com.evsatro.runfast.model.LogEvent
import com.evsatro.runfast.model.MessageEvent
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.utils.CommonUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal

import timber.log.Timber

class MainHandleObserver : DefaultLifecycleObserver {

    companion object {
        private const val REFRESH_ERROR_ORDERS = 231
        private const val REFRESH_TIMEOUT_ORDERS = 234
    }

    /**
     * These callbacks stay null until the setters run, so a check whose flag is "1" then reaches
     * no one; calling a setter again replaces the earlier callback.
     */
    private var orderOverTimeListener: ((String) -> Unit)? = null
    private var mealOutOverTimeListener: ((String) -> Unit)? = null
    /**
     * Kept so each new check can cancel the request still pending from the previous round, and so
     * the lifecycle callbacks can cancel it.
     */
    private var orderOverTimeDisposable : Disposable?=null
    private var mealOutOverTimeDisposable :Disposable?=null
    fun setOrderOverTimeListener(listener: (String) -> Unit) {
        orderOverTimeListener = listener
    }

    fun setMealOutOverTimeListener(listener: (String) -> Unit) {
        mealOutOverTimeListener = listener
    }

    /**
     * Bound to the main looper, so handleMessage and the listeners it reaches run on the UI
     * thread.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                REFRESH_ERROR_ORDERS -> {
                    Timber.d("检测配送中、 异常订单")
                    EventBus.getDefault().post(MessageEvent(EventAction.REFRESH_ERROR_ORDERS))
                    // Rescheduling after the work keeps the loop going until its message is
                    // removed, and the 22-second gap counts from when this message was handled.
                    sendEmptyMessageDelayed(REFRESH_ERROR_ORDERS, 22 * 1000)
                }
                REFRESH_TIMEOUT_ORDERS -> {
                    checkOverTimeOrder()
                    checkMealOutOverTime()
                    // 5 * 60 * 1000 is 300000 ms, so both server checks repeat every five minutes.
                    sendEmptyMessageDelayed(REFRESH_TIMEOUT_ORDERS, 5 * 60 * 1000)
                }
                else -> {}
            }
        }
    }
    override fun onStart(owner: LifecycleOwner) {
        // Deletion runs 10 seconds after start on the main thread; a pause inside that window
        // drops it, because onPause clears all of this handler's callbacks.
        handler.postDelayed(this::deleteLogs,10000)
    }

    override fun onResume(owner: LifecycleOwner) {
        Timber.d("onResume开启轮询")
        // Clearing the loops first keeps repeated resumes from starting a second copy of each; the
        // log cleanup posted in onStart stays queued.
        handler.removeMessages(REFRESH_ERROR_ORDERS)
        handler.removeMessages(REFRESH_TIMEOUT_ORDERS)
        handler.sendEmptyMessageDelayed(REFRESH_ERROR_ORDERS, 22000)
        // Sent without delay, so the timeout checks run at once on each resume, while the refresh
        // event first waits 22 seconds.
        handler.sendEmptyMessage(REFRESH_TIMEOUT_ORDERS)
    }

    override fun onPause(owner: LifecycleOwner) {
        Timber.d("onPause停止轮询")
        // A null token removes every pending message and runnable of this handler, which stops
        // both loops and any pending log cleanup.
        handler.removeCallbacksAndMessages(null)
        mealOutOverTimeDisposable?.dispose()
        orderOverTimeDisposable?.dispose()
    }

    override fun onStop(owner: LifecycleOwner) {
        Timber.d("onStop停止轮询")
        orderOverTimeDisposable?.dispose()
        handler.removeCallbacksAndMessages(null)
    }

    // Keeps only today's log entries
    private fun deleteLogs() {
        LitePal.deleteAll(LogEvent::class.java, "date != ?",CommonUtils.getDate())
    }


    fun checkOverTimeOrder() {
        // Disposing first means at most one overtime request from this class is pending, and a
        // slow earlier response is dropped.
        orderOverTimeDisposable?.dispose()
        orderOverTimeDisposable = RetrofitWrap.api.checkOverTimeOrder()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onNext(res: JSONObject) {
                    // Only the exact string "1" triggers the listener; any other value, or a
                    // missing key, is only logged.
                    val hasOverTimeOrder = res.getString("has_over_time_order")
                    Timber.d("检查是否有超时订单：$hasOverTimeOrder")
                    if ("1" == hasOverTimeOrder) {
                        orderOverTimeListener?.invoke(hasOverTimeOrder)
                    }
                }

                // Results are handled in onNext, so these two callbacks do nothing.
                override fun onFail(error: NetErrorException) {}
                override fun onSuccess(res: JSONObject) {}
            })
    }

    private fun checkMealOutOverTime() {
        mealOutOverTimeDisposable?.dispose()
        mealOutOverTimeDisposable = RetrofitWrap.api.checkMealOutOverTime()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onNext(res: JSONObject) {
                    val isPreparedTimeOut = res.getString("is_prepared_timeout")
                    Timber.d("检查是否有出餐超时订单：$isPreparedTimeOut")
                    // Same rule as the overtime check: only "1" reaches the meal-out listener.
                    if ("1" == isPreparedTimeOut) {
                        mealOutOverTimeListener?.invoke(isPreparedTimeOut)
                    }
                }

                override fun onFail(error: NetErrorException) {}
                override fun onSuccess(res: JSONObject) {}
            })
    }
}
