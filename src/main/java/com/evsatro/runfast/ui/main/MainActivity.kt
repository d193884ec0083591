/*
 * Hosts the merchant home screen: it picks a home fragment from the theme manager, wires
 * view-model LiveData to dialogs, and forwards event-bus messages to the view model. Startup is
 * split between initView, initVariables and fetchData, and onResume refreshes merchant info and
 * stores each time the screen returns. The activity owns two bus subscriptions, an EventBus
 * registration and an RxBus disposable, which onDestroy releases. The in-app upgrade path runs
 * from the grayStrategy dialog through downApkInApp, whose callbacks need progressDialog to exist
 * first.
 */
package com.evsatro.runfast.ui.main

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.amap.api.maps.MapsInitializer
import com.baidu.location.LocationClient
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.MainActivityBinding
import com.evsatro.runfast.global.EventAction
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.LogEvent
import com.evsatro.runfast.model.MessageEvent
import com.evsatro.runfast.model.OrderStat
import com.evsatro.runfast.push.PushHelper
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.themeUI.ThemeUIManager
import com.evsatro.runfast.ui.merchantReserves.ReservesRechargeActivity
import com.evsatro.runfast.utils.ActionEvent
import com.evsatro.runfast.utils.CommonUtils
import com.evsatro.runfast.utils.DialogUtils
import com.evsatro.runfast.utils.EventBus as RxBus
import com.evsatro.runfast.utils.TTSSpeaker
import com.evsatro.runfast.utils.colorResources
import com.evsatro.runfast.utils.stringResources
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.bugly.crashreport.CrashReport.UserStrategy
import com.yanzhenjie.permission.AndPermission
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.FileCallBack
import io.reactivex.rxjava3.disposables.Disposable
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permissions.dispatcher.ktx.constructPermissionsRequest
import java.io.File

class MainActivity : BaseActivityNoP<MainActivityBinding>() {

    private val viewModel: MainActivityViewModel by viewModels()
    /**
     * Created by createProgressDialog and read by the download progress callback.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * The fragment now shown in flContent; showFragment uses it to choose between add and switch.
     */
    private var currentFragment: Fragment? = null
    /**
     * Time of the last back press that showed the exit hint; 0 means none yet.
     */
    private var exitTime: Long = 0
    /**
     * RxBus subscription made in initVariables and released in onDestroy.
     */
    private var actionEvent: Disposable? = null

    override fun getViewBinding(): MainActivityBinding =
        MainActivityBinding.inflate(layoutInflater)

    override fun initView() {
        // The OEM is set before showFragment, which asks ThemeUIManager for the home fragment.
        ThemeUIManager.setOem(stringResources(R.string.oem))
        viewModel.initHomeHelper(this@MainActivity)
        showFragment()
    }

    private fun showFragment() {
        val fragment = ThemeUIManager.getCurrentHomeFragment()
        // On first display nothing is there to replace, so the fragment is added directly.
        if (currentFragment == null) {
            supportFragmentManager.beginTransaction()
                .add(binding.flContent.id, fragment)
                .commitAllowingStateLoss()
            currentFragment = fragment
        } else {
            // 同类型时不传入旧Fragment
            supportFragmentManager.beginTransaction()
                .safeSwitch(
                    binding.flContent.id,
                    if (currentFragment!!::class.java != fragment::class.java) currentFragment else null,
                    fragment
                )
                .commitAllowingStateLoss()
            currentFragment = fragment
        }
    }

    override fun initVariables() {
        // The check keeps this activity from being registered twice with EventBus, which would
        // throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // 储备金不足时“去充值”：打开储备金充值
        actionEvent = RxBus.instance.toObservable(Any::class.java).subscribe {
            // Every object on the RxBus reaches this observer; only ActionEvent with
            // JUMP_TO_DEPOSIT acts.
            if (it is ActionEvent && it.action == ActionEvent.JUMP_TO_DEPOSIT) {
                startActivity(Intent(this, ReservesRechargeActivity::class.java))
            }
        }
        PushHelper.startPush(true)
        initBugly()
        initSdk()
        TTSSpeaker.init(applicationContext)
        val event = LogEvent().apply {
            phoneVersion = CommonUtils.getPhoneVersion()
            appInfo = CommonUtils.getAppInfo()
            userTel = GlobalVariables.merchant?.tel
            topics = GlobalVariables.alias
            this.event = "KeloopMerchant MainActivity onCreate"
            time = CommonUtils.getTime()
            date = CommonUtils.getDate()
        }
        // Writes a startup log record holding device, app and merchant details.
        event.save()
        viewModel.loadingLiveData.observe(this) {
            if (it) {
                showProgressDialog()
            } else {
                dismissProgressDialog()
            }
        }
        viewModel.isShowAgreementDiaLog.observe(this) {
            DialogUtils.showAgreement(it, this, true) {
                // The update times of all shown agreements are stored as one comma-joined string
                // under agreementTime.
                SharedPreferenceUtil.putString("agreementTime", it.joinToString(",") { a -> a.update_time })
            }
        }
        viewModel.isBatch.postValue(false)
        initNotificationPermission()
        viewModel.grayStrategy.observe(this) {
            // An empty url means no upgrade is offered, so no dialog appears.
            if (it.url.isNotEmpty()) {
                val builder = android.app.AlertDialog.Builder(
                    this,
                    android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
                )
                builder.setTitle("检测到新版本")
                // The change list is shown only when info is non-empty; otherwise the dialog has
                // just a title and buttons.
                if (!TextUtils.isEmpty(it.info)) {
                    builder.setMessage("更新内容如下:\n" + it.info)
                }
                builder.setPositiveButton("升级") { _, _ ->
                    downApkInApp(it.url)
                }
                builder.setNegativeButton("取消") { dialog, _ ->
                    dialog?.dismiss()
                }
                builder.setOnCancelListener { dialog ->
                    dialog?.dismiss()
                }
                // The dialog can't be dismissed by back or outside touch, so only the two buttons
                // close it.
                builder.setCancelable(false)
                val dialog = builder.show()
                dialog.setCanceledOnTouchOutside(false)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(colorResources(R.color.main))
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(colorResources(R.color.main))
            }
        }
    }

    /** 初始化通知权限 */
    private fun initNotificationPermission() {
        // Runs only on API 33 and above, where POST_NOTIFICATIONS is a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 请求通知权限
            constructPermissionsRequest(
                Manifest.permission.POST_NOTIFICATIONS,
                onShowRationale = { request ->
                    AlertDialog.Builder(this)
                        .setMessage("需要通知权限,否则通知栏无法显示消息")
                        .setPositiveButton("确定") { i, a ->
                            request.proceed()
                        }
                        .setNegativeButton("取消") { i, a ->
                            request.cancel()
                        }
                        .show()
                },
                onPermissionDenied = { toast("通知权限被拒绝") },
                onNeverAskAgain = { toast("请前往设置打开通知权限") },
            ) {
            }.launch()
        }
    }

    override fun fetchData() {
        viewModel.apply {
            badinHandleObserver(lifecycle)
            getArea()
            getNoReadMsgCount()
            saveDeviceInfo()
            getAgreement()
            // The grayscale upgrade check runs only when the oem string resource is "0".
            if (stringResources(R.string.oem) == "0") {
                checkIsInGrayStrategy()
            }
        }
    }

    fun initSdk() {
        //高德地图
        MapsInitializer.updatePrivacyShow(this, true, true)
        MapsInitializer.updatePrivacyAgree(this, true)
        // Map privacy consent is always set; the second map SDK is set up only when isUseBaiduMap
        // is true.
        if (GlobalVariables.isUseBaiduMap) {
            //百度地图
            SDKInitializer.setAgreePrivacy(applicationContext, true)
            LocationClient.setAgreePrivacy(true)
            // Initialization errors are printed and swallowed so activity setup goes on.
            try {
                SDKInitializer.initialize(applicationContext)
                SDKInitializer.setCoordType(CoordType.GCJ02)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun initBugly() {
        // 获取当前包名
        val packageName = packageName
        // 获取当前进程名
        val processName = CommonUtils.getProcessName(Process.myPid())
        // 设置是否为上报进程
        val strategy = UserStrategy(this)
        // Upload is allowed when the process name is unknown or equals the package name, so other
        // processes of the app don't report.
        strategy.setUploadProcess(processName == null || processName == packageName)
        // The crash-report app ID is chosen by OEM: "0" uses the first ID, any other value the
        // second.
        if (GlobalVariables.OEM == "0") {
            CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy)
        } else {
            CrashReport.initCrashReport(this, "YOUR_BUGLY_OEM_APP_ID", false, strategy)
        }
        CrashReport.setUserId(this, GlobalVariables.merchant?.tel)
    }

    private fun getInfo() {
        val isFromLogin = intent.getBooleanExtra("from_login", false)
        // When opened from login, merchant info is marked as loaded instead of fetched again.
        if (!isFromLogin) {
            viewModel.getMerchantInfo()
        } else {
            viewModel.setLoadMerchantInfo(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so merchant info and stores are refreshed each time the screen
        // comes back.
        getInfo()
        viewModel.loadStores()
        viewModel.checkIndexTips()
    }

    //检测时间超时订单
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkOverTimeOrder(event: MessageEvent<Any?>) {
        if (event.action == EventAction.CHECK_OVER_TIME_ORDER) {
            viewModel.mainHandleObserver.checkOverTimeOrder()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getMerchantInfo(event: MessageEvent<Any?>) {
        if (EventAction.GET_MERCHANT_INFO == event.action) {
            viewModel.getMerchantInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTableIndex(event: MessageEvent<Int>) {
        if (event.action == EventAction.UPDATE_TAB_INDEX) {
            // A missing value falls back to tab 0.
            viewModel.setTabIndex(event.value ?: 0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateOrderStat(event: MessageEvent<OrderStat>) {
        if (event.action == EventAction.UPDATE_ORDER_STAT) {
            viewModel.setOrderStat(event.value)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
            // Two-press exit: with exitTime 0, a press at 10000 ms is more than 2000 ms later, so
            // the hint shows, exitTime becomes 10000 and the key is consumed; a second press at
            // 11500 ms is 1500 ms later, so finish() runs.
            if (System.currentTimeMillis() - exitTime > 2000) {
                toast("再按一次退出程序")
                exitTime = System.currentTimeMillis()
                return true
            } else {
                finish()
            }
        }
        // Reached after finish() and for all other keys.
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // 取消EventBus的注册
        EventBus.getDefault().unregister(this)
        RxBus.instance.unRegister(actionEvent)
        // 移除ViewModel中所有的回调
        viewModel.handler.removeCallbacksAndMessages(null)
        PushHelper.stopCheck()

        val event = LogEvent().apply {
            phoneVersion = CommonUtils.getPhoneVersion()
            appInfo = CommonUtils.getAppInfo()
            userTel = GlobalVariables.merchant?.tel
            topics = GlobalVariables.alias
            this.event = "MainActivity onDestroy"
            time = CommonUtils.getTime()
            date = CommonUtils.getDate()
        }
        // Logs the teardown with the same fields as the startup record, before super.onDestroy.
        event.save()
        super.onDestroy()
    }

    private fun downApkInApp(url: String) {
        // Must come first: inProgress dereferences progressDialog with !!.
        createProgressDialog()
        val requestCall = OkHttpUtils.get()
            .url(url)
            .tag(MainActivity::class.java)
            .build()
        // The APK is saved as distributor.apk in the app's private files directory.
        requestCall.execute(object : FileCallBack(filesDir.absolutePath, "distributor.apk") {
            override fun inProgress(progress: Float, total: Long, id: Int) {
                val progressBar =
                    progressDialog!!.findViewById<ProgressBar>(R.id.progressBar)
                val textView =
                    progressDialog!!.findViewById<TextView>(R.id.textView)
                textView?.let {
                    // Progress runs 0 to 1 and is shown as a whole percent, so 0.375 becomes 37
                    // and the text reads "37%".
                    it.text = String.format(
                        "%d%%",
                        (progress * 100).toInt()
                    )
                }
                progressBar?.progress = (progress * 100).toInt()
            }

            // If the download fails, the URL is opened with ACTION_VIEW so the user can get the
            // file another way, and this activity finishes.
            override fun onError(call: Call, e: Exception, id: Int) {
                progressDialog?.dismiss()
                CommonUtils.toast("下载失败")
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                finish()
            }

            override fun onResponse(response: File, id: Int) {
                progressDialog?.dismiss()
                try {
                    // Hands the downloaded file to the installer; if that throws, the same
                    // open-URL fallback as onError runs.
                    AndPermission.with(this@MainActivity)
                        .install()
                        .file(response)
                        .start()
                } catch (e: Exception) {
                    e.printStackTrace()
                    CommonUtils.toast("安装失败")
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                    finish()
                }
            }
        })
    }

    private fun createProgressDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            this,
            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        )
        // The layout is inflated here so the bar can be reset before updates come in; inProgress
        // later finds the bar again through the dialog.
        val view = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        progressDialog =
            builder.setTitle("app升级下载").setIcon(R.mipmap.ic_launcher)
                .setMessage("下载中，请稍后...").setView(view)
                .setCancelable(false)
                .create()
        // Together with setCancelable(false), this keeps the dialog up until a download callback
        // dismisses it.
        progressDialog?.setCanceledOnTouchOutside(false)
        progressDialog?.show()
        // The bar range is 0 to 100 to match the whole-percent values set in inProgress.
        progressBar!!.progress = 0
        progressBar!!.max = 100
    }
}
