/*
 * Shows a full-screen dialog that loads the coupons for a payment amount, lets the user pick one
 * coupon or none, and returns the pick through a callback. The caller first calls show with a
 * callback and the currently chosen log_id. fetchData then requests the list using the "payFee"
 * argument, and onResponse fills coupons with a no-coupon row whose log_id is "0", then the usable
 * coupons, then the unusable ones. The adapter picks each row's layout from its position and
 * coupon_type, and highlights the row whose log_id equals selectCouponId. Tapping a selectable row
 * updates the shared selection state; OK hands selectCoupon to the callback.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.base.BaseViewHolder
import com.evsatro.runfast.databinding.ItemSelectCouponBinding
import com.evsatro.runfast.databinding.ItemSelectCouponOffBinding
import com.evsatro.runfast.databinding.SelectCouponDialogBinding
import com.evsatro.runfast.databinding.SelectCouponDialogNotBinding
import com.evsatro.runfast.model.Coupon
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.evsatro.runfast.ui.sendOrder.SelectCouponActivity
import com.evsatro.runfast.utils.CommonUtils
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call
import okhttp3.Request

class SelectCouponDialog : BaseDialogFragment<SelectCouponDialogBinding>() {

    /**
     * Set by show and invoked only from the OK button, so cancelling never reports a choice.
     */
    var callback: ((Coupon) -> Unit)? = null

    private val coupons: MutableList<Coupon> = mutableListOf()
    private val couponAdapter: CouponAdapter = CouponAdapter()
    /**
     * Holds the result given to the callback. Until a row is tapped it is only this placeholder,
     * whose log_id show overwrites. For example, show(manager, "12", cb) followed straight away by
     * OK gives cb a Coupon with log_id "12" and every other field left at its default.
     */
    private var selectCoupon = Coupon().apply { log_id = "0" }//默认不使用优惠券
    /**
     * Highlight key compared with each row's log_id. Its initial "" matches no row until show
     * assigns it.
     */
    private var selectCouponId = ""

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): SelectCouponDialogBinding {
        return SelectCouponDialogBinding.inflate(inflater,container,false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog_FullScreen)
    }

    override fun initVariables() {
        binding.rvCoupon.layoutManager = LinearLayoutManager(context)
        binding.rvCoupon.adapter = couponAdapter

        binding.tvCancel.setOnClickListener { dismiss() }
        // The dialog is dismissed before the callback runs, so the callback sees the dialog
        // already on its way out.
        binding.tvOk.setOnClickListener {
            dismiss()
            callback?.invoke(selectCoupon)
        }
    }

    /**
     * Sends the "payFee" argument as primary_merchant_pay_fee. The progress dialog opens in
     * onBefore and closes in onAfter, so it closes whichever of onError or onResponse runs.
     */
    private fun getUseCoupons() {
        OkHttpUtils.get().url(UrlConstants.GET_USE_COUPONS)
            .addParams("primary_merchant_pay_fee", arguments?.getString("payFee"))
            .tag(SelectCouponActivity::class.java)
            .build()
            .execute(object : JSONCallBack() {
                override fun onBefore(request: Request, id: Int) {
                    super.onBefore(request, id)
                    showProgressDialog()
                }

                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    dismissProgressDialog()
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    CommonUtils.toast("网络异常")
                }

                override fun onResponse(response: JSONObject?, id: Int) {
                    val start = System.currentTimeMillis()
                    Log.d("SelectCouponDialog", start.toString())
                    // The checks run in order: a null body and a code other than 200 each show
                    // only a toast and leave the list unchanged, so only the third branch adds
                    // rows.
                    when {
                        response == null ->
                            CommonUtils.toast("网络异常")
                        response.getIntValue("code") != 200 ->
                            CommonUtils.toast(response.getString("message"))
                        else -> {
                            val data = response.getJSONObject("data")
                            val useful = JSON.parseArray(data.getString("useful"),Coupon::class.java)
                            // Sets coupon_type on each coupon so getItemViewType can tell the two
                            // groups apart: "1" marks a usable coupon and "0" an unusable one.
                            for (coupon in useful) {coupon.coupon_type = "1"}
                            val unuseful = JSON.parseArray(data.getString("un_useful"),Coupon::class.java)
                            for (coupon in unuseful) {coupon.coupon_type = "0"}
                            // Adds the no-coupon row first, at position 0, with log_id "0" so that
                            // it matches the default selection id.
                            coupons.add(Coupon().apply { log_id = "0" })
                            coupons.addAll(useful)
                            coupons.addAll(unuseful)
                            couponAdapter.notifyDataSetChanged()
                        }
                    }


                    // Logs how many milliseconds the response handling took, as measured from
                    // start.
                    Log.d("SelectCouponDialog", (System.currentTimeMillis() - start).toString())
                }
            })
    }

    override fun fetchData() {
        getUseCoupons()
    }

    /**
     * The id is stored both as the highlight key and as the placeholder result's log_id. Passing
     * "0" therefore preselects the no-coupon row.
     */
    fun show(manager: FragmentManager, selectCoupon: String, callback: ((Coupon) -> Unit)) {
        super.show(manager, "select_coupon")
        this.callback = callback
        selectCouponId = selectCoupon
        this.selectCoupon.log_id = selectCouponId
    }

    inner class CouponAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): RecyclerView.ViewHolder {
            // View type -1 is the no-coupon row and 0 is an unusable coupon; any other value falls
            // to the usable layout.
            return when (viewType) {
                -1 -> CouponNotUserHolder(
                    SelectCouponDialogNotBinding.inflate(LayoutInflater.from(parent.context),
                        parent,false))
                0 -> CouponUnUsefulHolder(
                        ItemSelectCouponOffBinding.inflate(LayoutInflater.from(context),parent,false)
                    )
                else -> CouponUsefulHolder(
                        ItemSelectCouponBinding.inflate(LayoutInflater.from(context),parent,false)
                    )
            }
        }

        // The first row is the "no coupon" option; other rows use coupon_type ("1" usable, "0" unusable)
        override fun getItemViewType(position: Int): Int {
            // With rows [no-coupon, A with type "1", B with type "0"], this returns -1, 1 and 0.
            // Position 0 never reaches parseInt, while any other row whose coupon_type is not
            // numeric makes parseInt throw.
            return when(position) {
                0 -> -1
                else -> Integer.parseInt(coupons[position].coupon_type)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each holder class receives the coupon at its own position, so the no-coupon holder
            // binds coupons[0].
            when(holder) {
                is CouponUsefulHolder -> holder.bind(coupons[position])
                is CouponUnUsefulHolder -> holder.bind(coupons[position])
                is CouponNotUserHolder -> holder.bind(coupons[position])
            }
        }

        /**
         * Includes the no-coupon row, so the count is zero only until a successful response
         * arrives.
         */
        override fun getItemCount() = coupons.size

        inner class CouponUsefulHolder(binding: ItemSelectCouponBinding) :
                BaseViewHolder<ItemSelectCouponBinding>(binding) {
            fun bind(coupon: Coupon) {
                binding.tvTitle.text = coupon.title
                binding.tvAmount.text = coupon.amount
                binding.tvMaxAmountDesc.text = coupon.max_amount_desc
                binding.tvNum.text = " x${coupon.num}"
                binding.tvTimeDesc.text = "同一订单仅可使用一张优惠券"
                binding.tvExpireDesc.text = coupon.expire_desc

                // A row shows as selected only when its log_id equals selectCouponId, so at most
                // one row with a given id is highlighted.
                if (TextUtils.equals(selectCouponId, coupon.log_id)) {
                    binding.llContent.setBackgroundResource(R.drawable.bg_corner_8dp_solid_white_stroke_main)
                    binding.ivSelect.setImageResource(R.drawable.select_on)
                } else {
                    binding.llContent.setBackgroundResource(R.drawable.bg_corner_8dp_solid_white_stroke_grey)
                    binding.ivSelect.setImageResource(R.drawable.select_off)
                }

                // Updates both the id and the result object, then rebinds every row so the
                // previously highlighted row goes back to grey.
                binding.llContent.setOnClickListener {
                    selectCouponId = coupon.log_id
                    selectCoupon = coupon
                    notifyDataSetChanged()
                }

                // Chooses the unit label from coupon.type: "1" shows 折, "2" shows 元, and any other
                // value leaves the label empty.
                binding.tvCouponType.text = when (coupon.type) {
                    "1" -> "折"
                    "2" -> "元"
                    else -> ""
                }
            }
        }

        /**
         * Sets no click listener and no selected state, so unusable coupons can be seen, along
         * with unuseful_reason, but never chosen.
         */
        inner class CouponUnUsefulHolder(binding: ItemSelectCouponOffBinding) :
                BaseViewHolder<ItemSelectCouponOffBinding>(binding) {
            fun bind(coupon: Coupon) {
                binding.tvTitle.text = coupon.title
                binding.tvAmount.text = coupon.amount
                binding.tvMaxAmountDesc.text = coupon.max_amount_desc
                binding.tvNum.text = " x${coupon.num}"
                binding.tvTimeDesc.text = "同一订单仅可使用一张优惠券"
                binding.tvExpireDesc.text = coupon.expire_desc
                binding.tvUnusefulReason.text = coupon.unuseful_reason

                binding.tvCouponType.text = when (coupon.type) {
                    "1" -> "折"
                    "2" -> "元"
                    else -> ""
                }
            }
        }

        /**
         * Uses the same highlight and tap logic as usable rows. Tapping it sets selectCoupon to
         * the row whose log_id is "0", which the callback receives as the no-coupon choice.
         */
        inner class CouponNotUserHolder(binding: SelectCouponDialogNotBinding) :
            BaseViewHolder<SelectCouponDialogNotBinding>(binding) {
            fun bind(coupon: Coupon) {
                if (TextUtils.equals(selectCouponId, coupon.log_id)) {
                    binding.llContent.setBackgroundResource(R.drawable.bg_corner_8dp_solid_white_stroke_main)
                    binding.ivSelect.setImageResource(R.drawable.select_on)
                } else {
                    binding.llContent.setBackgroundResource(R.drawable.bg_corner_8dp_solid_white_stroke_grey)
                    binding.ivSelect.setImageResource(R.drawable.select_off)
                }

                binding.llContent.setOnClickListener {
                    selectCouponId = coupon.log_id
                    selectCoupon = coupon
                    notifyDataSetChanged()
                }
            }
        }
    }
}
