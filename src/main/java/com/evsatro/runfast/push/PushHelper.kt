/*
 * Configures the JPush SDK and keeps this device's push alias matched to an alias fetched from the
 * server. startPush registers a UPS token. When that registration calls back, it clears old tags,
 * then after 10 s fetches the alias list through setTags. On a first start it then waits another
 * 10 s before starting a repeating status check. All delayed steps and the repeating check share
 * one main-looper handler. Tag and alias changes go through TagAliasOperatorHelper, with request
 * number 100 for alias actions and 101 for clearing tags.
 */
package com.evsatro.runfast.push

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import cn.jiguang.api.JCoreManager
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.ups.JPushUPSManager

import com.evsatro.runfast.R
import com.evsatro.runfast.application.KeloopApplication
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.push.jpush.TagAliasOperatorHelper
import com.evsatro.runfast.utils.LogUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object PushHelper {
    /**
     * Bound to the main looper, so the delayed startup steps and checkRunnable both run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private const val CHECK_INTERVAL = 30_000L // 30秒

    /**
     * The request runs on an IO thread and onSuccess runs on the main thread, so
     * GlobalVariables.alias is written on the UI thread.
     */
    fun setTags() {
        RetrofitWrap
            .api
            .getMerchantAliasTopic()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiSubscriber<List<String>>() {
                override fun onSuccess(res: List<String>) {

                    // Only the first returned entry becomes the alias. An empty list leaves
                    // both the stored alias and the push alias unchanged.
                    if (res.size > 0) {
                        GlobalVariables.alias = res[0]
                        setAlias(res[0])
                    }
                }

            })
    }

    /**
     * Uses request number 100, the same as deleteAlias and getAllTags.
     */
    private fun setAlias(alias: String) {
        val bean = TagAliasOperatorHelper.TagAliasBean()
        bean.action = TagAliasOperatorHelper.ACTION_SET// 增加别名
        bean.isAliasAction = true
        bean.alias = alias
        TagAliasOperatorHelper.getInstance()
            .handleAction(KeloopApplication.instance, 100, bean)
    }

    /**
     * A tag action (isAliasAction false) with its own request number 101, unlike the alias calls
     * that use 100.
     */
    fun cleanTags() {
        val bean = TagAliasOperatorHelper.TagAliasBean()
        bean.action = TagAliasOperatorHelper.ACTION_CLEAN // 清除旧标签
        bean.isAliasAction = false
        TagAliasOperatorHelper.getInstance()
            .handleAction(KeloopApplication.instance, 101, bean)
    }

    fun deleteAlias() {
        val bean = TagAliasOperatorHelper.TagAliasBean()
        bean.action = TagAliasOperatorHelper.ACTION_DELETE // 删除别名
        bean.isAliasAction = true
        TagAliasOperatorHelper.getInstance()
            .handleAction(KeloopApplication.instance, 100, bean)
    }

    /**
     * isFirst only decides whether the repeating check starts, so later calls with the default
     * false re-register and reset tags without starting a check loop.
     */
    fun startPush(isFirst: Boolean = false) {
        JCoreManager.setSDKConfigs(
            KeloopApplication.instance,
            Bundle().apply {
                putInt("heartbeat_interval", 30)
            }
        )

        JPushInterface.setDebugMode(true)
        JCollectionAuth.setAuth(KeloopApplication.instance, true)
        JCollectionAuth.enableAutoWakeup(KeloopApplication.instance, false)

        // UPS 代码方式
        JPushUPSManager.registerToken(
            KeloopApplication.instance,
            KeloopApplication.instance.getString(R.string.JPUSH_APPKEY),
            null,
            ""
        ) {
            LogUtil.d("UPS", it.toString())
            JPushInterface.setSmartPushEnable(KeloopApplication.instance, false)
            // 清除旧的标签
            cleanTags()
            // The clear request is issued first and the alias fetch follows 10 s later. With
            // isFirst, startCheck then runs about 20 s after the callback.
            handler.postDelayed({
                setTags()
                if (isFirst) {
                    handler.postDelayed({
                        startCheck()
                    }, 10000L)
                }
            }, 10000L)
        }
    }

    fun getAllTags() {

        val bean = TagAliasOperatorHelper.TagAliasBean()
        bean.action = TagAliasOperatorHelper.ACTION_GET // 获取所有别名
        bean.isAliasAction = true
        TagAliasOperatorHelper.getInstance()
            .handleAction(KeloopApplication.instance, 100, bean)
    }



    /**
     * Each run posts itself again, so once started it repeats every 30,000 ms until stopCheck
     * removes it.
     */
    private val checkRunnable = object : Runnable {
        override fun run() {
            checkJpushStatus()
            handler.postDelayed(this, CHECK_INTERVAL)
        }
    }

    fun startCheck() {
        handler.post(checkRunnable)
    }

    /**
     * Drops only pending posts of checkRunnable; steps still queued by startPush will run.
     */
    fun stopCheck() {
        handler.removeCallbacks(checkRunnable)
    }

    fun checkJpushStatus() {
        JPushInterface.getConnectionState(KeloopApplication.instance)
    }

    /**
     * Only issues the delete-alias request and does not call stopCheck.
     */
    fun logout() {
        deleteAlias()
    }
}
