/*
 * Shows a full-screen picker of 10-minute delivery slots for today, or for today and tomorrow, and
 * reports the choice through a callback. fetchData builds the slot lists into times and restores
 * an earlier choice. DateAdapter switches which day's slots TimeAdapter shows, and a tap in
 * TimeAdapter commits the day, date and time into shared fields. The OK, cancel and empty-area
 * listeners pass those fields to the callback that show stores.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.AppointmentTimeDataHolderBinding
import com.evsatro.runfast.databinding.AppointmentTimeTimeHolderBinding
import com.evsatro.runfast.databinding.SelectTimeDialogBinding
import com.evsatro.runfast.model.DistributionTime

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * type "1" offers only today and "2" offers today and tomorrow; selectedDate and selectTime carry
 * an earlier choice to restore, and an empty selectTime means there is none.
 */
class SelectTimeDialog(
    private var type: String = "1",
    private var selectedDate: String = "",
    private var selectTime: String = ""
) : BaseDialogFragment<SelectTimeDialogBinding>() {

    /**
     * The listeners in initVariables read this field when clicked, so setting it just after
     * super.show in show still reaches them.
     */
    var callback: ((
        ok: Boolean,
        date: String,
        day: String,
        time: String,
        dialog: SelectTimeDialog
    ) -> Unit)? = null

    /**
     * selectDate is the day tab being viewed, while selectedDateIndex and selectedTimeIndex point
     * at the committed choice; the two can differ after the user switches tabs without tapping a
     * time.
     */
    private var selectDate = 0
    private var selectedDateIndex = 0
    private var selectedTimeIndex = 0
    private var selectedDay = ""

    private val hhmmFormat by lazy { SimpleDateFormat("HH:mm") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): SelectTimeDialogBinding {
        return SelectTimeDialogBinding.inflate(inflater, container, false)
    }

    override fun initVariables() {
        binding.rvDate.layoutManager = LinearLayoutManager(context)
        binding.rvDate.adapter = DateAdapter()

        binding.rvTime.layoutManager = LinearLayoutManager(context)
        binding.rvTime.adapter = TimeAdapter()

        // None of these three listeners dismisses the dialog; each hands it to the callback, and
        // only tvOk reports ok as true.
        binding.emptyView.setOnClickListener {
            callback?.invoke(false, selectedDate, selectedDay,selectTime, this)
        }

        binding.tvOk.setOnClickListener {
            callback?.invoke(true, selectedDate, selectedDay,selectTime, this)
        }

        binding.tvCancel.setOnClickListener {
            callback?.invoke(false, selectedDate, selectedDay,selectTime, this)
        }

    }


    override fun fetchData() {
        val calendar: Calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0

        //今天
        val todayTimes = doDateTimeEntity4Date(calendar)

        //明天
        val calendarTomorrow = Calendar.getInstance()
        // A fresh Calendar is needed because doDateTimeEntity4Date leaves the calendar it is given
        // advanced by a whole day.
        calendarTomorrow.add(Calendar.DATE, 1)
        calendarTomorrow[Calendar.HOUR_OF_DAY] = 0
        calendarTomorrow[Calendar.MINUTE] = 0
        calendarTomorrow[Calendar.SECOND] = 0
        val tomorrowTimes = doDateTimeEntity4Date(calendarTomorrow)

        // Today is always at index 0 and tomorrow at index 1, which both adapters and backShowData
        // index into.
        if (type == "1") {
            times.add(
                DistributionTime(
                    "1", "今天",
                    todayTimes,
                    ""
                )
            )
        } else if (type == "2") {
            times.add(
                DistributionTime(
                    "1", "今天",
                    todayTimes,
                    ""
                )
            )
            times.add(
                DistributionTime(
                    "2", "明天",
                    tomorrowTimes,
                    ""
                )
            )
        }
        // The day index must be set before backShowData, which reads it to fill selectedDate and
        // selectedDay.
        if (type == "1") {
            selectedDateIndex = 0
            selectDate = 0
            backShowData(todayTimes)
        } else {
            // Any selectedDate other than "2" (such as an empty one) restores today.
            if (selectedDate != "2") {
                selectedDateIndex = 0
                selectDate = 0
                backShowData(todayTimes)
            } else {
                selectedDateIndex = 1
                selectDate = 1
                backShowData(tomorrowTimes)
            }
        }
        // Brings the restored slot into view; index 0 is already at the top.
        if (selectedTimeIndex > 0) {
            binding.rvTime.scrollToPosition(selectedTimeIndex)
        }
    }

    /**
     * Looks up the earlier selectTime in list and falls back to the first slot when it is absent,
     * so afterwards selectTime always holds one of the list's labels; for example "09:30" gives
     * index 57 (9 × 6 + 3).
     */
    private fun backShowData(list: ArrayList<String>) {
        //已选时间回显
        if (selectTime != "") {
            selectedTimeIndex = list.indexOf(selectTime)
        }
        if (selectedTimeIndex == -1) {
            selectedTimeIndex = 0
        }
        selectTime = list[selectedTimeIndex]
        selectedDate = times[selectedDateIndex].date
        selectedDay = times[selectedDateIndex].day
    }

    /**
     * Returns 144 labels for one day in 10-minute steps from the calendar's time, so a midnight
     * start gives 00:00, 00:10 … 23:50. The loop counts elapsed milliseconds instead of reading
     * the calendar, so the count stays 144.
     */
    private fun doDateTimeEntity4Date(calendar: Calendar): ArrayList<String> {
        val dateEntityList: ArrayList<String> = ArrayList()
        //开始时间
        var startTime = calendar.getTimeInMillis()
        //结束时间
        val endTime = startTime + 24 * 60 * 60 * 1000

        while (true) {
            if (startTime >= endTime) {
                break
            }
            val entity: String = hhmmFormat.format(calendar.getTime())
            dateEntityList.add(entity)
            calendar.add(Calendar.MINUTE, 10)
            startTime += 10 * 60 * 1000
        }
        return dateEntityList
    }

    private val times = ArrayList<DistributionTime>()

    inner class DateAdapter : RecyclerView.Adapter<DateAdapter.DateViewHolder>() {

        inner class DateViewHolder(binding: AppointmentTimeDataHolderBinding) :
            BaseViewHolder<AppointmentTimeDataHolderBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateViewHolder {
            return DateViewHolder(
                AppointmentTimeDataHolderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        override fun getItemCount() = times.size

        override fun onBindViewHolder(holder: DateViewHolder, position: Int) {
            val dt = times[position]
            holder.binding.tv.text = dt.day
            if (selectDate == position) {
                holder.binding.tv.setTextColor(resources.getColor(R.color.black_text_main))
                holder.binding.root
                    .setBackgroundColor(resources.getColor(R.color.transparent))
                holder.binding.root
                    .setBackgroundColor(resources.getColor(R.color.white))
            } else {
                holder.binding.tv.setTextColor(resources.getColor(R.color.grey_dark_text))
                holder.binding.root
                    .setBackgroundColor(resources.getColor(R.color.transparent))
            }
            // Both rows are marked changed before selectDate moves. RecyclerView rebinds them on
            // its next layout pass, after the new tab is set, so the old row loses its highlight
            // and the new row gains it.
            holder.binding.root.setOnClickListener {
                notifyItemChanged(selectDate)
                notifyItemChanged(position)
                selectDate = position
                // The time list's count and labels depend on selectDate, so the whole list is
                // refreshed; no committed field changes until a time is tapped.
                binding.rvTime.adapter?.notifyDataSetChanged()
            }
        }
    }

    inner class TimeAdapter : RecyclerView.Adapter<TimeAdapter.TimeViewHolder>() {

        inner class TimeViewHolder(binding: AppointmentTimeTimeHolderBinding) :
            BaseViewHolder<AppointmentTimeTimeHolderBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeViewHolder {
            return TimeViewHolder(
                AppointmentTimeTimeHolderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        override fun getItemCount() = times[selectDate].times.size

        override fun onBindViewHolder(holder: TimeViewHolder, position: Int) {
            val time = times[selectDate].times[position]
            holder.binding.tvTime.text = time
            // Tapping commits the viewed tab as the chosen day together with this slot. The
            // previous and new rows are both notified, so only the new row shows the mark.
            holder.binding.root.setOnClickListener {
                val dt = times[selectDate]
                notifyItemChanged(selectedTimeIndex)
                notifyItemChanged(position)
                selectedDay = dt.day
                selectTime = dt.times[position]
                selectedTimeIndex = position
                selectedDateIndex = selectDate
                selectedDate = dt.date
            }

            // Requiring selectedDateIndex to match the viewed tab keeps the mark off the same slot
            // index on the other day.
            if (selectedTimeIndex == position && selectedDateIndex == selectDate) {
                holder.binding.tvTime.setTextColor(resources.getColor(R.color.blue_text))
                holder.binding.lvSelect.visibility = View.VISIBLE
            } else {
                holder.binding.tvTime.setTextColor(resources.getColor(R.color.black_text_main))
                holder.binding.lvSelect.visibility = View.GONE
            }
        }
    }

    fun show(
        manager: FragmentManager,
        callback: ((
            ok: Boolean,
            date: String,
            day: String,
            time: String,
            dialog: SelectTimeDialog
        ) -> Unit)?
    ) {
        super.show(manager, "SelectTimeDialog")
        this.callback = callback
    }

}
