/*
 * Shows the order-count packages for sale in a grid, lets the user pick one, and starts payment
 * for it. fetchData first shows the cached merchant balance, then loads packages and fresh
 * merchant info through RetrofitWrap on the io scheduler and handles the results on the main
 * thread. The packages list and selectPackageId are shared: getPackages resets the selection to
 * the first package, card clicks in the adapter change it, and the recharge button reads it. When
 * payment returns RESULT_OK, both requests run again and a GET_MERCHANT_INFO event is posted on
 * EventBus.
 */
package com.evsatro.runfast.ui.orderCount

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.CountRechargeActivityBinding
import com.evsatro.runfast.databinding.CountRechargeItemBinding
import com.evsatro.runfast.global.EventAction
import com.evsatro.runfast.global.GlobalVariables
import com.evsatro.runfast.model.CountPackage
import com.evsatro.runfast.model.Merchant
import com.evsatro.runfast.model.MessageEvent
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.ui.dialog.SimpleDialog
import com.evsatro.runfast.ui.merchantReserves.PaySuccessActivity
import com.evsatro.runfast.utils.GridSpaceItemDecoration
import com.evsatro.runfast.utils.TimeUtils
import com.evsatro.runfast.utils.px
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class CountRechargeActivity : BaseActivityNoP<CountRechargeActivityBinding>(), View.OnClickListener {

    private val packages: MutableList<CountPackage> = mutableListOf()
    private lateinit var adapter: Adapter

    /**
     * Id of the highlighted package. It stays empty until packages load, and both the adapter and
     * the recharge button compare it against each CountPackage.id.
     */
    private var selectPackageId: String = ""

    override fun getViewBinding(): CountRechargeActivityBinding {
        return CountRechargeActivityBinding.inflate(layoutInflater)
    }


    override fun initView() {
        binding.tvTitle.text = "第三方订单条数购买"

        binding.llCountDetail.setOnClickListener(this)
        binding.btnRecharge.setOnClickListener(this)
        binding.btnInfo.setOnClickListener(this)

        binding.recyclerView.addItemDecoration(GridSpaceItemDecoration(3, 5.px, 15.px))

        loadButtonText()
    }

    override fun initVariables() {
        adapter = Adapter()
        binding.recyclerView.adapter = adapter
    }

    /**
     * The cached GlobalVariables.merchant fills the balance right away, so something shows before
     * getInfo answers; getMerchantInfo overwrites it on success.
     */
    override fun fetchData() {
        binding.tvPackageBalance.text = GlobalVariables.merchant?.package_balance

        getPackages()
        getMerchantInfo()
    }

    private fun loadButtonText() {
        // Epoch seconds, so order_free_time is read as a seconds timestamp.
        val current = System.currentTimeMillis() / 1000

        val freeTime = GlobalVariables.merchant?.order_free_time?.toLong() ?: 0L

        // Buy options show only once the free period has passed, and with no merchant freeTime is
        // 0, so they show. When freeTime equals current, neither strict comparison holds: the
        // options are hidden but the button still gets the plain purchase label.
        binding.llBuyOptions.visibility = if (freeTime < current) View.VISIBLE else View.GONE
        if (freeTime > current) {
            binding.btnRecharge.text = "限时免费活动至%s".format(TimeUtils.getYMDHMSDate(freeTime))
        } else {
            binding.btnRecharge.text = "立即购买"
        }
    }

    private fun getPackages() {

        val subscriber = object : ApiSubscriber<List<CountPackage>>() {

            override fun onStart() {
                super.onStart()

                showProgressDialog()
            }

            override fun onFinish() {
                super.onFinish()

                dismissProgressDialog()
            }

            override fun onSuccess(res: List<CountPackage>) {
                // The list is replaced as a whole and the selection resets to the first package,
                // so a reload after payment drops any earlier pick. On an empty result the old
                // selectPackageId is kept.
                packages.clear()

                packages.addAll(res)

                if (packages.isNotEmpty()) {
                    selectPackageId = packages.first().id
                }

                // adapter is lateinit, so initVariables must have run before this callback fires.
                adapter.notifyDataSetChanged()
            }
        }

        val disposable = RetrofitWrap.api.getPackages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(subscriber)

        composite.add(disposable)


    }


    private fun getMerchantInfo() {

        val subscriber = object : ApiSubscriber<Merchant>() {
            override fun onSuccess(res: Merchant) {

                GlobalVariables.merchant = res
                binding.tvPackageBalance.text = GlobalVariables.merchant?.package_balance
                // 免费期随新的商户信息刷新
                loadButtonText()
            }

            // Failure is ignored: no progress dialog is shown for this request, and the balance
            // keeps its cached value.
            override fun onFail(error: NetErrorException) {
            }
        }
        val disposable = RetrofitWrap.api.getInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(subscriber)

        composite.add(disposable)


    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_count_detail -> {
                startActivity(Intent(this, CountDetailActivity::class.java))
            }

            R.id.btn_recharge -> {
                val text = binding.btnRecharge.text.toString()
                // The free-period label set in loadButtonText starts with this prefix, so during a
                // free period the button does nothing.
                if (text.startsWith("限时免费")) {
                    return
                }

                // If nothing matches, for example when packages never loaded, cp is null and both
                // extras are sent as null.
                val cp = packages.findLast {
                    it.id == selectPackageId
                }

                val money = cp?.package_price
                val packageId = cp?.id

                val intent = Intent(this, CountPayOnlineActivity::class.java)
                intent.putExtra("money", money)
                intent.putExtra("package_id", packageId)

                // onActivityResult checks this request code, so data is refreshed only when this
                // payment flow returns RESULT_OK.
                startActivityForResult(intent, PaySuccessActivity.PAY)
            }

            R.id.btn_info -> {
                val builder = SimpleDialog.Builder()

                builder.setTitle("规则说明")
                builder.setMessage("发单条数仅适用于发往三方配送")

                val listener = object : SimpleDialog.OnClickListener {
                    override fun onClick(dialogFragment: DialogFragment) {
                        dialogFragment.dismiss()
                    }
                }

                builder.setPositiveButton("我知道了", listener)

                builder.show(this)
            }

            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            if (requestCode == PaySuccessActivity.PAY) {

                getMerchantInfo()
                getPackages()

                // Asks other EventBus subscribers to reload merchant info as well.
                EventBus.getDefault().post(MessageEvent(EventAction.GET_MERCHANT_INFO))
            }
        }
    }

    /**
     * Binds one card per package. Selection styling depends on selectPackageId, so any change to
     * it needs a full rebind.
     */
    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = CountRechargeItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cp = packages[position]
            holder.binding.tvCount.text = cp.package_total
            holder.binding.tvMoney.text = cp.package_price + "元"

            // Only package_type "1" shows the ivFirst badge; any other value hides it, which
            // resets recycled views.
            if (cp.package_type == "1") {
                holder.binding.ivFirst.visibility = View.VISIBLE
            } else {
                holder.binding.ivFirst.visibility = View.GONE
            }

            if (cp.id == selectPackageId) {
                val color = this@CountRechargeActivity.resources.getColor(R.color.main)
                holder.binding.cvContent.strokeColor = color
                holder.binding.tvCount.setTextColor(color)
                holder.binding.tvCountDesc.setTextColor(color)
                holder.binding.tvMoney.setTextColor(color)
            } else {
                // In Kotlin, hex literals above 0x7FFFFFFF are Long, so toInt() turns them into
                // the signed ARGB Int that these setters take.
                holder.binding.cvContent.strokeColor = 0xFFCCCCCC.toInt()
                holder.binding.tvCount.setTextColor(0xFF333333.toInt())
                holder.binding.tvCountDesc.setTextColor(0xFF333333.toInt())
                holder.binding.tvMoney.setTextColor(0xFF666666.toInt())
            }

            // cp is captured at bind time. The click selects it and rebinds every row, which
            // clears the old highlight.
            holder.binding.cvContent.setOnClickListener {
                selectPackageId = cp.id
                notifyDataSetChanged()

            }

        }

        override fun getItemCount(): Int {
            return packages.size
        }

        inner class ViewHolder(binding: CountRechargeItemBinding) :
            BaseViewHolder<CountRechargeItemBinding>(binding) {

        }

    }

}
