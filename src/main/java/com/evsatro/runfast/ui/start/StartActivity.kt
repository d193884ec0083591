/*
 * Decides the first screen after launch. Until the agreement flag is stored, it fetches the
 * agreement texts, shows the consent dialog and records consent. Once the flag is set, or right
 * after consent, next sends the user to MainActivity or LoginActivity and closes this page.
 */
package com.evsatro.runfast.ui.start

import android.content.Intent
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.StartActivityBinding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.global.SPConst
import com.evsatro.runfast.model.Agreement
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.ui.login.LoginActivity
import com.evsatro.runfast.ui.main.MainActivity
import com.evsatro.runfast.utils.DialogUtils
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call

/**
 * 启动页：首次启动先取协议并征得同意（写入 show_agreement），再按已存的登录进入主页或登录页
 */
class StartActivity : BaseActivityNoP<StartActivityBinding>() {

    override fun getViewBinding(): StartActivityBinding = StartActivityBinding.inflate(layoutInflater)

    override fun initView() {
        // An OEM value of "0" shows the bundled logo drawable; any other value shows the launcher
        // icon.
        binding.ivLogo.setImageResource(if (GlobalVariables.OEM == "0") R.drawable.login_logo else R.mipmap.ic_launcher)
    }

    override fun initVariables() {}

    override fun fetchData() {
        // Once consent has been stored, every later launch skips both the network request and the
        // dialog.
        if (SharedPreferenceUtil.getBoolean(SPConst.SHOW_AGREEMENT, false)) {
            next()
            return
        }
        // 与登录页相同的协议请求；取不到时仍用固定的《用户协议》《隐私政策》征求同意
        OkHttpUtils.get()
            .url(UrlConstants.GET_AGREEMENTS)
            .params(mapOf("type" to "2", "is_content" to "1", "is_origin" to "1", "is_login" to "1"))
            .tag(StartActivity::class.java)
            .build().execute(object : JSONCallBack() {
                override fun onError(call: Call, e: Exception, id: Int) {
                    showAgreement(emptyList())
                }

                override fun onResponse(response: JSONObject, id: Int) {
                    val data = response.getString("data")
                    // The raw data string is cached under "agreements" before it is parsed.
                    SharedPreferenceUtil.putString("agreements", data)
                    showAgreement(JSON.parseArray(data, Agreement::class.java) ?: emptyList())
                }
            })
    }

    private fun showAgreement(agreements: List<Agreement>) {
        // The lambda runs only on consent, and the flag is written before next, so later launches
        // skip this flow.
        DialogUtils.showAgreement(agreements, this) {
            SharedPreferenceUtil.putBoolean(SPConst.SHOW_AGREEMENT, true)
            next()
        }
    }

    private fun next() {
        // 多团队登录(208)与找回密码第二步也会留下 token，token 与商户信息都在才算已登录
        val loggedIn = GlobalVariables.token.isNotEmpty() && GlobalVariables.merchant != null
        startActivity(Intent(this, if (loggedIn) MainActivity::class.java else LoginActivity::class.java))
        // finish removes the start page from the back stack, so Back on the next page does not
        // return here.
        finish()
    }
}
