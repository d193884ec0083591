/*
 * Shows the paid amount from the "money" extra and sets RESULT_OK as soon as the view is built, so
 * the caller sees success however this page is closed.
 */
package com.evsatro.runfast.ui.merchantReserves

import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.PaySuccessActivityBinding

/**
 * 支付成功页：由在线支付页在支付单已支付时打开，返回时带 RESULT_OK
 */
class PaySuccessActivity : BaseActivityNoP<PaySuccessActivityBinding>() {

    companion object {
        /** 充值、购买套餐及支付成功页共用的请求码 */
        const val PAY = 1001
    }

    override fun getViewBinding(): PaySuccessActivityBinding {
        return PaySuccessActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding.rlHead.tvTitle.text = "支付结果"
        binding.tvMoney.text = "￥" + intent.getStringExtra("money")
        binding.btnFinish.setOnClickListener { finish() }
        // 已支付：返回键和完成按钮都让上一页刷新
        setResult(RESULT_OK)
    }

    override fun initVariables() {
    }

    override fun fetchData() {
    }
}
