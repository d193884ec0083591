package com.evsatro.runfast.utils

import android.annotation.SuppressLint
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import kotlin.LazyThreadSafetyMode

class EventBus private constructor() {

    /**
     * toSerialized lets post be called from any thread. PublishSubject replays nothing, so events
     * posted before subscribing are lost.
     */
    private val mBus: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    //仅仅是发送 event
    fun post(any: Any) {
        mBus.onNext(any)
    }

    //接收 event
    @SuppressLint("CheckResult")
    fun toObservable(tClass: Class<Any>): Observable<Any> {
        // Only events of tClass pass. They are delivered on the main thread, and each subscription
        // starts a new thread.
        return mBus .ofType(tClass)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //判断订阅者是否存在
    fun hasObservers(): Boolean {
        return mBus.hasObservers()
    }

    //解开订阅者
    fun unRegister(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) disposable.dispose()
    }

    //解开订阅者
    fun unRegister(vararg disposable: Disposable?) {
        // Null and already disposed entries are skipped.
        disposable.forEach {
            if (it == null) return@forEach
            if (!it.isDisposed) it.dispose()
        }
    }

    companion object {
        /**
         * One shared bus for the whole process, created on first access.
         */
        val instance: EventBus by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { EventBus() }

        @JvmName("instanceOf")
        fun getInstance(): EventBus = instance
    }
}
