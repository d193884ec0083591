/*
 * Shows a full-screen payment dialog that the user cannot cancel by back press or outside tap; it
 * renders a QR code from a string, counts down a payment window and polls the server for the
 * payment result. The caller sets the listeners and calls show, which stores the inputs in the
 * arguments. onCreate reads them and starts a background loop that ticks once a second, polls on
 * every third tick, and stops on success, timeout or destroy. The type picks one of two polling
 * paths, an OkHttp request by log id or a Retrofit call by order id, and both end in the same
 * success handling. isRunning and isCheck are shared between that thread, the network callbacks
 * and the UI.
 */
package com.evsatro.runfast.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.king.zxing.util.CodeUtils
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.DialogQrPayBinding
import com.evsatro.runfast.network.RetrofitWrap
import com.evsatro.runfast.network.exception.NetErrorException
import com.evsatro.runfast.network.observers.ApiSubscriber
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack
import com.evsatro.runfast.network.okhttpUtils.UrlConstants
import com.evsatro.runfast.utils.CommonUtils
import com.evsatro.runfast.utils.ImageUtils
import com.zhy.http.okhttp.OkHttpUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import kotlin.concurrent.thread
import okhttp3.Call

class QrPayDialog : BaseDialogFragment<DialogQrPayBinding>() {

    /**
     * Text encoded into the QR image; null is encoded as an empty string.
     */
    private var qrUrl: String? = null
    private var payMoney = ""
    private var logId = ""
    /**
     * True while the countdown loop runs; the loop, the network callbacks and the OK button all
     * read or clear it, so it is volatile for visibility across threads.
     */
    @Volatile
    var isRunning = false
    /**
     * "2" sends status checks to the order-id call; any other value uses the pay-log request.
     */
    private var type = "1"
    @Volatile
    private var isCheck = false
    /**
     * Remaining seconds, decremented once per loop pass.
     */
    private var time = 900 //支付时间 15分钟

    private val format = SimpleDateFormat("mm:ss")

    /**
     * Holds the Retrofit subscription made by the order-id check.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogQrPayBinding {
        return DialogQrPayBinding.inflate(inflater, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        setCancelable(false)
        // Read back from the arguments, so a dialog recreated by the system pays the same.
        qrUrl = arguments?.getString("qrUrl")
        payMoney = arguments?.getString("payMoney") ?: ""
        logId = arguments?.getString("logId") ?: ""
        type = arguments?.getString("type") ?: "1"
        // isRunning is set inside the new thread, so this check only skips starting when a loop is
        // already marked running.
        if (!isRunning) {
            thread {
                isRunning = true
                while (isRunning) { //后台进程判断是否支付成功
                    try {
                        // time starts at 900, so the first check runs at once, then at 897, 894
                        // and so on, about every three seconds; checkPayLogStatus returns early if
                        // the previous request is still open.
                        if (time % 3 == 0) { //每三秒获取支付是否成功
                            checkPayLogStatus()
                        }
                        if (time <= 0) {
                            // At zero the loop ends and the UI switches to the retry state;
                            // posting to tvTime runs the view updates on the main thread.
                            isRunning = false
                            binding.tvTime.post {
                                binding.tvState.text = "支付时间过长，请重新支付"
                                binding.tvTime.text = ""
                                binding.btOk.text = "重新支付"
                            }
                        } else {
                            binding.tvTime.post {
                                // Seconds are turned into milliseconds for the mm:ss pattern, e.g.
                                // 900 is passed as 900000.
                                binding.tvTime.text = format.format(time * 1000)
                            }
                        }
                        time--
                        Thread.sleep(1000)
                    } catch (e: Exception) {
                        // A failed pass is printed and the loop goes on with the next pass.
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Gets !isRunning when OK is pressed without a confirmed payment: false while the countdown
     * runs, true after it has stopped.
     */
    var onOkButtonClickListener: ((Boolean) -> Unit)? = null

    /**
     * Fired when a status check returns any status other than "-1".
     */
    var onPaySuccessListener: (() -> Unit)? = null

    //检查支付状态 - 订单ID
    private fun checkPayLogStatusByOrderId(callBack: ((Boolean) -> Unit)? = null) {
        // Queries the status for logId on an io thread. Status "-1" means unpaid and reports
        // false. Any other status stops the loop, fires the success listener, posts dismiss to the
        // main thread and reports true. A failure shows a toast and reports false, and both
        // outcomes clear isCheck.
        val disposable = RetrofitWrap
            .api
            .getPayStatus(logId)
            .subscribeOn(Schedulers.io())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {

                override fun onStart() {
                    super.onStart()
                }

                override fun onFail(error: NetErrorException) {
                    isCheck = false
                    CommonUtils.toast("网络异常")
                    callBack?.invoke(false)
                }

                override fun onSuccess(res: JSONObject) {
                    isCheck = false
                    val status = res.getString("status")
                    if (status == "-1") {
                        callBack?.invoke(false)
                    } else {
                        isRunning = false
                        onPaySuccessListener?.invoke()
                        binding.rootView.post { dismiss() }
                        callBack?.invoke(true)
                    }
                }
            })
        compositeDisposable.add(disposable)
    }

    //支付状态判断接口 - 支付单ID
    private fun checkPayLogStatus(callBack: ((Boolean) -> Unit)? = null) {

        // With this guard at most one request of either kind is open; the order-id path clears the
        // flag in its own callbacks.
        if (isCheck) return
        isCheck = true
        //类型为2需要根据订单ID判断
        if (type == "2") {
            checkPayLogStatusByOrderId(callBack)
            return
        }
        OkHttpUtils.get()
            .url(UrlConstants.CHECK_PAY_LOG_STATUS)
            .addParams("log_id", logId)
            .build()
            .execute(object : JSONCallBack() {

                // onAfter runs after both success and error, so the flag is cleared on either
                // outcome.
                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    isCheck = false
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    CommonUtils.toast("网络异常")
                    callBack?.invoke(false)
                }

                override fun onResponse(response: JSONObject?, id: Int) {
                    if (response == null) {
                        dismissProgressDialog()
                        CommonUtils.toast("网络异常")
                        callBack?.invoke(false)
                        return
                    }
                    val code = response.getIntValue("code")
                    // A code other than 200 counts as unpaid and shows no toast.
                    if (code != 200) {
                        callBack?.invoke(false)
                        return
                    }
                    val data = response.getJSONObject("data")
                    val status = data.getString("status")
                    // "-1" means not yet paid; any other value is handled as paid.
                    if (status == "-1") {
                        callBack?.invoke(false)
                    } else {
                        isRunning = false
                        onPaySuccessListener?.invoke()
                        binding.rootView.post { dismiss() }
                        callBack?.invoke(true)
                    }
                }
            })
    }

    override fun initVariables() {
        binding.rootView.setOnClickListener(null)//禁止点击
        binding.tvTime.text = payMoney
        binding.tvMoney.text = payMoney
        binding.ivClose.setOnClickListener { dismiss() }
        // After the countdown has stopped, OK checks the status once more and, if still unpaid,
        // reports true to the listener; while the countdown runs it reports false without
        // checking. Both branches dismiss the dialog.
        binding.btOk.setOnClickListener {
            if (!isRunning) {
                checkPayLogStatus { isPay ->
                    if (!isPay) {
                        onOkButtonClickListener?.invoke(!isRunning)
                    }
                    dismiss()
                }
            } else {
                onOkButtonClickListener?.invoke(!isRunning)
            }
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()

        //生产二维码图片
        thread {
            val bitmap = CodeUtils.createQRCode(qrUrl ?: "", 500)

            binding.ivQr.post {
                // this is the dialog fragment, so the Glide load follows its lifecycle; a dialog
                // closed or rebuilt while the code was made takes no load.
                if (isAdded) Glide.with(this).load(bitmap).into(binding.ivQr)
            }
        }
    }

    override fun fetchData() {
        binding.ivQr.setOnClickListener {
            // A tap saves the image currently shown in ivQr to the gallery.
            val bitmap = (binding.ivQr.drawable).toBitmap()
            ImageUtils.saveToGallery(requireContext(), bitmap)
        }
    }

    /**
     * type defaults to "1", which selects the pay-log check.
     */
    fun show(
        manager: FragmentManager,
        imageUrl: String,
        payMoney: String,
        logId: String,
        type: String = "1"
    ) {
        // Kept in the arguments before super.show, so onCreate reads them, also after a recreation.
        arguments = Bundle().apply {
            putString("qrUrl", imageUrl)
            putString("payMoney", payMoney)
            putString("logId", logId)
            putString("type", type)
        }
        super.show(manager, "QrPayDialog")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The loop sees this on its next pass and stops, so polling ends when the fragment is
        // destroyed.
        isRunning = false
    }

    var onDismissListener: (() -> Unit)? = null

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Called on every dismissal, whether after payment, from the close icon or from the OK
        // button.
        onDismissListener?.invoke()
    }
}
