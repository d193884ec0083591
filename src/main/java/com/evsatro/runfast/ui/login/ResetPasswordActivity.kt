/*
 * Runs the three-step password reset in one container, showing each step by replacing the fragment
 * in fl_content. Each step's next callback is set before it is shown and shows the following step,
 * so step 1 hands the login phone to step 2 as the "tel" argument.
 */
package com.evsatro.runfast.ui.login

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.ResetPasswordActivityBinding

/**
 * 找回密码：第一步手机号(与登录账号)发验证码 -> 第二步校验验证码 -> 第三步设置新密码，完成后回到登录页
 */
class ResetPasswordActivity : BaseActivityNoP<ResetPasswordActivityBinding>() {

    override fun getViewBinding(): ResetPasswordActivityBinding = ResetPasswordActivityBinding.inflate(layoutInflater)

    override fun initView() {
        binding.rlHead.tvTitle.text = "找回密码"
    }

    override fun initVariables() {}

    override fun fetchData() {
        show(ResetPasswordFragment1.newInstance(null).apply {
            next { loginTel ->
                show(ResetPasswordFragment2.newInstance(Bundle().apply { putString("tel", loginTel) }).apply {
                    next { show(ResetPasswordFragment3()) }
                })
            }
        })
    }

    private fun show(fragment: Fragment) {
        // Replace without a back stack keeps only the current step in the container, so back
        // leaves the activity.
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commitAllowingStateLoss()
    }
}
