/*
 * Runs the first reset-password step, where the user enters a phone number and, when the login
 * name row is shown, a login name, which can also be picked from a MultiTeamDialog given the phone
 * number. Pressing next first checks the number with checkMerchant. Only if that check succeeds is
 * a signed reset SMS requested, and once that request succeeds the account string goes to the
 * callback registered through next(). A failed check hides and clears the login name row.
 */
package com.evsatro.runfast.ui.login

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.base.BaseFragmentNoP
import com.evsatro.runfast.databinding.ResetPasswordFragment1Binding
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.ui.dialog.MultiTeamDialog
import com.evsatro.runfast.utils.md5
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.UUID

class ResetPasswordFragment1 : BaseFragmentNoP<ResetPasswordFragment1Binding>() {
    /**
     * Set by next() and invoked only after the SMS request succeeds; when nothing is registered
     * the flow stops after the toast.
     */
    private var next: ((String) -> Unit)? = null
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ResetPasswordFragment1Binding =
        ResetPasswordFragment1Binding.inflate(inflater, container, false)

    override fun fetchData() {}

    override fun initVariables() {
        binding.btnFindLoginName.setOnClickListener {
            MultiTeamDialog.newInstance(
                Bundle().apply {
                    putString("tel", binding.etTel.text.toString())
                }
            ).apply {
                // The chosen team becomes the login name text, which fires that field's watcher
                // and so re-evaluates the button.
                selectTeam { team ->
                    this@ResetPasswordFragment1.binding.etLoginName.setText(team)
                }
            }.show(childFragmentManager, null)
        }
        binding.btnNext.setOnClickListener {
            sendMessage()
        }
        // Each edit of either field re-runs checkButtonState, so the button tracks the current
        // input.
        binding.etTel.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                checkButtonState()
            }
        })
        binding.etLoginName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                checkButtonState()
            }
        })
    }

    private fun checkButtonState() {
        // Example: tel "123" with the login name row hidden enables the button; with the row
        // visible it stays disabled until a login name is typed too.
        var enable = !TextUtils.isEmpty(binding.etTel.text)
        if (binding.rlLoginName.isVisible) {
            enable = enable && !TextUtils.isEmpty(binding.etLoginName.text)
        }
        binding.btnNext.isEnabled = enable
    }


    private fun loginLoginNameState(show: Boolean) {
        // Visibility is changed before the text is cleared, so the watcher fired by setText
        // already sees the new visibility when it recomputes the button.
        binding.rlLoginName.isVisible = show
        binding.etLoginName.setText("")
    }

    private fun sendMessage() {
        // The checkMerchant result itself is ignored; it only gates the flow, and the SMS request
        // is made from its onNext.
        RetrofitWrap.api.checkMerchant(binding.etTel.text.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<Any>() {
                override fun onSuccess(res: Any) {

                }

                override fun onNext(res: Any) {
                    // Without a login name the phone number alone is used, otherwise "tel@loginName"
                    val loginTel = if (binding.etLoginName.text.toString().isEmpty()) {
                        binding.etTel.text.toString()
                    } else {
                        // For example, tel "123" and login name "abc" give "123@abc".
                        binding.etTel.text.toString() + "@" + binding.etLoginName.text
                    }

                    // Unix time in whole seconds as text, e.g. 1234567 ms becomes "1234".
                    val timestamp = "${System.currentTimeMillis() / 1000}"
                    val once = UUID.randomUUID().toString()
                    // The signed string lists its keys in alphabetical order with the same once,
                    // tel and timestamp values that are sent, and is hashed with md5 twice.
                    val signature =
                        "login_terminal=2&mess_type=2&once=$once&tel=$loginTel&timestamp=$timestamp".md5().md5()
                    RetrofitWrap.api.sendResetPasswordMessage(
                        loginTel, timestamp = timestamp,
                        once = once,
                        signature = signature
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : ApiSubscriber<JSONObject>() {

                            override fun onStart() {
                                super.onStart()
                                showProgressDialog()
                            }

                            override fun onNext(res: JSONObject) {
                                dismissProgressDialog()
                                toast("短信验证码已下发到您的手机，请注意查收")
                                // The callback receives loginTel, including any "@loginName" part.
                                next?.invoke(loginTel)
                            }

                            override fun onFinish() {
                                super.onFinish()
                                dismissProgressDialog()
                            }

                            override fun onSuccess(res: JSONObject) {
                            }
                        }).apply { composite.add(this) }
                }

                override fun onFail(error: NetErrorException) {
                    super.onFail(error)
                    // A failed merchant check hides the login name row and empties it, so later
                    // button checks look at the phone number only.
                    loginLoginNameState(false)
                }
            }).apply { composite.add(this) }
    }

    fun next(func: (String) -> Unit) {
        next = func
    }

    companion object {
        fun newInstance(args: Bundle?) = ResetPasswordFragment1().apply { arguments = args }
    }
}
