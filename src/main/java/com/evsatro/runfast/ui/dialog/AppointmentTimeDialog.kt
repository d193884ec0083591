/*
 * Shows a full-screen picker with two lists: the left one holds the dates from the activity-scoped
 * times LiveData, and the right one holds the time slots of the date being browsed. fetchData asks
 * the view model to load the times. Each emission redraws both lists and, while nothing has been
 * picked yet, sets the pick to the first slot of the first date. Tapping a date only changes which
 * slots are shown, while tapping a slot records the pick as a date string, a day label and a time
 * string. The OK, cancel and empty-area listeners pass those three strings, a confirm flag and the
 * dialog itself to callback.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.AppointmentTimeDataHolderBinding
import com.evsatro.runfast.databinding.AppointmentTimeDialogBinding
import com.evsatro.runfast.databinding.AppointmentTimeTimeHolderBinding
import com.evsatro.runfast.model.DistributionTime
import com.evsatro.runfast.ui.main.MainActivityViewModel

class AppointmentTimeDialog : BaseDialogFragment<AppointmentTimeDialogBinding>() {
    /**
     * Scoped to the host activity, so the times list and its loading belong to the activity's view
     * model and are shared with it rather than owned by this dialog.
     */
    val mainActivityViewModel: MainActivityViewModel by activityViewModels()

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): AppointmentTimeDialogBinding {
        return AppointmentTimeDialogBinding.inflate(inflater, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate because a DialogFragment style must be in place before its dialog is
        // created.
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun initVariables() {
        // The fragment is the lifecycle owner, so updates stop once it is destroyed; a null or
        // empty list returns early and leaves both lists as they were.
        mainActivityViewModel.times.observe(this) {
            if (it.isNullOrEmpty()) return@observe
            // 没有点选时，确定返回画成选中的第一天的第一个时间
            if (selectTime.isEmpty()) {
                selectedDate = it[0].date
                selectedDay = it[0].day
                selectTime = it[0].times.firstOrNull() ?: ""
            }
            // 更新选择状态的数据
            binding.rvDate.adapter?.notifyDataSetChanged()
            // Both adapters read the LiveData value directly at bind time, so a full refresh is
            // how they pick up a new list and new item counts.
            binding.rvTime.adapter?.notifyDataSetChanged()
        }
        // The adapters can be attached before any data arrives because their getItemCount returns
        // 0 until the LiveData has a value.
        binding.rvDate.layoutManager = LinearLayoutManager(context)
        binding.rvDate.adapter = DateAdapter()
        binding.rvTime.layoutManager = LinearLayoutManager(context)
        binding.rvTime.adapter = TimeAdapter()
        binding.apply {
            // Tapping the empty area reports the same way as cancel, with a false flag; none of
            // these listeners dismisses the dialog, which is handed to the callback instead.
            emptyView.setOnClickListener { callback?.invoke(false, selectedDate, selectedDay, selectTime, this@AppointmentTimeDialog) }
            tvOk.setOnClickListener {
                callback?.invoke(true, selectedDate, selectedDay, selectTime, this@AppointmentTimeDialog)
            }
            tvCancel.setOnClickListener {
                callback?.invoke(false, selectedDate, selectedDay, selectTime, this@AppointmentTimeDialog)
            }
        }
    }

    override fun fetchData() {
        mainActivityViewModel.loadTimes()
    }

    /**
     * Arguments are the confirm flag, date string, day label, time string and this dialog; the
     * listeners read this field when tapped, not when they are set.
     */
    var callback: ((Boolean, String, String, String, AppointmentTimeDialog) -> Unit)? = null
    fun show(
        manager: FragmentManager,
        callback: ((Boolean, String, String, String, AppointmentTimeDialog) -> Unit)?,
    ) {
        // The callback is stored after the show transaction is requested, and because the
        // listeners read the field only on a tap, they see the value set here.
        super.show(manager, "AppointmentTimeDialog")
        this.callback = callback
    }

    inner class TimeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class TimeViewHolder(binding: AppointmentTimeTimeHolderBinding) :
                BaseViewHolder<AppointmentTimeTimeHolderBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return TimeViewHolder(
                    AppointmentTimeTimeHolderBinding.inflate(
                            LayoutInflater.from(parent.context),
                            parent,
                            false
                    )
            )
        }

        override fun getItemCount(): Int {
            // Counts the slots of the browsed date (selectDate), not of the picked one; it returns
            // 0 before data arrives or when that date has no slot list.
            return mainActivityViewModel.times.value?.get(selectDate)?.times?.size ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as TimeViewHolder
            val time = mainActivityViewModel.times.value?.get(selectDate)?.times?.get(position) ?: return
            holder.binding.tvTime.text = time
            holder.binding.root.setOnClickListener {
                // Read again from the current LiveData value at tap time instead of reusing the
                // time captured at bind.
                val pickedTime =
                    ((mainActivityViewModel.times.value?.get(selectDate))?.times?.get(position)) ?: ""
                val dayDate = mainActivityViewModel.times.value?.get(selectDate)

                // The old row is notified before the fields change, but RecyclerView rebinds on
                // its next layout pass, so both rows redraw with the new pick; if the old pick was
                // under another date, the same index here just redraws unhighlighted.
                notifyItemChanged(selectedTimeIndex)
                notifyItemChanged(position)
                selectedDay = dayDate?.day ?: ""
                selectTime = pickedTime
                selectedTimeIndex = position
                // Example: the pick was date 0, slot 2; while browsing date 1, tapping slot 1 sets
                // selectedDateIndex to 1 and selectedTimeIndex to 1, so only that row passes the
                // check below.
                selectedDateIndex = selectDate
                selectedDate = dayDate?.date ?: ""



            }
            // Both indices must match, so a slot at the same position under a different date is
            // drawn unselected.
            if(selectedTimeIndex == position && selectedDateIndex == selectDate){
                holder.binding.tvTime.setTextColor(
                    this@AppointmentTimeDialog.resources.getColor(R.color.blue_text)
                )

                holder.binding.lvSelect.visibility = View.VISIBLE

            }else{
                holder.binding.tvTime.setTextColor(
                    this@AppointmentTimeDialog.resources.getColor(R.color.black_text_main)
                )
                holder.binding.lvSelect.visibility = View.GONE

            }
        }
    }

    /**
     * selectDate is the tab being browsed. The selected* fields hold the confirmed pick. Because
     * the indices start at 0, the first slot of the first date is drawn as picked before any tap,
     * and the strings passed to callback take that slot when the times arrive.
     */
    private var selectDate = 0
    /**
     * An empty string marks that nothing has been picked yet; the observer fills in the default
     * only in that state.
     */
    private var selectTime: String = ""

    private var selectedDateIndex = 0
    private var selectedTimeIndex = 0
    /**
     * Day label from the entry's day field, the same text the date tabs display; selectedDate
     * below holds the entry's date field.
     */
    private var selectedDay: String = ""
    private var selectedDate: String = ""
    inner class DateAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class DateViewHolder(binding: AppointmentTimeDataHolderBinding) :
                BaseViewHolder<AppointmentTimeDataHolderBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return DateViewHolder(
                    AppointmentTimeDataHolderBinding.inflate(
                            LayoutInflater.from(parent.context),
                            parent,
                            false
                    )
            )
        }

        override fun getItemCount(): Int {
            // One tab for each entry in the times list, or 0 before any data arrives.
            return mainActivityViewModel.times.value?.size ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as DateViewHolder
            mainActivityViewModel.times.value?.get(position)?.let { holder.binding.tv.text = it.day }
            if (selectDate == position) {
                holder.binding.tv.setTextColor(resources.getColor(R.color.black_text_main))
                holder.binding.root.setBackgroundColor(
                    resources.getColor(R.color.transparent)
                )
                holder.binding.root.setBackgroundColor(
                    resources.getColor(R.color.white)
                )
            } else {
                holder.binding.tv.setTextColor(
                    resources.getColor(R.color.grey_dark_text)
                )
                holder.binding.root.setBackgroundColor(
                    resources.getColor(R.color.transparent)
                )
            }
            // Switching tabs does not change the pick, so OK still reports the last tapped slot,
            // even if it belongs to another date.
            holder.binding.root.setOnClickListener {
                // Update selected date
                notifyItemChanged(selectDate) // 更新原来选中的项
                notifyItemChanged(position)   // 更新新选中的项
                selectDate = position
                // A full refresh is needed because the time list now reads a different date's
                // slots and its item count may change.
                binding.rvTime.adapter?.notifyDataSetChanged() // 刷新时间列表
            }
        }
    }
}
