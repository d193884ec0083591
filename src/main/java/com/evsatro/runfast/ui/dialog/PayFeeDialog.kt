/*
 * Shows a full-screen breakdown of an order's fees, taken as strings from the fragment arguments.
 * initVariables wires the two dismiss controls, copies six values out of the Bundle into lateinit
 * fields and sets the fee-description link's visibility. fetchData then formats those fields into
 * the bound text views and maps the payment code to a label. fetchData reads fields that only
 * initVariables assigns, so it must run afterwards or the first lateinit read throws.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.PayFeeDialogBinding

class PayFeeDialog : BaseDialogFragment<PayFeeDialogBinding>() {
    private lateinit var primary_merchant_pay_fee: String
    private lateinit var tip: String
    private lateinit var coupon_amount: String
    private lateinit var pay_type: String
    private lateinit var merchant_pay_fee: String
    private lateinit var third_discount_money: String
    /**
     * Invoked when the fee-description text is tapped; while it is null, a tap does nothing.
     */
    var onFeeDescClick: (() -> Unit)? = null

    companion object {
        /**
         * Expects six fee strings under the same keys as the fields, plus the boolean
         * show_fee_desc.
         */
        fun newInstance(args: Bundle?): PayFeeDialog {
            val fragment = PayFeeDialog()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): PayFeeDialogBinding? {
        return PayFeeDialogBinding.inflate(inflater, container, false)
    }

    override fun initVariables() {
        binding.viewEmpty.setOnClickListener {
            dismiss()
        }
        binding.btnClose.setOnClickListener {
            dismiss()
        }
        // A missing key or null Bundle still yields a string, because toString on null gives
        // "null", so the label would read ¥null.
        primary_merchant_pay_fee = arguments?.getString("primary_merchant_pay_fee").toString()
        tip = arguments?.getString("tip").toString()
        coupon_amount = arguments?.getString("coupon_amount").toString()
        pay_type = arguments?.getString("pay_type").toString()
        merchant_pay_fee = arguments?.getString("merchant_pay_fee").toString()
        third_discount_money = arguments?.getString("third_discount_money").toString()
        // With no Bundle at all, this block is skipped and the link keeps its layout visibility.
        arguments?.let {
            // getBoolean returns false for an absent key, so a missing flag hides the link.
            if (it.getBoolean("show_fee_desc")) {
                binding.tvFeeDesc.visibility = View.VISIBLE
            } else {
                binding.tvFeeDesc.visibility = View.GONE
            }
        }
    }

    override fun fetchData() {
        binding.tvPrimaryMerchantPayFee.text = "¥$primary_merchant_pay_fee"
        binding.tvTips.text = "¥$tip"
        // The check is on exact text: "0" is shown plain, while "5" becomes red -¥5 and "0.00"
        // becomes red -¥0.00.
        if (coupon_amount == "0") {
            binding.tvCouponAmount.text = "¥$coupon_amount"
            binding.tvCouponAmount.setTextColor(resources.getColor(R.color.color_333333))
        } else {
            binding.tvCouponAmount.text = "-¥$coupon_amount"
            binding.tvCouponAmount.setTextColor(resources.getColor(R.color.red_text))
        }
        // The same exact-"0" rule as the coupon row applies here.
        if (third_discount_money == "0") {
            binding.tvActivityReduceAmount.text = "¥$third_discount_money"
            binding.tvActivityReduceAmount.setTextColor(resources.getColor(R.color.color_333333))
        } else {
            binding.tvActivityReduceAmount.text = "-¥$third_discount_money"
            binding.tvActivityReduceAmount.setTextColor(resources.getColor(R.color.red_text))
        }
        binding.tvMerchantPayFee.text = "¥$merchant_pay_fee"
        // Codes 1, 2, 3 and 5 map to fixed labels, and any other code, including "null" from a
        // missing argument, shows an empty label.
        binding.tvPayType.text = when (pay_type) {
            "1" -> "微信支付"
            "2" -> "事后结算"
            "3" -> "扣储备金"
            "5" -> "支付宝支付"
            else -> ""
        }
        // The callback is looked up at tap time, so one assigned after this line still fires.
        binding.tvFeeDesc.setOnClickListener {
            onFeeDescClick?.invoke()
        }
    }


}
