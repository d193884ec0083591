/*
 * Looks up the teams linked to the "tel" argument and lets the user pick one, handing its
 * login_name to the selectTeam callback. initVariables must store tel before fetchData runs
 * checkMulti, which calls checkMultiTeam on the io scheduler and handles the result on the main
 * thread. On success the result is kept in teams and a new Adapter is attached, and each row shows
 * team_name and login_name. Tapping a row passes its login_name to the callback and dismisses the
 * dialog, and onDestroy disposes any request still running.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.MultiTeamDialogBinding
import com.evsatro.runfast.databinding.MultiTeamItemBinding
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.observers.ApiSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class MultiTeamDialog : BaseDialogFragment<MultiTeamDialogBinding>() {

    private lateinit var tel: String
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): MultiTeamDialogBinding {
        return MultiTeamDialogBinding.inflate(inflater, container, false)
    }

    override fun initVariables() {
        // Throws a NullPointerException when the "tel" argument is absent.
        this.tel = arguments?.getString("tel")!!
    }

    override fun fetchData() {
        binding.viewEmpty.setOnClickListener { dismiss() }
        binding.btnClose.setOnClickListener { dismiss() }
        checkMulti()
    }

    /**
     * This is assigned only in onSuccess, just before the Adapter is created, so getItemCount
     * never reads it unset.
     */
    private lateinit var teams: JSONArray

    private lateinit var adapter: Adapter

    /**
     * The progress dialog is shown from the subscriber's onStart hook and hidden from onFinish. If
     * onSuccess never runs, no adapter is attached and the list stays empty.
     */
    private fun checkMulti() {
        val disposable = RetrofitWrap.api.checkMultiTeam(tel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONArray>() {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }

                override fun onSuccess(res: JSONArray) {
                    // Qualified with this@MultiTeamDialog because the code runs inside the
                    // anonymous subscriber object.
                    this@MultiTeamDialog.teams = res
                    adapter = Adapter()
                    binding.recyclerView.adapter = adapter
                }
            })
        compositeDisposable.add(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A team request still on its way is dropped with the dialog.
        compositeDisposable.dispose()
    }

    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {
        inner class ViewHolder(binding: MultiTeamItemBinding) : BaseViewHolder<MultiTeamItemBinding>(binding)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                MultiTeamItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val obj = teams.getJSONObject(position)

            holder.binding.tvName.text = obj.getString("team_name")
            holder.binding.tvLoginName.text = obj.getString("login_name")

            holder.binding.llContent.setOnClickListener {
                // If no callback is set, tapping a row only dismisses the dialog.
                selectTeam?.invoke(obj.getString("login_name"))
                dismiss()
            }

        }

        override fun getItemCount(): Int = teams.size
    }

    private var selectTeam: ((String) -> Unit)? = null

    /**
     * Call this before the user taps a row; a callback set later still applies, because the tap
     * reads the field when it happens.
     */
    fun selectTeam(callback: (String) -> Unit) {
        this.selectTeam = callback
    }

    companion object {
        fun newInstance(args: Bundle): MultiTeamDialog {
            val fragment = MultiTeamDialog()
            fragment.arguments = args
            return fragment
        }
    }

}
