/*
 * Fetches the teams for the phone number passed in the intent, lists them, and logs in to the team
 * the user taps. Both requests run on the io scheduler, deliver on the main thread, show a
 * progress dialog and are added to composite. A successful login stores the token and merchant
 * globally, then starts MainActivity in a cleared task and finishes this screen.
 */
package com.evsatro.runfast.ui.chooseTeam

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.ChooseTeamActivityBinding
import com.evsatro.runfast.databinding.MultiTeamItemBinding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.LoginBean
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.ui.main.MainActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 多团队商户登录(208)：列出该手机号所在的团队，选中后用 208 留下的 token 登录该团队并进入主页
 * extras: tel, login_type("1" 密码 / "3" 验证码)
 */
class ChooseTeamActivity : BaseActivityNoP<ChooseTeamActivityBinding>() {

    /**
     * Set in initVariables, which has to run before fetchData uses it.
     */
    private lateinit var tel: String

    override fun getViewBinding(): ChooseTeamActivityBinding = ChooseTeamActivityBinding.inflate(layoutInflater)

    override fun initView() {
        binding.rlHead.tvTitle.text = "选择团队"
    }

    override fun initVariables() {
        // A missing extra becomes an empty string.
        tel = intent.getStringExtra("tel") ?: ""
    }

    override fun fetchData() {
        RetrofitWrap.api.checkMultiTeam(tel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONArray>() {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }

                override fun onSuccess(res: JSONArray) {
                    // The adapter holds the JSONArray as returned; a row click passes that row's
                    // object to login.
                    binding.recyclerView.adapter = Adapter(res)
                }
            }).apply { composite.add(this) }
    }

    private fun login(team: JSONObject) {
        // login_type defaults to "1" when the extra is absent.
        RetrofitWrap.api.chooseTeamLogin(tel, team.getString("login_name"), intent.getStringExtra("login_type") ?: "1")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<LoginBean>() {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }

                override fun onSuccess(res: LoginBean) {
                    // The token and merchant are stored before MainActivity starts, so they are in
                    // place when it opens.
                    GlobalVariables.token = res.token
                    GlobalVariables.merchant = res.merchant
                    // 清掉下面的登录页
                    startActivity(Intent(this@ChooseTeamActivity, MainActivity::class.java)
                        .putExtra("from_login", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    toast("登录成功")
                    // Closes this screen once MainActivity has been started.
                    finish()
                }
            }).apply { composite.add(this) }
    }

    inner class Adapter(private val teams: JSONArray) : RecyclerView.Adapter<BaseViewHolder<MultiTeamItemBinding>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BaseViewHolder(MultiTeamItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: BaseViewHolder<MultiTeamItemBinding>, position: Int) {
            val team = teams.getJSONObject(position)
            holder.binding.tvName.text = team.getString("team_name")
            holder.binding.tvLoginName.text = team.getString("login_name")
            // The whole row starts the login for this team's login_name.
            holder.binding.llContent.setOnClickListener { login(team) }
        }

        override fun getItemCount(): Int = teams.size
    }
}
