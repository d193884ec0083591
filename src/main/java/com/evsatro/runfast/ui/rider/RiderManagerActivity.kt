/*
 * Shows the paged rider list for management. fetchData feeds the view model's riderList flow into
 * a PagingDataAdapter, and the swipe-refresh spinner follows the adapter's refresh load state. The
 * view model's isEdit flag is shared state: the manage button flips it, the observer in
 * initVariables rebinds every row, and each bind reads it to pick edit controls and margins. Add,
 * edit, set-default and delete actions go through the view model, whose completion callback
 * refreshes the adapter, and binding the first row or choosing a default sets the activity result
 * with a "rider" extra.
 */
package com.evsatro.runfast.ui.rider

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.ActivityRiderManagerBinding
import com.evsatro.runfast.databinding.HolderRiderManagerBinding
import com.evsatro.runfast.model.Rider
import com.evsatro.runfast.ui.dialog.AddRiderInfoDialog
import com.evsatro.runfast.ui.dialog.SimpleDialog
import com.evsatro.runfast.utils.getPx
import kotlinx.coroutines.flow.collectLatest

/**
 * @description: 配送员信息管理
 */
class RiderManagerActivity : BaseActivityNoP<ActivityRiderManagerBinding>() {
    override fun getViewBinding() = ActivityRiderManagerBinding.inflate(layoutInflater)
    val viewModel: RiderManagerActivityViewModel by viewModels()
    /**
     * Created with the activity. It reads viewModel only while binding rows, so the lazy
     * viewModels() delegate is first touched after the activity is attached.
     */
    val adapter = Adapter()

    override fun initView() {
        binding.rlHead.tvTitle.text = "配送员信息"
        binding.rlHead.btnBack.setOnClickListener {
            finish()
        }
        binding.rvRider.layoutManager = LinearLayoutManager(this)
        binding.rvRider.adapter = adapter
        binding.btManager.setOnClickListener {
            // postValue hands the flipped flag to the main thread later, so the button text and
            // rows change after this click returns, through the observer in initVariables.
            viewModel.isEdit().postValue(!viewModel.isEdit().value!!)
        }
        binding.btAdd.setOnClickListener {
            AddRiderInfoDialog().apply {
                // The dialog is dismissed and the list reloaded only when the view model calls
                // back, so the dialog stays open until then.
                addCourierInfo { name, tel, isDefault ->
                    viewModel.addRider(name, tel, isDefault) {
                        dismiss()
                        adapter.refresh()
                    }
                }
            }.show(supportFragmentManager, "AddRiderInfoDialog")
        }
        binding.rvRefresh.setOnRefreshListener {
            adapter.refresh()
        }

        // Only the refresh state drives the spinner, so loading further pages while scrolling
        // never shows it, and an error just hides it.
        adapter.addLoadStateListener {
            when (it.refresh) {
                is LoadState.Loading -> {
                    binding.rvRefresh.isRefreshing = true
                }
                is LoadState.NotLoading -> {
                    binding.rvRefresh.isRefreshing = false
                }
                is LoadState.Error -> {
                    binding.rvRefresh.isRefreshing = false
                }
            }
        }

    }

    override fun initVariables() {
        viewModel.isEdit().observe(this) {
            // Edit mode is not part of Rider, so DiffUtil would see no change; a full rebind is
            // needed for every row to pick up the new flag.
            adapter.notifyDataSetChanged()
            if (it) {
                binding.btManager.text = "完成"
            } else {
                binding.btManager.text = "管理"
            }
        }
    }

    override fun fetchData() {
        lifecycleScope.launchWhenCreated {
            // collectLatest drops the previous submitData as soon as a newer PagingData arrives.
            viewModel.riderList.collectLatest {
                adapter.submitData(it)
            }
        }
    }

    inner class Adapter : PagingDataAdapter<Rider, Adapter.Holder>(object :
        DiffUtil.ItemCallback<Rider>() {
        override fun areItemsTheSame(oldItem: Rider, newItem: Rider): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Rider, newItem: Rider): Boolean {
            return oldItem == newItem
        }
    }) {

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // A null flag counts as not editing here and below.
            holder.binding.groupIsEdit.isVisible = viewModel.isEdit().value == true//是否在编辑模式
            (holder.binding.rootView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                bottomMargin = if (viewModel.isEdit().value == true) {
                    getPx(0)
                } else {
                    getPx(15)
                }
                holder.binding.rootView.layoutParams = this
            }

            val rider = getItem(position) ?: return
            val that = this@RiderManagerActivity
            // Whichever rider is at position 0 when that row binds becomes the RESULT_OK result,
            // so after a reload the new first rider replaces the one held before.
            if (position == 0) {
                with(that.intent) {
                    putExtra("rider", rider)
                    setResult(RESULT_OK, this)
                }
            }

            holder.binding.tvName.text = rider.courier_name
            holder.binding.tvPhone.text = rider.courier_tel
            holder.binding.rbDef.isChecked = rider.is_default == "1"
            // In edit mode, non-default rows show the radio button and the default row shows the
            // tvDef label instead. Outside edit mode neither is shown, and only tvSelect marks the
            // default.
            holder.binding.rbDef.isVisible =
                (rider.is_default != "1" && that.viewModel.isEdit().value == true)
            holder.binding.tvDef.isVisible =
                (!holder.binding.rbDef.isVisible && that.viewModel.isEdit().value == true)
            holder.binding.tvSelect.isVisible = rider.is_default == "1"
            // Listeners are set again on every bind, so a recycled holder always acts on the rider
            // it currently shows.
            holder.binding.rbDef.setOnClickListener {
                that.viewModel.setSelect(rider) {
                    that.setResult(RESULT_OK, that.intent.putExtra("rider", rider))
                    that.adapter.refresh()
                }
            }
            holder.binding.tvDelete.setOnClickListener {
                SimpleDialog.Builder()
                    .setTitle("提示")
                    .setMessage("确定要删除已选中的配送员信息吗?")
                    .setNegativeButton("取消") {
                        it.dismiss()
                    }.setPositiveButton("确定") {
                        it.dismiss()
                        // The list reloads only after the view model reports the deletion, while
                        // the result check below runs at once and does not wait for it.
                        that.viewModel.deleteRider(rider.id) {
                            that.adapter.refresh()
                        }
                        // When the default rider or the rider held as the result is deleted, the
                        // result becomes RESULT_CANCELED until the reloaded first row binds, though
                        // the intent keeps the rider extra already put in it.
                        if (rider.is_default == "1" || that.intent.getParcelableExtra<Rider>("rider")?.id == rider.id) {
                            that.setResult(RESULT_CANCELED, that.intent)
                        }
                    }.build().show(that.supportFragmentManager, "SimpleDialog")
            }
            // One handler serves both the edit icon and a tap anywhere on the row.
            val editRiderCallback: (View) -> Unit = {
                AddRiderInfoDialog().apply {
                    setRider(rider)
                    addCourierInfo { name, tel, isDefault ->
                        that.viewModel.editRider(rider.id, name, tel, isDefault) {
                            dismiss()
                            that.adapter.refresh()
                        }
                    }
                }.show(that.supportFragmentManager, "AddRiderInfoDialog")
            }
            holder.binding.ivEdit.setOnClickListener(editRiderCallback)
            holder.binding.rootView.setOnClickListener(editRiderCallback)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return HolderRiderManagerBinding
                .inflate(layoutInflater, parent, false).let {
                    Holder(it)
                }
        }

        override fun getItemCount(): Int {
            // The empty-state view is toggled as a side effect each time RecyclerView asks for the
            // count. For example, 0 loaded items shows tvNotData, and 3 hides it.
            val count = super.getItemCount()
            binding.tvNotData.isVisible = (count == 0)
            return count
        }

        inner class Holder(val binding: HolderRiderManagerBinding) :
            RecyclerView.ViewHolder(binding.root)
    }
}
