/*
 * Runs the reset-password step that verifies the SMS code for the phone number passed in the "tel"
 * argument. On setup a 60-second countdown starts at once and blocks resending; when it ends,
 * tapping the resend text calls sendCode, which sends a new signed SMS request and restarts the
 * countdown on success. Typing the sixth character into the pin view calls checkCode, which
 * submits the code with findPwd, stores the returned token in GlobalVariables and invokes the
 * callback registered through next(). The countdown is cancelled when the view is destroyed.
 */
package com.evsatro.runfast.ui.login

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseFragmentNoP
import com.evsatro.runfast.databinding.ResetPasswordFragment2Binding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.utils.CountDownTimer
import com.evsatro.runfast.utils.md5
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import kotlin.math.ceil

class ResetPasswordFragment2 : BaseFragmentNoP<ResetPasswordFragment2Binding>() {

    /**
     * Set by next() and invoked with no arguments only after findPwd succeeds and the token has
     * been stored.
     */
    private var next: (() -> Unit)? = null

    private lateinit var tel: String

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ResetPasswordFragment2Binding =
        ResetPasswordFragment2Binding.inflate(inflater, container, false)

    override fun fetchData() {

    }

    override fun initVariables() {
        // The "tel" argument must be present, because a missing value makes the !! throw here.
        tel = arguments?.getString("tel")!!
        binding.tvTel.text = "验证码已发送至 $tel"
        countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Remaining time is rounded up, so 59400 ms shows 60s and 400 ms shows 1s; a tick
                // at exactly 0 ms is skipped, so the label never reads 0s.
                val seconds = ceil(millisUntilFinished / 1000f).toInt()
                if (seconds == 0) {
                    return
                }
                binding.tvSendCode.setTextColor(resources.getColor(R.color.grey_light_text))
                binding.tvSendCode.text = "重新获取 ${seconds}s"
                // The listener is replaced on every tick so the toast quotes the current remaining
                // seconds.
                binding.tvSendCode.setOnClickListener {
                    toast("还需${seconds}秒才能发送短信验证码")
                }
            }

            override fun onFinish() {
                binding.tvSendCode.setTextColor(resources.getColor(R.color.main))
                binding.tvSendCode.text = "重新获取"
                // A tap resends the code only after the countdown has ended.
                binding.tvSendCode.setOnClickListener {
                    sendCode()
                }
            }

        }.apply { start() }
        binding.pinView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Verification is sent automatically as soon as the pin view holds 6 characters,
                // and any other length sends nothing.
                if (s?.length == 6) {
                    checkCode()
                }
            }

        })
    }

    private fun sendCode() {
        val timestamp = "${System.currentTimeMillis() / 1000}"
        val once = UUID.randomUUID().toString()
        // Uses the same double-md5 signature scheme as ResetPasswordFragment1, built from the tel
        // argument, a fresh once and the current Unix seconds.
        val signature =
            "login_terminal=2&mess_type=2&once=$once&tel=${tel}&timestamp=$timestamp".md5()
                .md5()
        RetrofitWrap.api.sendResetPasswordMessage(
            tel,
            timestamp = timestamp,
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
                    // Restarting the countdown greys the resend text again and blocks another
                    // request for 60 seconds.
                    countDownTimer.start()
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }

                override fun onSuccess(res: JSONObject) {
                }
            })
            .apply { composite.add(this) }
    }

    private fun checkCode() {
        val code = binding.pinView.text.toString()
        // Sends tel together with the six characters just entered.
        RetrofitWrap.api.findPwd(tel, code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onNext(res: JSONObject) {
                    dismissProgressDialog()
                    // The returned token is stored globally before the callback runs.
                    GlobalVariables.token = res.getString("token")
                    next?.invoke()
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }

                override fun onSuccess(res: JSONObject) {
                }
            })
            .apply { composite.add(this) }
    }

    fun next(func: () -> Unit) {
        next = func
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean, invokeInResumeOrPause: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser, invokeInResumeOrPause)
        // Each time the fragment becomes visible, the pin view takes focus and the soft keyboard
        // is requested for it, so the code can be typed right away.
        if (isVisibleToUser) {
            binding.pinView.requestFocus()
            val imm: InputMethodManager =
                binding.pinView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.pinView, 0)
        }
    }

    companion object {
        fun newInstance(args: Bundle?) = ResetPasswordFragment2().apply { arguments = args }
    }

    /**
     * Assigned and started in initVariables; onDestroyView cancels it so no later tick touches the
     * binding after the view is gone.
     */
    private lateinit var countDownTimer: CountDownTimer
    override fun onDestroyView() {
        countDownTimer.cancel()
        super.onDestroyView()
    }
}
