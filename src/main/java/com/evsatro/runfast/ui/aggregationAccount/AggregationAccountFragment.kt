/*
 * Shows an account's money log as a paged RecyclerView list, filtered by a date range and a change
 * type, with expense and income totals above it. Each filter control (today, week, month, a custom
 * range dialog and a type picker) updates startDate/endDate or changeType and then calls
 * getLogsRefresh. That call goes back to page 1 and runs getLogs, and scrolling to the end of the
 * list runs getLogs again for the next page. getLogs writes the shared logs list, mPage, isLoading
 * and isNoMore, which the inner Adapter and the scroll listener read. moneyType, set through
 * getInstance, chooses between a dated view and one that sends empty dates and hides the top bar
 * and the balance line.
 */
package com.evsatro.runfast.ui.aggregationAccount

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseFragmentNoP
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.FragmentAggregationAccountBinding
import com.evsatro.runfast.databinding.ItemAggregationAccountBinding
import com.evsatro.runfast.listener.EndlessRecyclerOnScrollListener
import com.evsatro.runfast.model.AggregationAccountLogResult
import com.evsatro.runfast.model.ItemReservesTypeBean
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.ui.dialog.RangeDateDialog
import com.evsatro.runfast.utils.LoadMoreWrapper
import com.evsatro.runfast.utils.throttleClicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Also acts as the click listener for the four date tabs and the type row. onClick dispatches on
 * the view id.
 */
class AggregationAccountFragment : BaseFragmentNoP<FragmentAggregationAccountBinding>(),
    View.OnClickListener {
    /**
     * Every date range the fragment builds or shows is formatted as year-month-day by this one
     * formatter.
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd")

    /**
     * Holds the range's start date as text. It is set only through setDates and is sent to the
     * server only when moneyType is 1.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    /**
     * Taken from the "moneyType" argument and defaults to 1. The value 2 hides the top filter bar,
     * sends empty dates and hides each row's balance text.
     */
    private var moneyType = 1

    /**
     * Holds the next page to request. It is reset to 1 by getLogsRefresh and increased only after
     * a page that returned items.
     */
    private var mPage = 1
    /**
     * Backs the inner Adapter. It is cleared when page 1 succeeds and appended to for each later
     * non-empty page.
     */
    private val logs = mutableListOf<AggregationAccountLogResult.ItemAggregationAccount>()
    private lateinit var logAdapter: Adapter
    /**
     * Wraps logAdapter to add a footer row. Its load state moves through LOADING,
     * LOADING_COMPLETE, LOADING_END and GONE as requests run.
     */
    private lateinit var adapter: LoadMoreWrapper

    /**
     * Is true from a request's onStart until its onFinish. The scroll listener uses it so that a
     * second page load cannot start while one is still running.
     */
    private var isLoading = false
    // 进行中的流水请求，刷新时取消，旧条件的迟到结果不再写入列表
    private var logsRequest: Disposable? = null
    /**
     * Is set once a later page returns no items. Further end-of-list scrolls then do nothing until
     * a successful page with items sets it back to false.
     */
    private var isNoMore = false

    companion object {


        /**
         * Stores the type under the argument key that initVariables reads back. A fragment created
         * without this factory falls back to moneyType 1.
         */
        fun getInstance(type: Int): AggregationAccountFragment {
            val fragment = AggregationAccountFragment()
            val bundle = Bundle()
            bundle.putInt("moneyType", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentAggregationAccountBinding {
        return FragmentAggregationAccountBinding.inflate(inflater)
    }

    override fun initVariables() {
        // A value of 2 hides llTop, which holds the date filters, because date ranges are not sent
        // for that type.
        moneyType = arguments?.getInt("moneyType") ?: 1
        if (moneyType == 2) {
            binding.llTop.visibility = View.GONE
        }
        binding.tvToday.setOnClickListener(this)
        binding.tvWeek.setOnClickListener(this)
        binding.tvMonth.setOnClickListener(this)
        binding.tvFilter.setOnClickListener(this)
        binding.llType.setOnClickListener(this)

        // Marks "today" as the selected tab and loads today's range to match. The first load is
        // left to fetchData.
        setFilterLayout(0)

        val dates = getTodayDates()
        setDates(dates)

        logAdapter = Adapter()
        adapter = LoadMoreWrapper(logAdapter)
        binding.recyclerView.adapter = adapter
        // Asks for the next page only when the last page was not empty and no request is in
        // flight.
        binding.recyclerView.addOnScrollListener(object : EndlessRecyclerOnScrollListener() {
            override fun onLoadMore() {
                if (!isNoMore) {
                    if (!isLoading) {
                        adapter.setLoadState(adapter.LOADING)
                        getLogs()
                    }
                }
            }
        })
        // Builds the type picker once here, so the ll_type click only shows it.
        createPickerView()
    }

    override fun fetchData() {
        // Loads page 1 with the current filters, which at this point are today's dates and change
        // type 0.
        getLogsRefresh()
    }


    /**
     * Expects a two-element array of start and end, and shows the pair in tvDate.
     */
    private fun setDates(dates: Array<String>) {
        startDate = dates[0]
        endDate = dates[1]

        binding.tvDate.text = "$startDate 至 $endDate"
    }

    /**
     * First resets all four tabs to the plain style, then highlights the one at position. Position
     * must be 0 to 3, in the order today, week, month, custom.
     */
    private fun setFilterLayout(position: Int) {
        val views = arrayOf(
            binding.tvToday, binding.tvWeek, binding.tvMonth, binding.tvFilter
        )
        for (i in 0..3) {
            val view = views[i]
            view.setBackgroundResource(R.drawable.white)
            view.setTextColor(resources.getColor(R.color.main))
        }

        views[position].setBackgroundResource(R.drawable.bg_corner_17dp_main)
        views[position].setTextColor(Color.WHITE)
    }

    /**
     * Returns today's date as both start and end, so the "today" filter covers a single day.
     */
    private fun getTodayDates(): Array<String> {
        var calendar = Calendar.getInstance()
        var start = dateFormatter.format(calendar.time)
        var end = dateFormatter.format(calendar.time)

        return arrayOf(start, end)
    }

    private fun getWeekDates(): Array<String> {
        var calendar = Calendar.getInstance()
        // Weeks are counted from Sunday whatever the locale's first day, so the Sunday chosen is
        // never after today, which is the end.
        calendar.firstDayOfWeek = Calendar.SUNDAY
        // For example, on a Wednesday this moves the calendar back three days to Sunday, while the
        // end stays today.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)

        var start = dateFormatter.format(calendar.time)
        var end = dateFormatter.format(Calendar.getInstance().time)

        return arrayOf(start, end)
    }

    /**
     * Returns the first day of the current month as the start and today as the end.
     */
    private fun getMonthDates(): Array<String> {
        var calendar = Calendar.getInstance()
        calendar.set(Calendar.DAY_OF_MONTH, 1)

        var start = dateFormatter.format(calendar.time)
        var end = dateFormatter.format(Calendar.getInstance().time)

        return arrayOf(start, end)
    }


    /**
     * Requests page mPage with the current filters. For moneyType 2 both dates go out empty.
     */
    private fun getLogs() {
        val request =
            RetrofitWrap.api.getAggregationAccountLogs(
                if (moneyType == 1) startDate else "",
                if (moneyType == 1) endDate else "",
                moneyType,
                changeType,
                mPage
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ApiSubscriber<AggregationAccountLogResult>() {
                    override fun onStart() {
                        super.onStart()

                        // Page 1 blocks the screen with a progress dialog, while later pages only
                        // show the footer's loading row.
                        if (mPage == 1) {
                            showProgressDialog()
                        } else {
                            adapter.setLoadState(adapter.LOADING)
                        }

                        isLoading = true
                    }

                    override fun onFinish() {
                        super.onFinish()

                        // Runs after both success and failure, so isLoading is cleared and the
                        // next page can be asked for.
                        dismissProgressDialog()
                        isLoading = false
                    }

                    override fun onFail(error: NetErrorException) {
                        super.onFail(error)
                        // A failed request hides the footer but leaves mPage as it was, so the
                        // next scroll asks for the same page again.
                        adapter.setLoadState(adapter.GONE)
                    }

                    override fun onSuccess(res: AggregationAccountLogResult) {

                        // The totals are rewritten by every page, not only page 1.
                        binding.tvTotal.text = "支出：￥${res.expend} 收入：￥${res.income}"

                        // The list is cleared only once page 1 succeeds, so the old rows stay on
                        // screen while a refresh is loading.
                        if (mPage == 1) {
                            logs.clear()
                            adapter.notifyDataSetChanged()
                        }
                        // Only an empty first page shows the empty view. An empty later page just
                        // ends paging.
                        if (mPage == 1 && (res.items ?: arrayListOf()).isEmpty()) {
                            binding.recyclerView.visibility = View.GONE
                            binding.llNoLog.visibility = View.VISIBLE
                        } else {
                            binding.recyclerView.visibility = View.VISIBLE
                            binding.llNoLog.visibility = View.GONE
                            if ((res.items ?: arrayListOf()).isEmpty()) {
                                adapter.setLoadState(adapter.LOADING_END)
                                isNoMore = true
                            } else {
                                // For example, a page 1 with ten items leaves ten rows and mPage
                                // at 2. If page 2 comes back empty, LOADING_END is set and
                                // isNoMore becomes true.
                                logs.addAll(res.items ?: arrayListOf())
                                adapter.setLoadState(adapter.LOADING_COMPLETE)
                                mPage++
                                isNoMore = false
                            }
                        }
                    }
                })
        // Kept so that the next getLogsRefresh can remove this request from composite.
        logsRequest = request
        composite.add(request)
    }

    private fun getLogsRefresh() {
        // Removes any earlier request from composite before the page is reset, so its late result
        // does not land in the new list.
        logsRequest?.let { composite.remove(it) }
        mPage = 1
        getLogs()
    }


    inner class Adapter :
        RecyclerView.Adapter<Adapter.ViewHolder>() {

        inner class ViewHolder(binding: ItemAggregationAccountBinding) :
            BaseViewHolder<ItemAggregationAccountBinding>(binding)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(ItemAggregationAccountBinding.inflate(inflater, parent, false))
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            val log = logs[position]
            holder.binding.tvTitle.text = log.change_type_text
            // A null or empty trade number hides the order line. Because holders are reused, each
            // branch sets visibility explicitly.
            if ((log.trade_no ?: "") == "") {
                holder.binding.tvOrderNo.visibility = View.GONE
            } else {
                holder.binding.tvOrderNo.visibility = View.VISIBLE
                holder.binding.tvOrderNo.text = "订单编号:${log.trade_no}"
            }
            holder.binding.tvMoney.text = log.money

            // An unparsable color string is caught and printed, and the text keeps whatever color
            // the reused holder last had.
            try {
                holder.binding.tvMoney.setTextColor(Color.parseColor(log.color))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The balance line is shown only for moneyType 1. For moneyType 2 its text is still
            // filled in, using the other label.
            holder.binding.tvDesc.visibility = if (moneyType == 1) View.VISIBLE else View.GONE
            holder.binding.tvDesc.text =
                "${if (moneyType == 1) "可用余额" else "不可用余额"} ￥${log.balance}"
            holder.binding.tvTime.text = log.create_time
        }

        override fun getItemCount(): Int {
            return logs.size
        }
    }

    //分类
    private var changeType = 0
    /**
     * Built in createPickerView. Its cancel and confirm buttons reach it through this field.
     */
    private var typePicker: OptionsPickerView<ItemReservesTypeBean>? = null

    /**
     * The picker returns a row index, and the row's id string becomes changeType. Index 0, "全部类型",
     * has id 0, which matches the starting changeType.
     */
    private val typeList = arrayListOf<ItemReservesTypeBean>().apply {
        add(ItemReservesTypeBean("0", "全部类型"))
        add(ItemReservesTypeBean("1", "充值"))
        add(ItemReservesTypeBean("2", "发单"))
        add(ItemReservesTypeBean("3", "追加小费"))
        add(ItemReservesTypeBean("4", "白跑费"))
    }

    private fun createPickerView() {
        typePicker =
            OptionsPickerBuilder(requireContext(), OnOptionsSelectListener { options1, option2, options3, v ->
                changeType = typeList[options1].id.toInt()
                binding.tvType.text = typeList[options1].name
                getLogsRefresh()
            })
                .setLayoutRes(R.layout.reserves_picker_view) { view: View ->
                    val cancelView = view.findViewById<TextView>(R.id.tv_cancel)!!
                    cancelView.throttleClicks {
                        typePicker?.dismiss()
                    }
                    val confirmView = view.findViewById<TextView>(R.id.tv_confirm)!!
                    confirmView.throttleClicks {
                        // returnData passes the selected row to the OnOptionsSelectListener above,
                        // which sets changeType and refreshes. The picker is then dismissed.
                        typePicker?.returnData()
                        typePicker?.dismiss()
                    }

                }
                .build()

        // Sets typeList as the picker's only column, so only options1 carries a selection.
        typePicker!!.setPicker(typeList)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_today -> {
                setFilterLayout(0)
                setDates(getTodayDates())
                getLogsRefresh()
            }
            R.id.tv_week -> {
                setFilterLayout(1)
                setDates(getWeekDates())
                getLogsRefresh()
            }
            R.id.tv_month -> {
                setFilterLayout(2)
                setDates(getMonthDates())
                getLogsRefresh()
            }
            R.id.tv_filter -> {
                setFilterLayout(3)
                // The custom tab is highlighted at once. The dates and the list change only when
                // the dialog returns a range through pickRangeDate.
                val dialog = RangeDateDialog.newInstance(null)
                dialog.pickRangeDate { startDate, endDate ->
                    setDates(arrayOf(startDate, endDate))
                    getLogsRefresh()
                }
                dialog.show(childFragmentManager, null)
            }
            R.id.ll_type -> {
                // Only opens the picker. The list is refreshed by the picker's selection listener.
                typePicker?.show()
            }
        }
    }
}
