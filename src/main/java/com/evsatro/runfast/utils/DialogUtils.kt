package com.evsatro.runfast.utils

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.evsatro.runfast.model.Agreement
import com.evsatro.runfast.ui.agreement.AgreementActivity
import com.evsatro.runfast.ui.dialog.AgreementDialog
import com.evsatro.runfast.ui.dialog.SimpleDialog
import com.evsatro.runfast.ui.main.MainActivityViewModel
import java.util.ArrayList

object DialogUtils {

    /**
     * If both fragment and fragmentActivity are given, the dialog is shown twice under the same
     * tag. A button is added only when its listener is non-null, so button text without a listener
     * is ignored.
     */
    fun show(
        fragment: Fragment? = null,
        fragmentActivity: FragmentActivity? = null,
        title: String? = null,
        message: String? = null,
        negativeButton: String? = null,
        positiveButton: String? = null,
        negativeListener: ((DialogFragment) -> Unit)? = null,
        positiveListener: ((DialogFragment) -> Unit)? = null,
        tag: String = "SimpleDialog"
    ) {
        SimpleDialog.Builder().apply {
            title?.let { setTitle(it) }
            message?.let { setMessage(it) }
            negativeListener?.let {
                setNegativeButton(negativeButton) { negativeListener(it) }
            }
            positiveListener?.let {
                setPositiveButton(positiveButton) { positiveListener(it) }
            }
            fragment?.let { show(fragment, tag) }
            fragmentActivity?.let { show(fragmentActivity, tag) }
        }
    }

    /**
     * Named-argument form: left/right button with their text; a tap dismisses the dialog, then
     * runs the callback. isNotSelect = false keeps the dialog until a button is tapped.
     */
    fun show(
        fragment: Fragment,
        title: String? = null,
        content: String? = null,
        btnLeft: String? = null,
        btnRight: String? = null,
        leftBack: (() -> Unit)? = null,
        rigthBack: (() -> Unit)? = null,
        isNotSelect: Boolean = true
    ) {
        SimpleDialog.Builder().apply {
            title?.let { setTitle(it) }
            setMessage(content)
            leftBack?.let { setNegativeButton(btnLeft) { d -> d.dismiss(); it() } }
            rigthBack?.let { setPositiveButton(btnRight) { d -> d.dismiss(); it() } }
            setCancelable(isNotSelect)
        }.show(fragment)
    }

    /**
     * Only code -1 shows a dialog. Any other code does nothing.
     */
    fun showSendOrderOkDialog(code: Int, activity: FragmentActivity) {
        // -1 储备金不足
        if (code == MainActivityViewModel.SEND_STATE_NOT_RESERVES) {
            DialogUtils.show(
                null,
                activity,
                null,
                "当前储备金不足，请充值后重新发配送",
                "知道了",
                "去充值",
                { it.dismiss() },
                {
                    //跳转充值
                    EventBus.instance.post(
                        ActionEvent(
                            ActionEvent.INTENT_ACTION,
                            ActionEvent.JUMP_TO_DEPOSIT,
                            0,
                            "重新发起配送"
                        )
                    )
                    // The activity closes right after posting. The jump to deposit depends on
                    // another subscriber receiving JUMP_TO_DEPOSIT.
                    activity.finish()
                },
                "NotReservesDialog"
            )
        }
    }

    fun showAgreement(
        agreements: List<Agreement>,
        context: FragmentActivity,
        isUpdate: Boolean = false,
        success: (() -> Unit)? = null
    ) {
        val dialogFragment = AgreementDialog.newInstance(Bundle().apply {
            // Copied into an ArrayList because putSerializable needs a Serializable, and the List
            // interface is not one.
            putSerializable("agreementsArrayList", ArrayList(agreements))
        })
        dialogFragment.setUpdate(isUpdate)
        dialogFragment.setOnClick(
            object : AgreementDialog.OnClick {
                override fun onClickUserAgreement() {
                    context.startActivity(
                        Intent(context, AgreementActivity::class.java).apply {
                            // The type string tells AgreementActivity which document to load.
                            // Custom agreements pass their own type and id instead.
                            putExtra("type", "2")
                            putExtra("title", "用户协议")
                        }
                    )
                }

                override fun onClickPrivacyPolicy() {
                    context.startActivity(
                        Intent(context, AgreementActivity::class.java).apply {
                            putExtra("type", "4")
                            putExtra("title", "隐私政策")
                        }
                    )
                }


                override fun onClickCustomAgreement(agreement: Agreement) {
                    context.startActivity(
                        Intent(context, AgreementActivity::class.java).apply {
                            putExtra("title", agreement.title)
                            putExtra("id", agreement.id)
                            putExtra("type", agreement.agreement_type)
                        }
                    )
                }
            }
        )
        // Declining closes the agreement dialog and asks for confirmation. "退出" finishes the
        // activity, and "去同意" opens a new agreement dialog.
        dialogFragment.setOnNegativeClick {
            dialogFragment.dismiss()
            SimpleDialog.Builder()
                .apply {
                    setTitle("服务协议和隐私政策")
                    setMessage("你需要同意隐私政策，才能继续使用我们的服务哦")
                    setNegativeButton("退出") {
                        it.dismiss()
                        context.finish()
                    }
                    setPositiveButton("去同意") {
                        it.dismiss()
                        showAgreement(agreements, context, isUpdate, success)
                        dialogFragment.dismiss()
                    }
                }
                .show(context)
        }
        dialogFragment.setOnPositiveClick {
            // success runs before the dialog is dismissed, while it is still showing.
            success?.invoke()
            dialogFragment.dismiss()
        }
        dialogFragment.show(context.supportFragmentManager, "AgreementDialog")
    }
}
