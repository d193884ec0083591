/*
 * Shows an agreement page in an embedded WebView, taking the HTML either from the launching intent
 * or from the API. initView configures the WebView, installs both client classes, sets the header
 * title from the "title" extra, and then picks a source. An "agreement" extra is wrapped in a
 * viewport and image-scaling head and loaded directly. Otherwise a request keyed by the "type" and
 * "id" extras is added to the activity's composite, and the progress dialog stays up until the
 * error callback delivers the body. For type "9", a centered h2 heading is cut out before
 * rendering.
 */
package com.evsatro.runfast.ui.agreement

import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.AgreementActivityBinding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AgreementActivity : BaseActivityNoP<AgreementActivityBinding>() {


    override fun getViewBinding(): AgreementActivityBinding {
        return AgreementActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding!!.webview.settings.apply {
            domStorageEnabled = true // 开启 DOM storage API 功能
            useWideViewPort = true // 将图片调整到适合webview的大小
            loadWithOverviewMode = true // 缩放至屏幕的大小
            setSupportZoom(true) // 支持缩放，默认为true
            builtInZoomControls = true // 设置内置的缩放控件
            displayZoomControls = false // 隐藏原生的缩放控件
            allowFileAccess = true // 设置可以访问文件
            allowContentAccess = true
            loadsImagesAutomatically = true // 支持自动加载图片
            blockNetworkImage = false
            blockNetworkLoads = false
            databaseEnabled = true // 启用数据库
            setGeolocationEnabled(true) // 启用地理定位
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false // 播放音频，多媒体需要用户手动？设置为false为可自动播放
            // Lets an HTTPS page pull in plain HTTP resources such as images.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            saveFormData = true
            // Setting null restores the WebView's default user agent string.
            userAgentString = null
            setNeedInitialFocus(true)
            // Bypasses the cache, so every load goes to the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportMultipleWindows(false)
        }
        binding!!.webview.webChromeClient = MyWebChromeClient()
        binding!!.webview.webViewClient = MyWebViewClient()
        with(binding!!.webview) {
            // type and id are read only by the network request below, and either may be null.
            val type = intent.getStringExtra("type")
            val id = intent.getStringExtra("id")
            binding?.rlHead?.tvTitle?.text = intent.getStringExtra("title")
            val agreement = intent.getStringExtra("agreement")
            // Inline HTML from the intent takes precedence, so no request is made and no progress
            // dialog is shown when it is present.
            if (agreement != null) {
                // The prepended head fixes the viewport to the device width with zooming off and
                // caps images at the page width, so wide pictures don't overflow.
                val htmlStr =
                    "<head>\n" +
                            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\">\n" +
                            "    <style>\n" +
                            "       img {\n" +
                            "              max-width: 100%;\n" +
                            "              height: auto;\n" +
                            "           }\n" +
                            "     </style>\n" +
                            "</head>" +
                            agreement
                // With a null base URL, relative links and images in the agreement resolve against
                // about:blank.
                binding!!.webview.loadDataWithBaseURL(
                    null,
                    htmlStr,
                    "text/html",
                    "utf-8",
                    null
                )
            } else {
                showProgressDialog()
                // Adding the subscription to composite ties it to the activity's disposable
                // container so it can be cleared along with the activity.
                composite.add(
                    RetrofitWrap.api.getOneAgreement(
                        type = type,
                        team_id = if (arrayListOf("1", "10").contains(type ?: "")) "" else GlobalVariables.merchant?.team?.team_id,
                        id = id
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : ApiSubscriber<String>() {
                            // Nothing is rendered here, so the page appears only through onFail.
                            override fun onSuccess(res: String) {
                            }

                            // The agreement page arrives through the error path as raw HTML
                            override fun onFail(error: NetErrorException) {
                                // The dialog is dismissed on every failure, but content is loaded
                                // only when the error carries a response body.
                                dismissProgressDialog()
                                error.response?.let {
                                    var content = it
                                    // Only type "9" pages get their heading removed.
                                    if ((type ?: "") == "9") {
                                        try {
                                            val headingStart = "<h2 class=\"center\">"
                                            val headingEnd = "</h2>"
                                            // The cut runs from the opening tag up to, but not
                                            // including, "</h2>". For "<h2
                                            // class=\"center\">Terms</h2><p>x</p>" the substring
                                            // is the opening tag plus "Terms", which leaves
                                            // "</h2><p>x</p>". If either marker is missing,
                                            // indexOf gives -1, substring throws, and the catch
                                            // leaves content unchanged.
                                            val substring =
                                                content.substring(
                                                    content.indexOf(headingStart),
                                                    content.indexOf(headingEnd)
                                                )
                                            // replace removes every occurrence of that exact text,
                                            // not just the first one.
                                            content = content.replace(substring, "")
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    // Same head as the inline case, with extra leading whitespace
                                    // that the renderer ignores.
                                    val htmlStr = "\n" +
                                            "                                        <head>\n" +
                                            "                                            <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\">\n" +
                                            "                                            <style>\n" +
                                            "                                                img {\n" +
                                            "                                                    max-width: 100%;\n" +
                                            "                                                    height: auto;\n" +
                                            "                                                }\n" +
                                            "                                            </style>\n" +
                                            "                                        </head>\n" +
                                            "                                    " + content
                                    binding!!.webview.loadDataWithBaseURL(
                                        null,
                                        htmlStr,
                                        "text/html",
                                        "utf-8",
                                        null
                                    )
                                }
                            }
                        })
                )
            }
        }

    }

    /**
     * Adds no behavior of its own, so alerts fall through to WebChromeClient's default handling.
     */
    class MyWebChromeClient : WebChromeClient() {
        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            return super.onJsAlert(view, url, message, result)
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        // 当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载，如果应用程序接管，
        // 则返回true,不接管则返回false
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Every navigation, including link taps, is loaded inside this same WebView instead of
            // being handed to another app.
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }
    }

    /**
     * All intent reading and loading happens in initView, and this hook and fetchData do nothing.
     */
    override fun initVariables() {

    }

    override fun fetchData() {
    }

}
