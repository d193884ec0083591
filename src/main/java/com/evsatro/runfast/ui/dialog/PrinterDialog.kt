/*
 * Lets the user pick one or both printers for an order and posts a print request. initVariables
 * sizes the window to full width with 30dp side padding, wires close and confirm, keeps a running
 * printer code from the two checkboxes and reads order_id. confirm refuses a zero code, otherwise
 * posts order_id and the code to the print endpoint and reports the outcome by toast.
 */
package com.evsatro.runfast.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.alibaba.fastjson.JSONObject
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.PrinterDialogBinding
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.evsatro.runfast.utils.CommonUtils
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call

class PrinterDialog : BaseDialogFragment<PrinterDialogBinding>() {
    /**
     * Possible values are 0 for none, 1 for the first only, 2 for the second only and 3 for both.
     * For example, ticking both and then unticking the first gives 0+1+2-1 = 2.
     */
    private var type = 0
    private var order_id: String? = ""

    companion object {
        fun newInstance(args: Bundle?): PrinterDialog {
            val dialog = PrinterDialog()
            dialog.arguments = args
            return dialog
        }
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): PrinterDialogBinding? {
        return PrinterDialogBinding.inflate(inflater, container, false)
    }

    override fun initVariables() {
        // The dialog and its window must already exist when this runs, otherwise either !! throws.
        val window = dialog!!.window!!
        window.setBackgroundDrawableResource(R.color.transparent)
        window.decorView.setPadding(CommonUtils.dp2px(30f), 0, CommonUtils.dp2px(30f), 0)
        val layoutParams = window.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams

        binding.ivClose.setOnClickListener { dismiss() }

        binding.btnConfirm.setOnClickListener { confirm() }

        // 打印机类型按勾选项累加：打印机1计1，打印机2计2
        binding.cbPrinter1.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                type += 1
            } else {
                type -= 1
            }
        }
        binding.cbPrinter2.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                type += 2
            } else {
                type -= 2
            }
        }

        // The arguments Bundle must be present, so newInstance(null) makes this line throw.
        order_id = arguments!!.getString("order_id")
    }

    override fun fetchData() {

    }

    private fun confirm() {
        // No request is sent while no printer is checked.
        if (type == 0) {
            CommonUtils.toast("请选择打印机类型")
            return
        }
        OkHttpUtils.post()
                .url(UrlConstants.PRINT_ORDER)
                .addParams("order_id", order_id)
                .addParams("type",type.toString())
                .build()
                .execute(object : JSONCallBack() {
                    // Only transport failures arrive here; server-side codes are handled in
                    // onResponse.
                    override fun onError(call: Call, e: Exception, id: Int) {
                        dismissProgressDialog()
                        CommonUtils.toast("网络异常")
                    }

                    override fun onResponse(response: JSONObject, id: Int) {
                        dismissProgressDialog()
                        // A delivered body still fails unless its code is 200, in which case the
                        // server's message is shown as is; only 200 reaches the success toast.
                        if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"))
                            return
                        }
                        CommonUtils.centerToast("加入队列成功")
                    }
                })
    }

}
