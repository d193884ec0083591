/*
 * Last reset step: checks that the new password is non-empty and matches its confirmation, then
 * sends it with modifyPassword on an IO thread and handles the result on the main thread. A
 * progress dialog covers the request. On success the global token is cleared and the host activity
 * is finished, which ends the whole flow.
 */
package com.evsatro.runfast.ui.login

import android.view.LayoutInflater
import android.view.ViewGroup
import com.evsatro.runfast.base.BaseFragmentNoP
import com.evsatro.runfast.databinding.ResetPasswordFragment3Binding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 找回密码第三步：用第二步 findPwd 留下的 token 设置新密码，成功后清掉该 token 回到登录页
 */
class ResetPasswordFragment3 : BaseFragmentNoP<ResetPasswordFragment3Binding>() {

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ResetPasswordFragment3Binding =
        ResetPasswordFragment3Binding.inflate(inflater, container, false)

    override fun initVariables() {
        binding.btnConfirm.setOnClickListener { modifyPassword() }
    }

    override fun fetchData() {}

    private fun modifyPassword() {
        val password = binding.etPassword.text.toString()
        // Checks run in order, so an empty password is reported before a mismatch; either one only
        // shows a toast and sends nothing.
        when {
            password.isEmpty() -> toast("请输入新密码")
            password != binding.etPasswordAgain.text.toString() -> toast("两次输入的密码不一致")
            else -> RetrofitWrap.api.modifyPassword(password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ApiSubscriber<Any>() {
                    override fun onStart() {
                        super.onStart()
                        showProgressDialog()
                    }

                    override fun onFinish() {
                        super.onFinish()
                        dismissProgressDialog()
                    }

                    override fun onSuccess(res: Any) {
                        GlobalVariables.token = ""
                        toast("密码修改成功，请重新登录")
                        // Finishing the activity rather than popping the fragment closes all three
                        // steps at once.
                        requireActivity().finish()
                    }
                }).apply { composite.add(this) }
        }
    }
}
