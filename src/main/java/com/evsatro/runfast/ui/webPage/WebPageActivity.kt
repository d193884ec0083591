/*
 * Hosts a WebView that loads the URL from the intent's "url" extra and copies each finished page's
 * title into the header. The three overrides are hooks of BaseActivityNoP. initVariables
 * configures the WebView and registers the GetContent launcher that answers the page's file
 * inputs. Requests for file inputs are bridged through a stored ValueCallback that holds one
 * pending request at a time. Non-http links are handed to other apps by intent, and onDestroy
 * clears history, cookies and web storage before destroying the view.
 */
package com.evsatro.runfast.ui.webPage

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.WebPageActivityBinding

class WebPageActivity : BaseActivityNoP<WebPageActivityBinding>() {


    override fun getViewBinding(): WebPageActivityBinding {
       return WebPageActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding.rlHead.btnBack.setOnClickListener {
            finish()
        }

    }

    /**
     * This is launched from onShowFileChooser, so reading it before initVariables assigns it
     * throws, because it is lateinit.
     */
    private lateinit var fileChooserLauncher: ActivityResultLauncher<String>
    /**
     * This holds the page's pending callback between the chooser request and the picker result. It
     * is nulled after each answer so that a callback is answered only once.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null
    override fun initVariables() {
        initWebView()


        //选择文件
        fileChooserLauncher =
            registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                val results: Array<Uri>? = if (uri == null) null else arrayOf(uri)
                // A cancelled pick yields a null uri, which is answered with an empty array rather
                // than null.
                mUploadCallbackAboveL?.onReceiveValue(results ?: arrayOf())
                mUploadCallbackAboveL = null
            }

    }

    override fun fetchData() {
        // If the extra is missing, toString turns the null into the text "null", and that text is
        // what gets loaded.
        binding.webView.loadUrl(intent.getStringExtra("url").toString())
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val settings: WebSettings = binding.webView.settings
        settings.loadWithOverviewMode = true
        // 支持js
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // The app-private "database" directory path is given to WebView as the geolocation
        // database location.
        val dir: String = getDir("database", Context.MODE_PRIVATE).getPath()
        settings.setGeolocationDatabasePath(dir)
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        // 支持手势缩放
        settings.setSupportZoom(true)
        //保存表单数据
        settings.saveFormData = true
        //缩放操作
        settings.builtInZoomControls = true
        // 不显示缩放控件
        settings.displayZoomControls = false
        settings.setSupportZoom(true)
        settings.defaultTextEncodingName = "UTF-8"
        // LOAD_NO_CACHE sends every load to the network instead of using the HTTP cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        binding.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        binding.webView.setVerticalScrollBarEnabled(false)
        binding.webView.setVerticalFadingEdgeEnabled(true)
        binding.webView.setHorizontalScrollBarEnabled(false)
        binding.webView.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // The callback is kept until the picker result arrives. Returning true tells the
                // WebView this activity will answer it; without a picker it is dropped and false
                // leaves the answer to the WebView.
                mUploadCallbackAboveL = filePathCallback
                try {
                    fileChooserLauncher.launch("*/*")
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    Toast.makeText(
                        this@WebPageActivity, "无法打开文件选择器",
                        Toast.LENGTH_SHORT
                    ).show()
                    mUploadCallbackAboveL = null
                    return false
                }
                return true
            }

        })
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)


                // Falls back to the fixed app title when the page reports no title.
                binding.rlHead.tvTitle.text = view?.title ?: "飞鸟同城"
                if (url != null) {
                    // Once a page whose URL begins with this fixed host prefix finishes loading,
                    // over either http or https, the activity closes.
                    if(url.startsWith("https://agg-host.example")||url.startsWith("http://agg-host.example")){
                        finish()
                    }
                }

            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                // Both http and https pass this check and stay in the WebView. Other schemes, such
                // as "tel:" or an app scheme, are opened with ACTION_VIEW. If starting that intent
                // throws, default WebView handling takes over.
                if (url.startsWith("http")) {
                    return super.shouldOverrideUrlLoading(view, url)
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        this@WebPageActivity.startActivity(intent)
                        return true
                    } catch (ignored: Exception) {
                        return super.shouldOverrideUrlLoading(view, url)
                    }
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Every SSL error cancels the load, so a page with a certificate error is never
                // displayed.
                handler?.cancel()
            }
        }

    }

    override fun onDestroy() {
        binding.webView.clearHistory()
        // A CookieSyncManager instance is created before the cookie call. removeAllCookies with a
        // null callback does not wait for the result.
        CookieSyncManager.createInstance(this)
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        // Child views are removed and the WebView destroyed before super.onDestroy, after history,
        // cookies and storage are cleared.
        binding.webView.removeAllViews()
        binding.webView.destroy()
        super.onDestroy()
    }


}
