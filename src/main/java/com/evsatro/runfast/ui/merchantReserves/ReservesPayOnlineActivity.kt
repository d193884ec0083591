/*
 * Fetches a payment link for the amount, with a case_id or package_id when the caller passes one,
 * and loads it in the WebView; links that are not http are handed to the system. The returned
 * log_id lets the check button ask whether that payment record is paid. A paid status opens
 * PaySuccessActivity, and its RESULT_OK is passed back before this page closes. Subclasses change
 * only the title.
 */
package com.evsatro.runfast.ui.merchantReserves

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.PayOnlineActivityBinding
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.evsatro.runfast.utils.CommonUtils
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call
import okhttp3.Request

/**
 * 储备金在线充值：按金额（或充值方案 case_id）取支付链接并在页面内打开，
 * “我已完成支付”查询支付单状态，已支付时进入支付成功页并返回 RESULT_OK
 */
open class ReservesPayOnlineActivity : BaseActivityNoP<PayOnlineActivityBinding>() {

    /**
     * Id of the payment record from the link response; it stays empty until that arrives, and
     * checking does nothing while it is empty.
     */
    private var logId = ""
    /**
     * Read once from the intent, then shown in the header, sent to the server and passed on to the
     * success page.
     */
    private val money by lazy { intent.getStringExtra("money") ?: "" }

    /**
     * Subclasses override this to reuse the page under another title.
     */
    protected open val pageTitle = "在线充值"

    override fun getViewBinding(): PayOnlineActivityBinding {
        return PayOnlineActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding.rlHead.tvTitle.text = pageTitle
        binding.tvMoney.text = "￥$money"
        binding.btnCheck.setOnClickListener { checkPayLogStatus() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initVariables() {
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load http and https pages itself.
                if (url.startsWith("http")) return false
                // 微信、支付宝等支付协议交给系统打开
                try {
                    // If no app handles the scheme, startActivity throws and the toast is shown;
                    // returning true keeps the WebView from loading the link.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    CommonUtils.toast("未安装支付应用")
                }
                return true
            }
        }
    }

    override fun fetchData() {
        getPayUrl()
    }

    private fun getPayUrl() {
        // Optional extras are added only when present, so a plain top-up sends only money.
        val builder = OkHttpUtils.get().url(UrlConstants.GET_APP_PAY_URL).tag(this).addParams("money", money)
        intent.getStringExtra("case_id")?.let { builder.addParams("case_id", it) }
        intent.getStringExtra("package_id")?.let { builder.addParams("package_id", it) }
        builder.build().execute(object : JSONCallBack() {
            override fun onBefore(request: Request, id: Int) {
                super.onBefore(request, id)
                showProgressDialog()
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                dismissProgressDialog()
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                CommonUtils.toast("网络异常")
                // Without a link the page has nothing to show, so both a network error and a
                // server error close it.
                finish()
            }

            override fun onResponse(response: JSONObject?, id: Int) {
                // Any code other than 200, or no parsed body, shows the server's message when
                // there is one.
                if (response == null || response.getIntValue("code") != 200) {
                    CommonUtils.toast(response?.getString("message") ?: "网络异常")
                    finish()
                    return
                }
                val data = response.getJSONObject("data")
                logId = data.getString("log_id")
                binding.webView.loadUrl(data.getString("pay_url"))
            }
        })
    }

    private fun checkPayLogStatus() {
        if (logId.isEmpty()) return
        OkHttpUtils.get()
            .url(UrlConstants.CHECK_PAY_LOG_STATUS)
            .tag(this)
            .addParams("log_id", logId)
            .build()
            .execute(object : JSONCallBack() {
                override fun onError(call: Call, e: Exception, id: Int) {
                    CommonUtils.toast("网络异常")
                }

                override fun onResponse(response: JSONObject?, id: Int) {
                    if (response == null || response.getIntValue("code") != 200) {
                        CommonUtils.toast(response?.getString("message") ?: "网络异常")
                        return
                    }
                    // "-1" 未支付
                    if (response.getJSONObject("data").getString("status") == "-1") {
                        CommonUtils.toast("尚未支付，请完成支付")
                    } else {
                        // Any status other than "-1" counts as paid; the PAY request code lets
                        // onActivityResult recognise the return from the success page.
                        startActivityForResult(
                            Intent(this@ReservesPayOnlineActivity, PaySuccessActivity::class.java).putExtra("money", money),
                            PaySuccessActivity.PAY
                        )
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the success back so the page that opened this one can refresh, then closes.
        if (requestCode == PaySuccessActivity.PAY && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
