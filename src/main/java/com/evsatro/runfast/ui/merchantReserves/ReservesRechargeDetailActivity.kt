/*
 * Loads one recharge plan by the case_id extra, parses its data into a FundCase and fills the
 * amount, bonus and coupon views. The recharge button is made visible only after that load
 * succeeds. Recharging opens ReservesPayOnlineActivity with the plan's money and case_id, and a
 * RESULT_OK that comes back is passed on to this page's caller before it closes.
 */
package com.evsatro.runfast.ui.merchantReserves

import android.content.Intent
import android.view.View
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.ReservesRechargeDetailActivityBinding
import com.evsatro.runfast.model.FundCase
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.evsatro.runfast.utils.CommonUtils
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call
import okhttp3.Request

/**
 * 充值方案详情（case_id）：金额、赠送与优惠券，可直接按此方案充值；支付成功后返回 RESULT_OK
 */
class ReservesRechargeDetailActivity : BaseActivityNoP<ReservesRechargeDetailActivityBinding>() {

    /**
     * Null until the plan loads; taps on the recharge button do nothing while it is null.
     */
    private var fundCase: FundCase? = null

    override fun getViewBinding(): ReservesRechargeDetailActivityBinding {
        return ReservesRechargeDetailActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding.rlHead.tvTitle.text = "方案详情"
        binding.btnRecharge.setOnClickListener {
            val fc = fundCase ?: return@setOnClickListener
            val intent = Intent(this, ReservesPayOnlineActivity::class.java)
            intent.putExtra("money", fc.money)
            intent.putExtra("case_id", fc.case_id)
            // Uses the shared PAY request code, which onActivityResult checks.
            startActivityForResult(intent, PaySuccessActivity.PAY)
        }
    }

    override fun initVariables() {
    }

    override fun fetchData() {
        OkHttpUtils.get()
            .url(UrlConstants.GET_FUND_CASE)
            .tag(ReservesRechargeDetailActivity::class.java)
            .addParams("case_id", intent.getStringExtra("case_id") ?: "")
            .build()
            .execute(object : JSONCallBack() {
                override fun onBefore(request: Request, id: Int) {
                    super.onBefore(request, id)
                    showProgressDialog()
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    dismissProgressDialog()
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    // On a load error the page stays open, and nothing here makes the recharge
                    // button visible.
                    CommonUtils.toast("网络异常")
                }

                override fun onResponse(response: JSONObject?, id: Int) {
                    if (response == null || response.getIntValue("code") != 200) {
                        CommonUtils.toast(response?.getString("message") ?: "网络异常")
                        return
                    }
                    // data is read back as a string and parsed into FundCase.
                    val fc = JSON.parseObject(response.getString("data"), FundCase::class.java)
                    fundCase = fc
                    // The plan title replaces the default header only when it is non-empty.
                    if (!fc.title.isNullOrEmpty()) binding.rlHead.tvTitle.text = fc.title
                    binding.tvMoney.text = "充值￥${fc.money}"
                    // The bonus line is hidden only when value is exactly "0"; the coupon line is
                    // hidden when its description is null or empty.
                    binding.tvValue.visibility = if (fc.value == "0") View.GONE else View.VISIBLE
                    binding.tvValue.text = "送￥${fc.value}"
                    binding.tvCoupon.visibility = if (fc.coupon_desc.isNullOrEmpty()) View.GONE else View.VISIBLE
                    binding.tvCoupon.text = fc.coupon_desc
                    binding.btnRecharge.visibility = View.VISIBLE
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PaySuccessActivity.PAY && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
