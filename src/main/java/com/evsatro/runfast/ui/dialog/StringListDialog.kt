/*
 * Shows a full-screen, frameless list of strings and reports which one the user picked. The caller
 * passes the list and a callback to show. The list is copied, and a cancel row is appended when
 * the view is set up. The inner adapter reads the field directly, so each row, the cancel row
 * included, is one list entry. Tapping any row, or the empty area around the list, dismisses the
 * dialog, but only rows from the caller's list invoke the callback.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.StringListDialogBinding
import com.evsatro.runfast.databinding.StringListHolderBinding

/**
 * The dialog keeps its own copy of the caller's list, to which initVariables appends the cancel
 * entry.
 */
class StringListDialog : BaseDialogFragment<StringListDialogBinding>() {
    private var stringList: MutableList<String> = ArrayList()
    /**
     * Receives the tapped text and its index in the caller's list; it is not called for the cancel
     * row or for a tap on the empty area.
     */
    var callback: ((text: String, position: Int) -> Unit)? = null

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): StringListDialogBinding {
        return StringListDialogBinding.inflate(inflater, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog_FullScreen)
    }

    override fun initVariables() {
        binding.rvList.layoutManager = LinearLayoutManager(context)
        val adapter = StringListAdapter()
        stringList.add("取消")
        binding.rvList.adapter = adapter
        binding.rvList.addItemDecoration(
            MyDividerItemDecoration(requireContext(), RecyclerView.VERTICAL)
        )

        //点击空白区域关闭弹窗
        binding.emptyView.setOnClickListener { dismiss() }
    }

    override fun fetchData() {

    }

    fun show(manager: FragmentManager, stringList: MutableList<String>, callback: (text: String, position: Int) -> Unit) {
        super.show(manager, this@StringListDialog.tag)
        // The copy keeps the appended cancel row out of the caller's list. Assigning it after
        // super.show still works because the show transaction is committed asynchronously, before
        // the dialog's view is built.
        this.stringList = stringList.toMutableList()
        this.callback = callback
    }


    inner class StringListAdapter : RecyclerView.Adapter<StringListAdapter.StringListViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StringListViewHolder {
            return StringListViewHolder(StringListHolderBinding.inflate(LayoutInflater.from(context), parent, false))
        }

        override fun getItemCount(): Int {
            return stringList.size
        }

        override fun onBindViewHolder(holder: StringListViewHolder, position: Int) {
            holder.binding.tv.text = stringList[position]
            holder.binding.root.setOnClickListener {
                // the last item is the cancel entry and only closes the dialog
                if (position < stringList.size - 1)
                    // With two caller entries there are three rows: tapping index 0 or 1 reports
                    // that index, while tapping index 2 only dismisses.
                    callback?.invoke(stringList[position], position)
                this@StringListDialog.dismiss()
            }
        }

        inner class StringListViewHolder(viewBinding: StringListHolderBinding) : BaseViewHolder<StringListHolderBinding>(viewBinding)
    }
}
