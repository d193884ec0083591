/*
 * Reserve fund log list built on LogListActivity: pages come from getFundLogs, and each row shows
 * a signed amount, its note, the balance after it and the time.
 */
package com.evsatro.runfast.ui.merchantReserves

import android.os.Bundle
import com.evsatro.runfast.R
import com.evsatro.runfast.databinding.ItemFundLogBinding
import com.evsatro.runfast.model.ReservesLog
import com.evsatro.runfast.network.RetrofitWrap
import io.reactivex.Observable
import java.text.DecimalFormat

/**
 * 储备金明细：按 ReservesTypeDialog 选定的类型分页列出
 */
class ReservesDetailActivity : LogListActivity<ReservesLog>() {

    override val pageTitle = "储备金明细"

    /**
     * Both signs are written out: 12.5 formats as +12.50 and -3 as -3.00.
     */
    private val moneyFormat = DecimalFormat("+0.00;-0.00")

    override fun getLogs(type: Int, page: Int): Observable<List<ReservesLog>> {
        return RetrofitWrap.api.getFundLogs(type, page)
    }

    override fun bindLog(binding: ItemFundLogBinding, log: ReservesLog) {
        binding.tvTitle.text = log.type_desc
        binding.tvMoney.text = moneyFormat.format(log.money)
        // Negative amounts use red_text; zero and positive amounts use main.
        binding.tvMoney.setTextColor(resources.getColor(if (log.money < 0) R.color.red_text else R.color.main))
        binding.tvDesc.text = log.backups
        binding.tvBalance.text = "余额 ￥${log.balance}"
        binding.tvTime.text = log.create_time
    }

    override fun showTypeDialog() {
        val dialog = ReservesTypeDialog.newInstance(Bundle().apply { putInt("type", type) })
        // The chosen type and its label go through setType, which reloads the list from page 1.
        dialog.confirmType { t, desc -> setType(t, desc) }
        dialog.show(supportFragmentManager, "ReservesTypeDialog")
    }
}
