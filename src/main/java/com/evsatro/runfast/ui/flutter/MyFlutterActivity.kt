/*
 * Hosts the Flutter module and answers two MethodChannels on the engine's messenger. The app
 * channel handles navigation, login exits, location, scanning and photos. The module channel
 * handles coupons, QR payment, time picking, manual sends, addresses and uploads. Most handlers
 * reply success(null) as soon as they start a native page or dialog, and the real outcome is sent
 * later through invokeMethod on one of the channels. Exceptions: GET_INIT_MODULE returns the
 * module name, USERS_POSITION waits for a location fix, WEB_URL and JUMP_ORDER_PROCESS return
 * errors for missing arguments, and unknown methods get notImplemented. Both channels are assigned
 * in configureFlutterEngine.
 */
package com.evsatro.runfast.ui.flutter

import android.app.Activity
import android.content.Intent
import com.amap.api.location.AMapLocationClient
import androidx.activity.result.contract.ActivityResultContracts
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.alibaba.fastjson.JSON
import com.evsatro.runfast.global.EventAction
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.image.imageGetter.ImageSelect
import com.evsatro.runfast.image.imageUploader.IImageUploader
import com.evsatro.runfast.image.imageUploader.ImageUploader
import com.evsatro.runfast.model.CommonAddress
import com.evsatro.runfast.model.MessageEvent
import com.evsatro.runfast.push.PushHelper
import com.evsatro.runfast.ui.aggregationAccount.AggregationAccountActivity
import com.evsatro.runfast.ui.dialog.OrderLogDialog
import com.evsatro.runfast.themeUI.helper.HomeHelper
import com.evsatro.runfast.ui.dialog.QrPayDialog
import com.evsatro.runfast.ui.dialog.SelectCouponDialog
import com.evsatro.runfast.ui.dialog.SelectTimeDialog
import com.evsatro.runfast.ui.dialog.SendOrderDialog
import com.evsatro.runfast.ui.main.MainActivityViewModel
import com.evsatro.runfast.ui.scan.ScanQrCourierActivity
import com.evsatro.runfast.ui.login.LoginActivity
import com.evsatro.runfast.ui.orderDetail.OrderDetailActivity
import com.evsatro.runfast.ui.orderMap.OrderMapActivity
import com.evsatro.runfast.ui.setting.CourierBlackListActivity
import com.evsatro.runfast.ui.merchantReserves.ReservesRechargeActivity
import com.evsatro.runfast.ui.orderCount.CountRechargeActivity
import com.evsatro.runfast.ui.pushSetting.PushSettingActivity
import com.evsatro.runfast.ui.setting.AboutUsActivity
import com.evsatro.runfast.ui.setting.LoginDeviceActivity
import com.evsatro.runfast.ui.personalInfo.PersonalInfoActivity
import com.evsatro.runfast.ui.searchAddress.InputSearchAddressActivity
import com.evsatro.runfast.ui.sendOrder.AddAddressActivity
import com.evsatro.runfast.ui.sendOrder.CommonAddressActivity
import com.evsatro.runfast.ui.webPage.WebPageActivity
import com.evsatro.runfast.utils.CommonUtils
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.greenrobot.eventbus.EventBus

/**
 * Flutter 模块的宿主：打开 intent 中 "module" 指定的模块，应答 MethodChannelConst 的两个渠道，
 * 打开对应的原生页面并把结果回给模块
 */
class MyFlutterActivity : FlutterFragmentActivity() {
    /** 两个渠道，原生页面的结果经它们回给模块 */
    private lateinit var appChannel: MethodChannel
    /**
     * lateinit: using either channel before configureFlutterEngine has run throws.
     */
    private lateinit var moduleChannel: MethodChannel

    /** 扫骑手码的结果发回模块 */
    private val scanQrCode = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val token = it.data?.getStringExtra("scan_token")
        if (it.resultCode == RESULT_OK && token != null) appChannel.invokeMethod(MethodChannelConst.INVOKE_SCAN_RESULT, token)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Each channel dispatches on call.method in its own handler.
        appChannel = MethodChannel(messenger, MethodChannelConst.CHANNEL_NAME).apply { setMethodCallHandler(::onAppMethod) }
        moduleChannel = MethodChannel(messenger, MethodChannelConst.MODULE_CHANNEL_NAME).apply { setMethodCallHandler(::onModuleMethod) }
    }

    private fun onModuleMethod(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // send order
            // 选优惠券（参数 pay_fee 配送费、log_id 当前的券），选好的券经 invoke_select_coupon 发回
            MethodChannelConst.SELECT_COUPON -> {
                SelectCouponDialog().apply {
                    arguments = Bundle().apply { putString("payFee", call.argument<String>("pay_fee")) }
                }.show(supportFragmentManager, call.argument<String>("log_id") ?: "0") {
                    // The chosen coupon goes back as a fastjson string on the app channel, even
                    // though the request came on the module channel.
                    appChannel.invokeMethod(MethodChannelConst.INVOKE_SELECT_COUPON, JSON.toJSONString(it))
                }
                result.success(null)
            }
            // 扫码支付（参数 qr_pay_url、price、order_id），pay_back 发回 status：1 已支付，0 未支付
            MethodChannelConst.PAY -> {
                val dialog = QrPayDialog()
                // The flag lives only for this call. Every dismiss sends pay_back, with status "1"
                // only if payment succeeded before the dialog closed.
                var paid = false
                dialog.onPaySuccessListener = { paid = true }
                dialog.onDismissListener = {
                    moduleChannel.invokeMethod(MethodChannelConst.PAY_BACK, mapOf("status" to if (paid) "1" else "0"))
                }
                dialog.show(
                    supportFragmentManager, call.argument<String>("qr_pay_url") ?: "",
                    call.argument<String>("price") ?: "", call.argument<String>("order_id") ?: "", "2"
                )
                result.success(null)
            }
            // 选出餐时间（参数 type "1" 今天、"2" 今天和明天，date、time 当前的选择）
            MethodChannelConst.SELECT_MAKE_MEAL_TIME -> {
                SelectTimeDialog(call.argument<String>("type") ?: "1", call.argument<String>("date") ?: "", call.argument<String>("time") ?: "")
                    .show(supportFragmentManager) { ok, date, day, time, dialog ->
                        if (ok) {
                            // Only a confirmed choice is sent back. The picker is closed either
                            // way.
                            moduleChannel.invokeMethod(
                                MethodChannelConst.SELECT_MAKE_MEAL_TIME_CALLBACK, mapOf("date" to date, "day" to day, "time" to time)
                            )
                        }
                        dialog.dismiss()
                    }
                result.success(null)
            }
            // 手动创建的订单（参数 order_id）发往配送团队，结果 code、message 经回调发回
            MethodChannelConst.MANUAL_CREATE_ORDER -> {
                SendOrderDialog().apply { arguments = Bundle().apply { putString("orderId", call.argument<String>("order_id")) } }
                    .show(supportFragmentManager) { code, message, _ ->
                        moduleChannel.invokeMethod(MethodChannelConst.MANUAL_CREATE_ORDER_CALLBACK, mapOf("code" to code, "message" to message))
                    }
                result.success(null)
            }

            // addresses
            MethodChannelConst.SELECT_COMMON_ADDRESS -> {
                // The launcher is registered under the method name and started right away. A
                // result without a CommonAddress extra sends nothing.
                activityResultRegistry.register(call.method, ActivityResultContracts.StartActivityForResult()) {
                    val address = it.data?.getSerializableExtra("commonAddress") as? CommonAddress ?: return@register
                    moduleChannel.invokeMethod(MethodChannelConst.INVOKE_SELECT_COMMON_ADDRESS, mapOf("id" to address.id,
                        "contact_name" to address.contact_name, "contact_tel" to address.contact_tel,
                        "address" to address.address, "detail" to address.detail, "tag" to address.tag))
                }.launch(Intent(this, CommonAddressActivity::class.java))
                result.success(null)
            }
            MethodChannelConst.UPLOAD_IMG -> {
                // Picks one image from the album. The uploaded URL goes to the app channel. A
                // failure only shows a toast and sends nothing back.
                ImageUploader().uploadImageFromAlbum(this, 1, object : IImageUploader {
                    override fun onStart() {}
                    override fun onSuccess(url: String) = appChannel.invokeMethod(MethodChannelConst.UPLOAD_IMG_BACK, url)
                    override fun onFail(msg: String) = CommonUtils.toast(msg)
                    override fun onFinish() {}
                })
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun onAppMethod(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Returns "" when the intent has no "module" extra.
            MethodChannelConst.GET_INIT_MODULE -> result.success(intent.getStringExtra("module") ?: "")
            MethodChannelConst.REFRESH_MERCHANT_INFO -> {
                EventBus.getDefault().post(MessageEvent(EventAction.GET_MERCHANT_INFO))
                result.success(null)
            }
            MethodChannelConst.FINISH_FLUTTER -> {
                // The reply is sent before finishing, so the Dart call completes.
                result.success(null)
                finish()
            }
            MethodChannelConst.MAKING_CALL -> {
                CommonUtils.call(this, call.argument<String>("tel"))
                result.success(null)
            }
            MethodChannelConst.WEB_URL -> {
                val url = call.argument<String>("url")
                if (url.isNullOrEmpty()) {
                    // A missing or empty url returns the error code "no_url" and opens nothing.
                    result.error("no_url", "url为空", null)
                } else {
                    startActivity(Intent(this, WebPageActivity::class.java).putExtra("url", url))
                    result.success(null)
                }
            }
            // All four logout paths go through toLogin. Freeze and delete use Flutter's message
            // when one is given, otherwise a default text.
            MethodChannelConst.LOGOUT -> toLogin(null, result)
            MethodChannelConst.RE_LOGIN -> toLogin("登录已失效，请重新登录", result)
            MethodChannelConst.JUMP_ACCOUNT_FREEZE -> toLogin(call.argument<String>("message") ?: "账号已被冻结", result)
            MethodChannelConst.JUMP_ACCOUNT_DELETE -> toLogin(call.argument<String>("message") ?: "账号已注销", result)
            MethodChannelConst.PUSH_NATIVE_PAGE -> {
                // A missing or unknown page name returns notImplemented.
                val page = NATIVE_PAGES[call.argument<String>("page")]
                if (page == null) {
                    result.notImplemented()
                } else {
                    // 其余参数作为页面的 extras（如 order_map 的 orderId）
                    val intent = Intent(this, page)
                    (call.arguments as? Map<*, *>)?.forEach { (k, v) -> if (k != "page" && v != null) intent.putExtra(k.toString(), v.toString()) }
                    // Every value except null is sent as a string, so a number 5 arrives as "5"
                    // and the page must read it with getStringExtra.
                    startActivity(intent)
                    result.success(null)
                }
            }
            // send order
            // 二次配送：订单（参数 order_id）重新发往配送
            MethodChannelConst.ORDER_AGAIN_DELIVERY -> {
                // Gets this activity's MainActivityViewModel, created on first use.
                val viewModel = ViewModelProvider(this)[MainActivityViewModel::class.java]
                HomeHelper(this, viewModel).sendOrder(this, call.argument<String>("order_id") ?: "")
                result.success(null)
            }
            MethodChannelConst.JUMP_SCAN_QR_CODE -> {
                // The token comes back through scanQrCode, not through this reply.
                scanQrCode.launch(Intent(this, ScanQrCourierActivity::class.java))
                result.success(null)
            }

            // order log
            MethodChannelConst.JUMP_ORDER_PROCESS -> {
                val orderId = call.argument<String>("order_id")
                // A missing or empty order_id returns the error code "no_order".
                if (orderId.isNullOrEmpty()) {
                    result.error("no_order", "order_id为空", null)
                } else {
                    // Missing courier_tel and status are sent as "".
                    OrderLogDialog().show(
                        supportFragmentManager, orderId, call.argument<String>("courier_tel") ?: "",
                        call.argument<String>("status") ?: "", orderPickType = call.argument<String>("order_pick_type")
                    )
                    result.success(null)
                }
            }

            // order detail and maps
            MethodChannelConst.JUMP_ORDER_DETAIL -> {
                startActivity(Intent(this, OrderDetailActivity::class.java).putExtra("orderId", call.argument<String>("order_id")))
                result.success(null)
            }
            MethodChannelConst.USERS_POSITION -> {
                // 定位一次，回给模块经纬度和城市
                val client = AMapLocationClient(this)
                client.setLocationListener {
                    client.onDestroy()
                    result.success(mapOf("latitude" to it.latitude, "longitude" to it.longitude, "city" to it.city))
                }
                client.startLocation()
            }

            // addresses and profile
            MethodChannelConst.SELECT_ADDRESS -> {
                // Sends to the app channel only for RESULT_OK with data. "from" defaults to "0".
                activityResultRegistry.register(call.method, ActivityResultContracts.StartActivityForResult()) {
                    val data = it.data
                    if (it.resultCode != RESULT_OK || data == null) return@register
                    appChannel.invokeMethod(MethodChannelConst.RETURN_ADDRESS, mapOf("name" to data.getStringExtra("name"),
                        "address" to data.getStringExtra("address"), "tag" to data.getStringExtra("tag")))
                }.launch(Intent(this, InputSearchAddressActivity::class.java).putExtra("from", call.argument<String>("from") ?: "0"))
                result.success(null)
            }
            MethodChannelConst.SELECT_ALBUM_IMAGE, MethodChannelConst.TURN_ON_CAMERA -> {
                // The camera and the album share one callback, which sends the list of image
                // strings to the app channel.
                val onPhotos: (List<String>) -> Unit = { appChannel.invokeMethod(MethodChannelConst.INVOKE_METHOD_PHOTO_INFO, it) }
                if (call.method == MethodChannelConst.TURN_ON_CAMERA) {
                    ImageSelect.takePhone(this, onError = { CommonUtils.toast(it) }, callback = onPhotos)
                } else {
                    ImageSelect.selectImage(this, onError = { CommonUtils.toast(it) }, callback = onPhotos)
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /** 退出登录：解除推送别名、清空登录信息，回到登录页并关闭其他页面 */
    private fun toLogin(message: String?, result: MethodChannel.Result) {
        PushHelper.logout()
        GlobalVariables.logout()
        CommonUtils.toast(message)
        result.success(null)
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    companion object {
        /** push_native_page 的页面名（参数 "page"，其余参数为 extras）与原生页面 */
        private val NATIVE_PAGES: Map<String, Class<out Activity>> = mapOf(
            // order detail and maps
            "order_map" to OrderMapActivity::class.java,
            "courier_black_list" to CourierBlackListActivity::class.java,

            // addresses and profile
            "personal_info" to PersonalInfoActivity::class.java,
            "add_address" to AddAddressActivity::class.java,
            "input_search_address" to InputSearchAddressActivity::class.java,

            // account and settings
            "reserves_recharge" to ReservesRechargeActivity::class.java,
            "count_recharge" to CountRechargeActivity::class.java,

            "aggregation_account" to AggregationAccountActivity::class.java,
            "about_us" to AboutUsActivity::class.java,
            "login_device" to LoginDeviceActivity::class.java,
            "push_setting" to PushSettingActivity::class.java,
        )
    }
}
