/*
 * Shows one RecyclerView row per calendar month between two dates and keeps the selection as a
 * start day plus an optional end day. init cuts both dates to midnight and fills months. Each row
 * builds a 6×7 grid whose cells call onDayClicked, which updates the range, tells the listener and
 * rebinds every row. selectedDates, isSelected and clearSelection all read the same start/end pair
 * and treat a missing end as a one-day selection.
 */
package com.evsatro.runfast.views.rangedatepicker

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatro.runfast.R
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Date

/**
 * 按月纵向排列的日历，可选单日或一段日期。init(最早, 最晚) 之后才可选择，
 * 最早、最晚两天都可选；RANGE 模式下第一次点击为开始日，第二次点击（不早于开始日）为结束日，
 * 再次点击重新开始。selectedDates 为选中的每一天（按日期先后）。
 */
class CalendarPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    enum class SelectionMode { SINGLE, RANGE }

    interface OnDateSelectedListener {
        fun onDateSelected(date: Date)
        fun onDateUnselected(date: Date)
    }

    /**
     * init returns this so the mode can be chained. Changing the mode drops the current selection,
     * with an unselect callback for each of its days.
     */
    inner class FluentInitializer {
        fun inMode(mode: SelectionMode): FluentInitializer {
            selectionMode = mode
            clearSelection()
            monthAdapter.notifyDataSetChanged()
            return this
        }
    }

    private var selectionMode = SelectionMode.SINGLE
    private var minDay: Calendar? = null
    private var maxDay: Calendar? = null
    private val months = ArrayList<Calendar>()
    /**
     * A null rangeStart means nothing is selected; rangeEnd is set only in RANGE mode, after a
     * second click.
     */
    private var rangeStart: Calendar? = null
    private var rangeEnd: Calendar? = null
    private var listener: OnDateSelectedListener? = null
    private val monthAdapter = MonthAdapter()

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = monthAdapter
    }

    fun init(minDate: Date, maxDate: Date): FluentInitializer {
        // Equal dates are allowed and give a one-day calendar.
        require(!minDate.after(maxDate)) { "minDate must not be after maxDate" }
        minDay = dayOf(minDate)
        maxDay = dayOf(maxDate)
        months.clear()
        // Months step from the first of minDay's month while not after maxDay: 15 Jan to 3 Mar
        // gives January, February and March.
        val month = (minDay!!.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        while (!month.after(maxDay)) {
            months.add(month.clone() as Calendar)
            month.add(Calendar.MONTH, 1)
        }
        // A new init discards the old selection and fires onDateUnselected for each of its days.
        clearSelection()
        monthAdapter.notifyDataSetChanged()
        return FluentInitializer()
    }

    fun setOnDateSelectedListener(listener: OnDateSelectedListener?) {
        this.listener = listener
    }

    /**
     * Walks day by day from start to end inclusive, so a range from the 3rd to the 5th yields
     * three dates.
     */
    val selectedDates: List<Date>
        get() {
            val start = rangeStart ?: return emptyList()
            val end = rangeEnd ?: start
            val result = ArrayList<Date>()
            val day = start.clone() as Calendar
            while (!day.after(end)) {
                result.add(day.time)
                day.add(Calendar.DAY_OF_MONTH, 1)
            }
            return result
        }

    private fun clearSelection() {
        // The old days are read before the fields are cleared, so the listener hears each of them
        // after the selection is already empty.
        val old = selectedDates
        rangeStart = null
        rangeEnd = null
        old.forEach { listener?.onDateUnselected(it) }
    }

    /**
     * False before init. Both bounds are inclusive, and init sets minDay and maxDay together.
     */
    private fun isSelectable(day: Calendar): Boolean =
        minDay != null && !day.before(minDay) && !day.after(maxDay)

    private fun onDayClicked(day: Calendar) {
        if (!isSelectable(day)) return
        val start = rangeStart
        // A click extends the range only in RANGE mode, with a start, no end yet, and a day not
        // before the start. Otherwise the selection restarts at the clicked day: clicking the 3rd
        // after a start on the 5th makes the 3rd the new start.
        if (selectionMode == SelectionMode.RANGE && start != null && rangeEnd == null && !day.before(start)) {
            rangeEnd = day
        } else {
            clearSelection()
            rangeStart = day
        }
        // The listener hears only the clicked day, both for a new start and for an end; the days
        // in between are not reported.
        listener?.onDateSelected(day.time)
        // Every month row is rebound, because a range can span several months.
        monthAdapter.notifyDataSetChanged()
    }

    private fun isSelected(day: Calendar): Boolean {
        val start = rangeStart ?: return false
        val end = rangeEnd ?: start
        return !day.before(start) && !day.after(end)
    }

    /**
     * Cutting to midnight lets before/after compare whole days among minDay, maxDay, the range and
     * the grid cells.
     */
    private fun dayOf(date: Date): Calendar = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private class MonthHolder(val root: LinearLayout, val title: TextView, val cells: List<TextView>) :
        ViewHolder(root)

    private inner class MonthAdapter : Adapter<MonthHolder>() {

        override fun getItemCount(): Int = months.size

        /**
         * Each holder builds its title and 42 cells in code. That is enough for a 31-day month
         * that starts on Saturday, which needs 6 + 31 = 37 cells.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder {
            val density = parent.resources.displayMetrics.density
            val root = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
            }
            val title = TextView(parent.context).apply {
                gravity = Gravity.CENTER
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 0, 0, (8 * density).toInt())
            }
            root.addView(title)
            val cells = ArrayList<TextView>()
            repeat(6) {
                val row = LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL }
                repeat(7) {
                    val cell = TextView(parent.context).apply {
                        gravity = Gravity.CENTER
                        textSize = 14f
                        layoutParams = LinearLayout.LayoutParams(0, (40 * density).toInt(), 1f)
                    }
                    row.addView(cell)
                    cells.add(cell)
                }
                root.addView(row)
            }
            return MonthHolder(root, title, cells)
        }

        override fun onBindViewHolder(holder: MonthHolder, position: Int) {
            val month = months[position]
            holder.title.text = "${month.get(Calendar.YEAR)}年${month.get(Calendar.MONTH) + 1}月"
            // Column 0 is Sunday. A month whose first day is Wednesday gets offset 4 - 1 = 3, so
            // cell 3 shows day 1.
            val offset = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
            val daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH)
            holder.cells.forEachIndexed { index, cell ->
                val dayOfMonth = index - offset + 1
                // Cells before day 1 or after the month's last day are blanked and made
                // unclickable, because a recycled holder may still carry an old listener.
                if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                    cell.text = ""
                    cell.setBackgroundColor(Color.TRANSPARENT)
                    cell.setOnClickListener(null)
                    cell.isClickable = false
                    return@forEachIndexed
                }
                // The clone keeps the row calendar's midnight time, so comparisons with the bounds
                // and the range stay exact.
                val day = (month.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, dayOfMonth) }
                cell.text = dayOfMonth.toString()
                val selected = isSelected(day)
                cell.setBackgroundColor(if (selected) ContextCompat.getColor(context, R.color.main) else Color.TRANSPARENT)
                cell.setTextColor(
                    when {
                        selected -> Color.WHITE
                        isSelectable(day) -> Color.parseColor("#333333")
                        else -> Color.parseColor("#CCCCCC")
                    }
                )
                // Days outside the bounds still get a listener; onDayClicked rejects them through
                // isSelectable.
                cell.setOnClickListener { onDayClicked(day) }
            }
        }
    }
}
