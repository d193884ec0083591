/*
 * Drives a login screen where a merchant signs in with a phone number and either a password or an
 * SMS code, plus an image captcha once the server asks for one. The loginType flag decides which
 * input rows setLoginType shows, which fields checkButtonState requires, and whether a login tap
 * calls loginPassword or telLogin. Network calls run on the io scheduler, deliver on the main
 * thread and are added to composite. Agreement text and rule ids load in fetchData and re-render
 * parts of the screen when they arrive. A successful login stores the token and merchant in
 * GlobalVariables, starts MainActivity and finishes this screen, while error 208 opens
 * ChooseTeamActivity instead.
 */
package com.evsatro.runfast.ui.login

import android.content.Intent
import android.text.Editable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.LoginActivityBinding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.global.SPConst
import com.evsatro.runfast.image.Base64BitmapUtil
import com.evsatro.runfast.model.Agreement
import com.evsatro.runfast.model.AppRuleIds
import com.evsatro.runfast.model.LoginBean
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.evsatro.runfast.storage.SharedPreferenceUtil
import com.evsatro.runfast.ui.agreement.AgreementActivity
import com.evsatro.runfast.ui.chooseTeam.ChooseTeamActivity
import com.evsatro.runfast.ui.main.MainActivity
import com.evsatro.runfast.ui.start.StartActivity
import com.evsatro.runfast.utils.CountDownTimer
import com.evsatro.runfast.utils.DialogUtils
import com.evsatro.runfast.utils.colorResources
import com.evsatro.runfast.utils.md5
import com.zhy.http.okhttp.OkHttpUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import kotlin.math.ceil
import okhttp3.Call

/**
 * Implements View.OnClickListener so that the single onClick at the end handles every tap
 * registered in initView, switching on the view id.
 */
class LoginActivity : BaseActivityNoP<LoginActivityBinding>(), View.OnClickListener {
    //登录方式，0密码登录，1手机验证码登录
    private var loginType = 0
    //持有协议列表
    private val agreements: MutableList<Agreement> = ArrayList()
    //是否勾选同意协议
    private var selectedAgreement = false
    /**
     * Declared lateinit and assigned in initVariables; a successful sendCode and onDestroy both
     * read it, so initVariables must have run first or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var countDownTimer: CountDownTimer
    //验证码vid
    private var vid = ""
    //获取到的规则权限
    private var ruleIds: List<String> = emptyList()

    /**
     * Inflates the generated binding for the login layout; all code below reaches its views
     * through binding.
     */
    override fun getViewBinding(): LoginActivityBinding {
        return LoginActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        // Sets white status and navigation bars with dark icons, and fitsSystemWindows keeps the
        // content out from under the bars.
        ImmersionBar.with(this)
            .statusBarDarkFont(true) //状态栏字体是深色
            .statusBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .navigationBarColor(R.color.white)
            .fitsSystemWindows(true)
            .init()
        // OEM "0" shows the login_logo drawable and any other value shows the launcher icon; the
        // same "0" check also gates the register controls and the team lookup below.
        if (GlobalVariables.OEM == "0"){
            binding.ivLogo.setImageResource(R.drawable.login_logo)
        }else{
            binding.ivLogo.setImageResource(R.mipmap.ic_launcher)
        }
        // All these taps go to onClick, though the countdown later replaces tvSendCode's listener
        // with its own lambdas.
        binding.llPwdLogin.setOnClickListener(this)
        binding.llCodeLogin.setOnClickListener(this)
        binding.tvSendCode.setOnClickListener(this)
        binding.ivVerifyImage.setOnClickListener(this)
        binding.btnLogin.setOnClickListener(this)
        binding.btnResetPassword.setOnClickListener(this)
        binding.llAgreement.setOnClickListener(this)
        binding.btnRegister.setOnClickListener(this)
        // All four text watchers re-run checkButtonState after each edit, so the login button's
        // enabled state follows the current tel, password, SMS code and image code.
        binding.etTel.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                checkButtonState()
            }
        })
        binding.etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                checkButtonState()
            }
        })
        binding.etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                checkButtonState()
            }
        })
        binding.etImageCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                checkButtonState()
            }
        })
        // In SMS mode, leaving the phone field asks the server whether this number needs a team
        // account field; password mode skips the lookup.
        binding.etTel.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && loginType == 1) {
                checkMerchantTeam()
            }
        }
    }

    override fun initVariables() {
        // Built with 60000 and 1000 and started only from sendCode's success path; while it runs,
        // tvSendCode is greyed and a tap shows a wait message instead of sending.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds the remaining time up to whole seconds, e.g. 59400 ms gives ceil(59.4) =
                // 60 and 1500 ms gives 2, so the label never shows 0s while time remains.
                val value = ceil((millisUntilFinished.toFloat() / 1000).toDouble()).toInt()
                // A value of 0 only comes when no time is left, and the label is then left for
                // onFinish to reset.
                if (value == 0){
                    return
                }
                binding.tvSendCode.setTextColor(resources.getColor(R.color.grey_light_text))
                binding.tvSendCode.text = "重新获取 ${value}s"
                // Because the listener is replaced on every tick, a tap during the countdown only
                // reports the remaining seconds and never calls sendCode.
                binding.tvSendCode.setOnClickListener {
                    toast("还需${value}秒才能发送短信验证码")
                }
            }

            // Restores the main colour and a retry label, and binds the tap straight to sendCode
            // so a new code can be requested.
            override fun onFinish() {
                binding.tvSendCode.setTextColor(resources.getColor(R.color.main))
                binding.tvSendCode.text = "重新获取"
                binding.tvSendCode.setOnClickListener{
                    sendCode()
                }
            }
        }
    }

    override fun fetchData() {
        // Runs before the rule ids arrive, so ruleIds is still empty: the register button stays
        // hidden and the register tip shows only when OEM is "0".
        setLoginType()
        // Asynchronous; its response later shows the agreement dialog and re-renders the agreement
        // line with the server list.
        getAgreements()
        // The field list is empty at this point, so this first render shows only the two fixed
        // links until getAgreements replaces it.
        parseAgreements(agreements)
        // When the rules arrive, setLoginType runs again, which also clears the password or SMS
        // code field of the current mode.
        getAppRuleIds()
    }

    /**
     * 获取协议信息
     */
    private fun getAgreements(showLoading: Boolean = false) {
        // Query parameters for the agreements request, all sent as fixed strings.
        val params: MutableMap<String, String> = HashMap()
        params["type"] = "2"
        params["is_content"] = "1"
        params["is_origin"] = "1"
        params["is_login"] = "1"
        OkHttpUtils.get()
                .url(UrlConstants.GET_AGREEMENTS)
                .params(params)
                .tag(StartActivity::class.java)
                .build().execute(object : JSONCallBack() {
                    // Failures are ignored, so the screen keeps the default line with only the two
                    // fixed links.
                    override fun onError(call: Call, e: Exception, id: Int) {

                    }

                    override fun onResponse(response: JSONObject, id: Int) {
                        try {
                            // Caches the raw data string under the key "agreements" before
                            // parsing, so a later parse failure still leaves the cache written and
                            // is only printed.
                            SharedPreferenceUtil.putString("agreements", response.getString("data"))
                            val list = JSON.parseArray(response.getString("data"), Agreement::class.java)
                            // The dialog is shown before the agreement line is re-rendered; an
                            // exception in either step is caught below and only printed.
                            showAgreementDialog(list)
                            parseAgreements(list)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
    }

    private fun showAgreementDialog(agreements: MutableList<Agreement>) {
        // The dialog appears only while the SHOW_AGREEMENT preference is false or absent; this
        // method never writes that flag.
        if (!SharedPreferenceUtil.getBoolean(SPConst.SHOW_AGREEMENT, false)) {
            DialogUtils.showAgreement(agreements, this)
        }
    }

    /**
     * 设置登录方式
     */
    private fun setLoginType() {
        // Mode 0 is password login: it highlights the password tab, shows and clears the password
        // row and enables reset password. Mode 1 highlights the SMS tab and shows and clears the
        // code row instead.
        if (loginType == 0) {
            binding.tvPwdLogin.setTextColor(resources.getColor(R.color.main))
            binding.tvPwdLogin.paint.isFakeBoldText = true
            binding.viewPwdLogin.visibility = View.VISIBLE
            binding.etPasswordLayout.visibility = View.VISIBLE
            binding.etPassword.setText("")
            binding.tvCodeLogin.setTextColor(resources.getColor(R.color.grey_light_text))
            binding.tvCodeLogin.paint.isFakeBoldText = false
            binding.viewCodeLogin.visibility = View.INVISIBLE
            binding.rlCode.visibility = View.GONE
            binding.btnResetPassword.isEnabled = true
            binding.btnResetPassword.visibility = View.VISIBLE
            // The register button is visible only in password mode, and only when OEM is not "0"
            // and the server granted the merchant_register rule.
            binding.btnRegister.visibility =
                if (GlobalVariables.OEM == "0" || !ruleIds.contains("merchant_register"))
                    View.GONE else View.VISIBLE
            binding.tvRegisterTip.visibility = View.GONE
        } else {
            binding.tvPwdLogin.setTextColor(resources.getColor(R.color.grey_light_text))
            binding.tvPwdLogin.paint.isFakeBoldText = false
            binding.viewPwdLogin.visibility = View.INVISIBLE
            binding.etPasswordLayout.visibility = View.GONE
            binding.tvCodeLogin.setTextColor(resources.getColor(R.color.main))
            binding.tvCodeLogin.paint.isFakeBoldText = true
            binding.viewCodeLogin.visibility = View.VISIBLE
            binding.rlCode.visibility = View.VISIBLE
            binding.etCode.setText("")
            binding.btnResetPassword.visibility = View.INVISIBLE
            binding.btnResetPassword.isEnabled = false
            // In SMS mode the register tip shows when OEM is "0" or the merchant_register rule is
            // present, a different condition from the button above.
            binding.tvRegisterTip.visibility =
                    if (GlobalVariables.OEM == "0" || ruleIds.contains("merchant_register"))
                        View.VISIBLE else View.GONE
            binding.btnRegister.visibility = View.GONE
        }
        // Every mode switch drops the captcha: the vid is cleared, the image blanked and its row
        // hidden. The next login then carries an empty vid until the server demands a captcha
        // again.
        vid = ""
        binding.ivVerifyImage.setImageResource(R.drawable.transparent)
        binding.rlImageCode.visibility = View.GONE
        checkButtonState()
    }

    /**
     * 判断是否可以登录
     */
    private fun checkButtonState() {
        // Example: in password mode with tel and password filled, a visible image row with an
        // empty field makes canLogin false. Hiding that row, as setLoginType does, makes the image
        // code optional again.
        var canLogin = !TextUtils.isEmpty(binding.etTel.text)
        if (loginType == 0) {
            canLogin = canLogin && !TextUtils.isEmpty(binding.etPassword.text)
        } else {
            canLogin = canLogin && !TextUtils.isEmpty(binding.etCode.text)
        }
        // The image code counts only while its row is visible, which happens after error 207 in
        // either login method.
        if (binding.rlImageCode.visibility == View.VISIBLE) {
            canLogin = canLogin && !TextUtils.isEmpty(binding.etImageCode.text)
        }
        binding.btnLogin.isEnabled = canLogin
    }

    /**
     * 获取系统规则权限
     */
    private fun getAppRuleIds() {
        // Fetches the rule ids granted by the server; ruleIds drives the register button and tip
        // in setLoginType.
        val disposable = RetrofitWrap.getApi()
                .getAppRuleIds()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ApiSubscriber<JSONObject>() {
                    override fun onNext(res: JSONObject) {
                        // Converts the fastjson object to text and reads it with Gson into
                        // AppRuleIds, taking its ruleId list.
                        val appRuleIds = Gson().fromJson(res.toString(), AppRuleIds::class.java)
                        ruleIds = appRuleIds.ruleId
                        // Re-applies the current mode so register visibility reflects the new
                        // rules; this also clears the password or code field.
                        setLoginType()
                    }

                    override fun onSuccess(res: JSONObject) {}
                })
        composite.add(disposable)
    }

    /**
     * 发送登录验证码
     */
    private fun sendCode() {
        // An empty phone field stops here with a prompt; no request is made and the countdown does
        // not start.
        if (TextUtils.isEmpty(binding.etTel.text.toString())){
            toast("请填写手机号")
            return
        }
        val tel = binding.etTel.text.toString()
        // Signing inputs are a Unix timestamp in seconds and a fresh random UUID as the once
        // value, so the signed text differs on each request.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val once = UUID.randomUUID().toString()
        // The keys appear in alphabetical order in a query-style string with fixed values for
        // login_terminal and mess_type; this exact text is what gets hashed.
        val defaultMess = "login_terminal=2&mess_type=6&once=$once&tel=$tel&timestamp=$timestamp"
        // The signature is the MD5 of the MD5 of that string; tel, timestamp and once are also
        // sent as separate parameters next to sign.
        val sign = md5(md5(defaultMess))
        val disposable = RetrofitWrap.getApi().sendLoginMessage(tel,
                timestamp = timestamp, once = once, sign = sign)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ApiSubscriber<JSONObject>() {
                    // The progress dialog opens as the request starts and closes in onFinish;
                    // onNext also dismisses it on the success path.
                    override fun onStart() {
                        super.onStart()
                        showProgressDialog()
                    }

                    override fun onFinish() {
                        super.onFinish()
                        dismissProgressDialog()
                    }

                    override fun onNext(res: JSONObject) {
                        dismissProgressDialog()
                        toast("短信验证码已下发到您的手机，请注意查收")
                        // The countdown starts only after the server accepts the request, so a
                        // failed send leaves the send control usable.
                        countDownTimer.start()
                    }

                    override fun onSuccess(res: JSONObject) {}
                })
        composite.add(disposable)
    }

    /**
     * 获取商户的团队信息
     */
    private fun checkMerchantTeam(){
        // The team lookup runs only for OEM "0"; other values return without touching the team
        // field.
        if (!TextUtils.equals(GlobalVariables.OEM, "0")){
            return
        }
        // Queries the number currently typed, even when it is empty.
        val disposable = RetrofitWrap.getApi().checkMultiTeam(binding.etTel.text.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONArray>(){
                // An empty array shows the team phone field and any entries hide it; onSuccess and
                // onNext apply the same rule.
                override fun onSuccess(res: JSONArray) {
                    teamTelState(res.size == 0)
                }

                override fun onNext(res: JSONArray) {
                    teamTelState(res.size == 0)
                }

                // On failure the team field is hidden and cleared.
                override fun onFail(error: NetErrorException) {
                    teamTelState(false)
                }
            })
        composite.add(disposable)
    }

    /**
     * 控制团队登录账号输入框的显隐
     */
    private fun teamTelState(show: Boolean){
        binding.rlTeamTel.visibility = if(show) View.VISIBLE else View.GONE
        // Clearing on every call means a hidden row never leaves a stale team number for telLogin
        // to send.
        binding.etTeamTel.setText("")
    }

    /**
     * 密码登录
     */
    private fun loginPassword() {
        // A LinkedHashMap keeps the parameters in insertion order.
        val params: LinkedHashMap<String, String> = linkedMapOf()
        params["login_type"] = "1"
        params["tel"] = binding.etTel.text.toString()
        params["password"] = binding.etPassword.text.toString()
        // The image code and vid are sent on every attempt; both stay empty until a captcha has
        // been loaded and filled in.
        params["image_code"] = binding.etImageCode.text.toString()
        params["vid"] = vid
        params["login_lock"] = "1"
        val disposable = RetrofitWrap.getApi()
            .newLogin(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<LoginBean>() {
                // Hides the keyboard and opens the progress dialog before the request goes out;
                // onFinish closes the dialog.
                override fun onStart() {
                    super.onStart()
                    hideSoftInput()
                    showProgressDialog()
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }

                // onNext and onSuccess both store the token and merchant globally, open
                // MainActivity with from_login set and finish this screen, so success is handled
                // whichever of the two ApiSubscriber invokes.
                override fun onNext(res: LoginBean) {
                    GlobalVariables.token = res.token
                    GlobalVariables.merchant = res.merchant
                    startActivity(
                            Intent(this@LoginActivity, MainActivity::class.java)
                                    .putExtra("from_login", true))
                    toast("登录成功")
                    finish()
                }

                override fun onSuccess(res: LoginBean) {
                    GlobalVariables.token = res.token
                    GlobalVariables.merchant = res.merchant
                    startActivity(
                            Intent(this@LoginActivity, MainActivity::class.java)
                                    .putExtra("from_login", true))
                    toast("登录成功")
                    finish()
                }

                override fun onFail(error: NetErrorException) {
                    // For error 208, the token is read from data.token in the raw error body,
                    // falling back to "" when it is missing or cannot be parsed.
                    // ChooseTeamActivity then opens with the phone number and login type "1", and
                    // this screen is not finished.
                    if (error.errorCode == 208) {
                        //多团队登录
                        try {
                            val jsonObject = JSON.parseObject(error.response)?.getJSONObject("data")
                            GlobalVariables.token = jsonObject?.getString("token") ?: ""
                        } catch (e: Exception) {
                        }
                        startActivity(Intent(this@LoginActivity, ChooseTeamActivity::class.java)
                                .putExtra("tel", binding.etTel.text.toString())
                                .putExtra("login_type", "1"))
                    } else {
                        // Other errors go to the base handling first; code 207 then reveals the
                        // image captcha row.
                        super.onFail(error)
                        if (error.errorCode == 207) {
                            binding.rlImageCode.visibility = View.VISIBLE
                        }
                        // Whenever the captcha row is showing, whether just revealed or left from
                        // an earlier failure, a fresh image is fetched, so each retry needs the
                        // new code.
                        if (binding.rlImageCode.visibility == View.VISIBLE) {
                            getImageVerify()
                        }
                    }
                }
            })
        composite.add(disposable)
    }

    /**
     * 手机验证码登录
     */
    private fun telLogin() {
        val params: LinkedHashMap<String, String> = linkedMapOf()
        // Login type "3" marks SMS-code login; the team number is empty unless checkMerchantTeam
        // showed that row and the user filled it.
        params["login_type"] = "3"
        params["tel"] = binding.etTel.text.toString()
        params["code"] = binding.etCode.text.toString()
        params["image_code"] = binding.etImageCode.text.toString()
        params["vid"] = vid
        params["team_tel"] = binding.etTeamTel.text.toString()
        val disposable = RetrofitWrap.getApi()
            .newLogin(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<LoginBean>() {
                override fun onStart() {
                    super.onStart()
                    hideSoftInput()
                    showProgressDialog()
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }

                override fun onNext(res: LoginBean) {
                    GlobalVariables.token = res.token
                    GlobalVariables.merchant = res.merchant
                    startActivity(
                            Intent(this@LoginActivity, MainActivity::class.java)
                                    .putExtra("from_login", true))
                    toast("登录成功")
                    finish()
                }

                // Unlike password login, this onSuccess does nothing, so only onNext completes the
                // SMS login.
                override fun onSuccess(res: LoginBean) {}

                override fun onFail(error: NetErrorException) {
                    // Follows the same team-selection path as password login, except
                    // ChooseTeamActivity receives login type "3".
                    if (error.errorCode == 208) {
                        //多团队登录
                        try {
                            val jsonObject = JSON.parseObject(error.response)?.getJSONObject("data")
                            GlobalVariables.token = jsonObject?.getString("token") ?: ""
                        } catch (e: Exception) {
                        }
                        startActivity(Intent(this@LoginActivity, ChooseTeamActivity::class.java)
                                .putExtra("tel", binding.etTel.text.toString())
                                .putExtra("login_type", "3"))
                    } else {
                        super.onFail(error)
                        if (error.errorCode == 207) {
                            binding.rlImageCode.visibility = View.VISIBLE
                        }
                        // As in loginPassword, error 207 reveals the captcha row, and a new image
                        // loads whenever the row is visible.
                        if (binding.rlImageCode.visibility == View.VISIBLE) {
                            getImageVerify()
                        }
                    }
                }
            })
        composite.add(disposable)
    }

    /**
     * 获取图片验证码
     */
    private fun getImageVerify() {
        // Loads a captcha; tapping the image also calls this to get a new one.
        val disposable = RetrofitWrap.getApi().getImageVerify()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ApiSubscriber<JSONObject>() {
                    override fun onSuccess(res: JSONObject) {}
                    override fun onNext(res: JSONObject) {
                        // The vid pairs this image with the next login request, which sends it as
                        // params["vid"].
                        vid = res.getString("vid")
                        // Drops the first 22 characters of the image string and decodes the rest
                        // as Base64 into a bitmap.
                        binding.ivVerifyImage.setImageBitmap(Base64BitmapUtil.base64ToBitmap(res.getString("image").substring(22)))
                        // Rechecks the button now that the captcha row is visible, so login stays
                        // disabled until the image code field has text.
                        checkButtonState()
                    }
                })
        composite.add(disposable)
    }


    /**
     * 解析协议
     * @param agreements
     */
    private fun parseAgreements(agreements: MutableList<Agreement>) {
        // The agreement row is shown for every list, including an empty one.
        binding.llAgreement.visibility = View.VISIBLE
        val title = getAgreementsTitle(agreements)
        // Type "5" marks extra agreements whose titles are appended after the two fixed links.
        val isSelf = agreements.any { it.agreement_type == "5" }
        val ss = SpannableString(title)
        val userCode = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = colorResources(R.color.main)
                ds.isUnderlineText = false
                ds.clearShadowLayer()
            }
            override fun onClick(widget: View) {
                startActivity(
                        Intent(this@LoginActivity, AgreementActivity::class.java)
                        .putExtra("type", "2")
                        .putExtra("title","用户协议")
                )
            }
        }
        // Six is the character count of 《用户协议》 including both brackets, so the span covers exactly
        // that phrase and opens AgreementActivity with type "2".
        ss.setSpan(userCode, title.lastIndexOf("《用户协议》"), title.lastIndexOf("《用户协议》") + 6,
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacyCode = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = colorResources(R.color.main)
                ds.isUnderlineText = false
                ds.clearShadowLayer()
            }
            override fun onClick(widget: View) {
                startActivity(
                    Intent(this@LoginActivity, AgreementActivity::class.java)
                        .putExtra("type", "4")
                        .putExtra("title","隐私协议")
                )
            }
        }
        // Applies the same six-character span to the privacy phrase, which opens AgreementActivity
        // with type "4".
        ss.setSpan(privacyCode, title.lastIndexOf("《隐私协议》"), title.lastIndexOf("《隐私协议》") + 6,
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Walks the type "5" entries in list order, the same order in which getAgreementsTitle
        // appends them, each after a single 、 separator.
        if (agreements.isNotEmpty() && isSelf) {
            var index = 0
            agreements.forEach {
                if (it.agreement_type == "5") {
                    // Example: with extra titles "A" and "BC" the text is the fixed 20 characters
                    // followed by 、A、BC. indexOf("A") gives 21, so A spans 21 to 22; the next
                    // entry adds 1 for the separator, so BC spans 23 to 25.
                    if (index == 0){
                        index = title.indexOf(it.title)
                    }else{
                        // Steps over the one-character 、 between titles; positions after the first
                        // title are derived, not searched.
                        index ++
                    }
                    val start = index
                    index += it.title.length
                    val end = index
                    // Each extra link captures its own element and opens AgreementActivity with
                    // that title, id and type.
                    val selfCode = object : ClickableSpan() {
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = colorResources(R.color.main)
                            ds.isUnderlineText = false
                            ds.clearShadowLayer()
                        }
                        override fun onClick(widget: View) {
                            startActivity(
                                Intent(this@LoginActivity, AgreementActivity::class.java)
                                    .putExtra("title", it.title)
                                    .putExtra("id", it.id)
                                    .putExtra("type", it.agreement_type)
                            )
                        }
                    }
                    ss.setSpan(selfCode, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        // LinkMovementMethod lets the spans receive clicks, and the transparent highlight removes
        // the tap flash.
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        binding.tvAgreement.highlightColor = resources.getColor(R.color.transparent)
        binding.tvAgreement.text = ss
    }

    /**
     * 拼接协议标题
     */
    private fun getAgreementsTitle(agreements: MutableList<Agreement>): String {
        // Collects only type "5" titles, each preceded by 、; the two fixed links already cover the
        // user and privacy agreements.
        val selfTitle = StringBuilder()
        if (agreements.isNotEmpty()) {
            agreements.forEach {
                if (it.agreement_type == "5") {
                    val title = it.title
                    selfTitle.append("、")
                    selfTitle.append(title)
                }
            }
        }
        // With no type "5" entries, the result is just the fixed sentence of 20 characters.
        return "我已阅读并同意《用户协议》和《隐私协议》${selfTitle}"
    }

    /**
     * 隐藏手机软键盘
     */
    private fun hideSoftInput() {
        // Uses the login button's window token, the same window that holds the input fields.
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(binding.btnLogin.windowToken, 0)
    }

    override fun onDestroy() {
        // Stops the countdown so its callbacks no longer update views once the activity is
        // destroyed.
        countDownTimer.cancel()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Switching to password mode also hides and clears the team number row, which only SMS
            // login uses.
            R.id.ll_pwd_login -> {
                loginType = 0
                setLoginType()
                teamTelState(false)
            }
            // The register button shares this branch: it switches to SMS mode, which shows the
            // register tip, and runs the team lookup.
            R.id.ll_code_login, R.id.btnRegister -> {
                loginType = 1
                setLoginType()
                checkMerchantTeam()
            }
            R.id.tv_send_code -> sendCode()
            R.id.iv_verify_image -> getImageVerify()
            R.id.btn_login -> {
                // Login is refused until the agreement box is ticked, and the hint row is shown to
                // point at it.
                if (!selectedAgreement) {
                    toast("需阅读并同意《用户协议》和《隐私协议》")
                    binding.tvReadAgreement.visibility = View.VISIBLE
                    return
                }
                // loginType picks the request, and either method reads the field values current at
                // the time of the tap.
                if (loginType == 0) {
                    loginPassword()
                } else {
                    telLogin()
                }
            }
            R.id.btn_reset_password -> startActivity(Intent(this, ResetPasswordActivity::class.java))
            // Swaps the icon based on the old value, then flips the flag; the hint hides once the
            // box is ticked and shows again when it is cleared.
            R.id.ll_agreement -> {
                if (selectedAgreement) {
                    binding.ivAgreement.setImageResource(R.drawable.select_off)
                } else {
                    binding.ivAgreement.setImageResource(R.drawable.select_on)
                }
                selectedAgreement = !selectedAgreement
                binding.tvReadAgreement.visibility = if (selectedAgreement) View.GONE else View.VISIBLE
            }
        }
    }
}
