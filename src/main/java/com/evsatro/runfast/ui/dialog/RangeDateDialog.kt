/*
 * Shows a full-screen calendar where the user picks a date range from the last day of 2015 up to
 * today, and returns the range as two yyyy-MM-dd strings. Callers create it through newInstance
 * and register a receiver with pickRangeDate. The confirm button reads the picker's selection,
 * formats its first and last dates, passes them on and dismisses.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.RangeDateDialogBinding
import com.evsatro.runfast.views.rangedatepicker.CalendarPickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class RangeDateDialog : BaseDialogFragment<RangeDateDialogBinding>() {

    companion object {
        fun newInstance(args: Bundle?): RangeDateDialog {
            val fragment = RangeDateDialog()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Receives the start and end strings; while it is null, confirming only dismisses.
     */
    private var pickRangeDate: ((start: String, end: String) -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): RangeDateDialogBinding = RangeDateDialogBinding.inflate(inflater, container, false)

    override fun initVariables() {
        val minDate = Calendar.getInstance()
        val maxDate = Calendar.getInstance()

        // Month 0 is January and day 0 rolls back to the previous day under the lenient Calendar,
        // giving 31 December 2015 at the current time of day.
        minDate.set(2016, 0, 0)
        binding.picker.init(minDate.time, maxDate.time)
            .inMode(CalendarPickerView.SelectionMode.RANGE)
        // Scrolls to the last adapter item, the one nearest today; if the adapter is null the
        // target is position 0.
        binding.picker.scrollToPosition((binding.picker.adapter?.itemCount ?: 1) - 1)
        binding.picker.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
            }

            override fun onDateUnselected(date: Date) {
            }
        })
        binding.tvCancel.setOnClickListener { dismiss() }
        binding.viewEmpty.setOnClickListener { dismiss() }
        binding.tvConfirm.setOnClickListener {
            val dates = binding.picker.selectedDates
            // An empty selection shows a toast and keeps the dialog open.
            if (dates.size < 1) {
                toast("请选择日期")
                return@setOnClickListener
            }
            // The first and last selected dates are the ends of the range; a single picked date
            // gives the same string as both start and end.
            val first = dates.first()
            val last = dates.last()
            val format = SimpleDateFormat("yyyy-MM-dd")
            val start = format.format(first)
            val end = format.format(last)
            pickRangeDate?.invoke(start, end)
            dismiss()
        }
    }

    /**
     * Stores the receiver for the chosen range; it has to be set before the user confirms for the
     * result to be delivered.
     */
    fun pickRangeDate(callback: (start: String, end: String) -> Unit) {
        this.pickRangeDate = callback
    }


    override fun fetchData() {

    }
}
