/*
 * Runs an "about us" screen. Its static parts are the title, app name, version and a contact
 * dialog. fetchData then starts three independent requests that fill the agreement list, the
 * team-auth block and the filing-number label. Each subscription is added to the base class's
 * composite, and results are delivered on the main thread. The agreement list is shared between
 * getAgreements, which replaces its contents, and the inner Adapter, which reads it directly.
 */
package com.evsatro.runfast.ui.setting

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.AboutUsActivityBinding
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.Agreement
import com.evsatro.runfast.model.FilingsNumberResult
import com.evsatro.runfast.model.TeamAuthBean
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.ui.agreement.AgreementActivity
import com.evsatro.runfast.ui.dialog.SimpleDialog
import com.evsatro.runfast.utils.CommonUtils
import com.evsatro.runfast.utils.throttleClicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AboutUsActivity : BaseActivityNoP<AboutUsActivityBinding?>() {
    /**
     * This is the adapter's only data source; it is read by position in onBindViewHolder and sized
     * in getItemCount.
     */
    private val agreements: MutableList<Agreement> = ArrayList<Agreement>()
    private val adapter = Adapter()

    override fun getViewBinding(): AboutUsActivityBinding {
        return AboutUsActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding!!.rlHead.tvTitle.setText("关于我们")

        binding?.apply {
            // Opens the fixed URL through ACTION_VIEW, so the system picks whichever app handles
            // web links.
            tvFilingsNumber.setOnClickListener {
                startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://beian.miit.gov.cn/")
                ))
            }
        }
    }

    override fun initVariables() {
        binding!!.tvVersion.setText(CommonUtils.getVersionName())
        binding!!.recyclerView.setLayoutManager(LinearLayoutManager(this))
        binding!!.recyclerView.setAdapter(adapter)

        binding!!.tvAppName.text = getString(R.string.app_name)
        // Replaces the plain version text set above with a "V" prefix, for example a version name
        // of 1.2.0 shows as "V1.2.0".
        binding!!.tvVersion.text = "V${CommonUtils.getVersionName()}"

        binding!!.llContactKf.throttleClicks {
            // Elvis binds tighter than !=, so a null or empty team phone both fall back to the
            // fixed number.
            val tel = if (GlobalVariables.merchant?.team?.team_tel ?: "" != "") {
                GlobalVariables.merchant?.team?.team_tel
            } else {
                "000-00000000"
            }
            // The dialog shows the chosen number, and its positive button dials that same number.
            SimpleDialog.Builder()
                .setTitle("联系客服")
                .setMessage(tel)
                .setPositiveButton("联系") { dialog ->
                    CommonUtils.call(this@AboutUsActivity, tel)
                }
                .show(this@AboutUsActivity)
        }

    }

    /**
     * The three requests run in parallel, and each one updates only its own views, so the order in
     * which they finish does not matter.
     */
    override fun fetchData() {
        getAgreements()
        getTeamAuth()
        getFilingsNumber()
    }

    private fun getAgreements() {
        composite.add(
            RetrofitWrap.api.getAgreements(
                null,
                GlobalVariables.merchant?.team?.team_id,
                "0",
                "1"
            ).subscribeOn(
                Schedulers.io()
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ApiSubscriber<List<Agreement>>() {
                    override fun onSuccess(res: List<Agreement>) {
                        // Replacing the contents rather than appending keeps repeated loads from
                        // duplicating rows.
                        agreements.clear()
                        agreements.addAll(res)
                        adapter.notifyDataSetChanged()
                    }
                }))
    }

    private fun getTeamAuth() {
        composite.add(RetrofitWrap.api.getTeamAuth(
            GlobalVariables.merchant
                ?.team?.team_id
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<TeamAuthBean>() {
                override fun onSuccess(res: TeamAuthBean) {
                    // Only a status of "1" shows the team block and wires its click; any other
                    // status leaves the block untouched.
                    if (res.status == "1") {
                        binding!!.llTeam.setVisibility(View.VISIBLE)
                        binding!!.llTeam.setOnClickListener {
                            val intent: Intent =
                                Intent(this@AboutUsActivity, TeamAuthActivity::class.java)
                            // The whole bean is passed to TeamAuthActivity under the key "data".
                            intent.putExtra("data", res)
                            startActivity(intent)
                        }

                        Glide.with(this@AboutUsActivity).load(CommonUtils.getImageUrl(res.photo))
                            .circleCrop().into(binding!!.ivLogoImage)
                    }
                }
            }))
    }

    /**
     * Binds one row per agreement; tapping a row opens AgreementActivity with that agreement's
     * type and title.
     */
    private inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder?>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_agreement, parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val agreement: Agreement = agreements[position]
            holder.tvTitle.setText(agreement.title)
            // The last agreement row hides its separator line; a reused holder gets it back.
            holder.viewLine.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener {
                val intent: Intent = Intent(this@AboutUsActivity, AgreementActivity::class.java)
                intent.putExtra("type", agreement.agreement_type)
                intent.putExtra("title", agreement.title)
                // An id of "0" is not forwarded, so in that case AgreementActivity receives no
                // "id" extra at all.
                if (agreement.id != "0") intent.putExtra("id", agreement.id)
                startActivity(intent)
            }
        }

        override fun getItemCount(): Int {
            return agreements.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The !! throws at bind time if item_agreement lacks either view id.
             */
            var tvTitle: TextView = itemView.findViewById<TextView>(R.id.tv_title)!!
            var viewLine: View = itemView.findViewById<View>(R.id.view_line)!!
        }
    }

    private fun getFilingsNumber() {
        composite.add(RetrofitWrap.api.getFilingsNumber()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<FilingsNumberResult>() {
                override fun onSuccess(res: FilingsNumberResult) {
                    // Elvis binds tighter than ==, so a null or empty filing number hides the
                    // label.
                    if (res.filings_number ?: "" == "") {
                        binding?.tvFilingsNumber?.visibility = View.GONE
                    } else {
                        binding?.tvFilingsNumber?.visibility = View.VISIBLE
                        binding?.tvFilingsNumber?.text = "APP备案号：${res.filings_number}"
                    }
                }

                // This override is empty and skips super.onFail, so the base subscriber's failure
                // handling does not run for this request.
                override fun onFail(error: NetErrorException) {

                }

            }))
    }
}
