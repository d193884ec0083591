package com.evsatro.runfast.themeUI.helper

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.databinding.ItemHomeOrderBinding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.Order
import com.evsatro.runfast.themeUI.model.BadinHandle
import com.evsatro.runfast.ui.dialog.AggregationSendOrderDialog
import com.evsatro.runfast.ui.dialog.ExceptionTipDialog
import com.evsatro.runfast.ui.dialog.OrderLogDialog
import com.evsatro.runfast.ui.dialog.PrinterDialog
import com.evsatro.runfast.ui.dialog.SendFailReasonDialog
import com.evsatro.runfast.ui.calcRule.CalcRuleActivity
import com.evsatro.runfast.ui.dialog.PayFeeDialog
import com.evsatro.runfast.ui.dialog.SimpleDialog
import com.evsatro.runfast.ui.main.MainActivityViewModel
import com.evsatro.runfast.ui.main.StoreAdapter
import com.evsatro.runfast.ui.merchantReserves.ReservesRechargeActivity
import com.evsatro.runfast.ui.orderCount.CountRechargeActivity
import com.evsatro.runfast.ui.pushSetting.PushSettingActivity
import com.evsatro.runfast.ui.webPage.WebPageActivity
import com.evsatro.runfast.utils.CommonUtils
import com.evsatro.runfast.utils.DialogUtils

/**
 * 三种主题首页共用的操作：异常提醒及其按钮、切换门店、订单行上的操作、批量取消与批量发单
 */
class HomeHelper(private val context: Context, private val viewModel: MainActivityViewModel) {

    companion object {
        // 订单tab：待发单、待接单、待取件、配送中、已完成、已取消
        const val TAB_WAIT_SEND = 0
        const val TAB_SENDING = 3
        // 筛选标签 id "3" 待出餐
        const val FILTER_WAIT_MEAL = "3"
    }

    /** 铃铛：超时、出餐超时与服务器的异常提示一起列出 */
    fun showExceptionTips(fragment: Fragment) {
        val handle = viewModel.badinHandle.value ?: BadinHandle()
        // 弹窗会往列表里补本地提示，所以交给它一份副本
        val dialog = ExceptionTipDialog.newInstance(Bundle().apply {
            putSerializable("exceptionArr", JSONArray(ArrayList<Any>(handle.exception ?: emptyList())))
            putString("has_over_time_order", handle.backorder)
            putString("hasMealOutOverTime", handle.timeout)
        })
        dialog.onItemClick = { type, item, isMainButton ->
            dialog.dismiss()
            if (isMainButton) handleTip(type, item) else ignoreTip(type, item)
        }
        dialog.show(fragment.childFragmentManager, "ExceptionTipDialog")
    }

    private fun handleTip(type: String, item: JSONObject) {
        when (type) {
            // 超时未送达的订单在配送中
            "4" -> viewModel.setTabIndex(TAB_SENDING)
            // 出餐超时：待发单中的待出餐订单
            "7" -> {
                viewModel.orderTimeType = FILTER_WAIT_MEAL
                viewModel.setTabIndex(TAB_WAIT_SEND)
            }
            // 套餐购买
            "1" -> context.startActivity(Intent(context, CountRechargeActivity::class.java))
            // 储备金充值
            "9" -> context.startActivity(Intent(context, ReservesRechargeActivity::class.java))
            // 推送设置
            "6" -> context.startActivity(Intent(context, PushSettingActivity::class.java))
            // 授权、确认等由服务器给出处理页面
            else -> {
                val url = item.getString("url")
                if (url.isNullOrEmpty()) {
                    CommonUtils.toast(item.getString("desc"))
                } else {
                    context.startActivity(Intent(context, WebPageActivity::class.java).putExtra("url", url))
                }
            }
        }
    }

    /** 忽略：本次不再提醒，下次检测时由服务器重新给出 */
    private fun ignoreTip(type: String, item: JSONObject) {
        val handle = viewModel.badinHandle.value ?: return
        viewModel.setBadinHandle(
            when (type) {
                "4" -> handle.copy(backorder = "0")
                "7" -> handle.copy(timeout = "0")
                else -> handle.copy(exception = JSONArray(handle.exception?.filter { it != item } ?: emptyList()))
            }
        )
    }

    /** 门店列表，选中后切换当前门店 */
    fun chooseStore() {
        if (viewModel.stores.isEmpty()) {
            CommonUtils.toast("暂无门店")
            return
        }
        val adapter = StoreAdapter(viewModel.stores)
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        val dialog = AlertDialog.Builder(context).setTitle("切换门店").setView(list).show()
        adapter.selectStore { storeId ->
            dialog.dismiss()
            GlobalVariables.storeId = storeId
            viewModel.setStoreId(storeId)
        }
    }

    /** 订单行上的操作：订单进程（待发单之外）、打印、发往配送失败的原因 */
    fun bindOrderActions(fragment: Fragment, item: ItemHomeOrderBinding, order: Order) {
        val fm = fragment.childFragmentManager
        item.tvOrderLog.isVisible = order.status != "1"
        item.tvOrderLog.setOnClickListener {
            // 自配送的订单以取件方式 "3" 打开：按钮为"完成配送"
            OrderLogDialog().show(
                fm, order.order_id, order.courier?.courier_tel ?: "", order.status,
                orderPickType = if (order.is_self_delivery == "1") "3" else null
            ) { viewModel.notifyOrderList.value = (viewModel.notifyOrderList.value ?: 0) + 1 }
        }
        item.tvPrint.setOnClickListener {
            PrinterDialog.newInstance(Bundle().apply { putString("order_id", order.order_id) }).show(fm, "PrinterDialog")
        }
        item.tvFailReason.isVisible = !order.send_fail_reasons.isNullOrEmpty()
        item.tvFailReason.setOnClickListener {
            SendFailReasonDialog.newInstance(Bundle().apply {
                putParcelableArrayList("reasons", order.send_fail_reasons)
                putString("send_fail_time", order.send_fail_time)
            }).show(fm, "SendFailReasonDialog")
        }
    }

    /** 批量取消：确认后提交，结果弹窗给出成功与失败的单数 */
    fun batchCancel(activity: FragmentActivity, orderIds: List<String>) {
        SimpleDialog.Builder().apply {
            setTitle("批量取消")
            setMessage("确定取消选中的${orderIds.size}个订单吗？")
            setNegativeButton("再想想") { it.dismiss() }
            setPositiveButton("确定取消") {
                it.dismiss()
                viewModel.batchRepealOrders(orderIds.joinToString(",")) { ok, res, error ->
                    if (ok && res != null) {
                        viewModel.isBatch.postValue(false)
                        showBatchResult(activity, "批量取消", res)
                    } else {
                        CommonUtils.toast(error?.message)
                    }
                }
            }
        }.show(activity)
    }

    /** 发往配送：先询价，报价带进发单弹窗；发出后列表跳到订单所在的tab */
    fun sendOrder(activity: FragmentActivity, orderId: String) {
        viewModel.getServerDelivery(orderId) { fee ->
            AggregationSendOrderDialog.newInstance(Bundle().apply {
                putString("orderId", orderId)
                putParcelableArrayList("delivery", fee.team)
                putString("order_from", fee.order_from)
                putString("order_mark", fee.order_mark)
                putLong("order_time", fee.order_time ?: 0)
                putLong("pre_times", fee.pre_times ?: 0)
            }).show(activity.supportFragmentManager) { code, _, dialog ->
                when (code) {
                    MainActivityViewModel.SEND_STATE_SUCCESS -> dialog.dismiss()
                    MainActivityViewModel.SEND_STATE_NOT_RESERVES -> {
                        dialog.dismiss()
                        DialogUtils.showSendOrderOkDialog(code, activity)
                    }
                }
            }
        }
    }

    /** 发单后的费用明细，计价规则打开 CalcRuleActivity */
    fun showFeeDetail(activity: FragmentActivity, order: Order) {
        val dialog = PayFeeDialog.newInstance(Bundle().apply {
            putString("primary_merchant_pay_fee", order.primary_merchant_pay_fee)
            putString("tip", order.tips)
            putString("coupon_amount", order.coupon_amount)
            putString("pay_type", order.pay_type)
            putString("merchant_pay_fee", order.merchant_pay_fee)
            putString("third_discount_money", order.third_discount_money)
            putBoolean("show_fee_desc", order.fee_desc.isNotEmpty())
        })
        dialog.onFeeDescClick = {
            context.startActivity(Intent(context, CalcRuleActivity::class.java).putExtra("calcDesc", order.fee_desc))
        }
        dialog.show(activity.supportFragmentManager, "PayFeeDialog")
    }

    /** 批量发单：选中的订单一起询价，在发单弹窗里选择配送（平台或自配送），弹窗给出每单的结果 */
    fun batchSend(activity: FragmentActivity, orderIds: List<String>) {
        val ids = orderIds.joinToString(",")
        viewModel.getServerDelivery(ids) { fee ->
            AggregationSendOrderDialog.newInstance(Bundle().apply {
                putString("orderId", ids)
                putParcelableArrayList("delivery", fee.team)
            }).show(activity.supportFragmentManager) { _, _, _ -> }
        }
    }

    private fun showBatchResult(activity: FragmentActivity, title: String, res: JSONObject) {
        SimpleDialog.Builder().apply {
            setTitle(title)
            setMessage("共${res.getString("total_count")}单，成功${res.getString("success_count")}单，失败${res.getString("fail_count")}单")
            setPositiveButton("知道了") { it.dismiss() }
        }.show(activity)
    }
}
