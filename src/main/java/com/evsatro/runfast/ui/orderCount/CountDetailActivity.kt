/*
 * Order-count log list built on LogListActivity: pages come from getPackageLogs, and each row
 * shows the count change, the remaining count and the time.
 */
package com.evsatro.runfast.ui.orderCount

import android.os.Bundle
import com.evsatro.runfast.databinding.ItemFundLogBinding
import com.evsatro.runfast.model.CountLog
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.ui.merchantReserves.LogListActivity
import io.reactivex.Observable

/**
 * 订单条数明细：按 CountTypeDialog 选定的类型分页列出
 */
class CountDetailActivity : LogListActivity<CountLog>() {

    override val pageTitle = "订单条数明细"

    override fun getLogs(type: Int, page: Int): Observable<List<CountLog>> {
        return RetrofitWrap.api.getPackageLogs(type, page)
    }

    override fun bindLog(binding: ItemFundLogBinding, log: CountLog) {
        binding.tvTitle.text = log.type_desc
        binding.tvMoney.text = log.num
        // Cleared so the shared row layout shows no description line text.
        binding.tvDesc.text = ""
        binding.tvBalance.text = "剩余 ${log.balance} 条"
        binding.tvTime.text = log.create_time
    }

    override fun showTypeDialog() {
        // The current type preselects the dialog, and the choice reloads the list from page 1
        // through setType.
        val dialog = CountTypeDialog.newInstance(Bundle().apply { putInt("type", type) })
        dialog.confirmType { t, desc -> setType(t, desc) }
        dialog.show(supportFragmentManager, "CountTypeDialog")
    }
}
