/*
 * Lets the user pick an amount, either from eight preset buttons (0 to 6 and 10) or by typing it,
 * and hands it to the caller's callback. show stores the starting amount and the callback before
 * the dialog opens. initVariables then wires the buttons and preselects the matching one, or fills
 * the text field for any other amount. Every selection goes through onClick, which updates money
 * and moves the blue highlight. The last clicked button is held in agoView, and a null view means
 * the text field is the active choice.
 */
package com.evsatro.runfast.ui.dialog

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.AddMoneyDialogBinding

class AddMoneyDialog : BaseDialogFragment<AddMoneyDialogBinding>(), View.OnClickListener {
    private var currentMoney = 0
    /**
     * Receives the amount, true for OK or false for cancel, and this dialog; the dialog does not
     * dismiss itself on either button.
     */
    var callback: ((Int, Boolean, AddMoneyDialog) -> Unit)? = null
    private var money = 0
    var agoView: View? = null

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): AddMoneyDialogBinding {
        return AddMoneyDialogBinding.inflate(inflater, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    override fun fetchData() {}

    override fun initVariables() {
        binding.bt0.setOnClickListener(this)
        binding.bt1.setOnClickListener(this)
        binding.bt2.setOnClickListener(this)
        binding.bt3.setOnClickListener(this)
        binding.bt4.setOnClickListener(this)
        binding.bt5.setOnClickListener(this)
        binding.bt6.setOnClickListener(this)
        binding.bt10.setOnClickListener(this)

        // Runs before the TextWatcher is attached, so the setText below does not reset money; for
        // example show(manager, 8, ...) leaves money at 8 and highlights the text field.
        when (currentMoney) {
            0 -> onClick(binding.bt0)
            1 -> onClick(binding.bt1)
            2 -> onClick(binding.bt2)
            3 -> onClick(binding.bt3)
            4 -> onClick(binding.bt4)
            5 -> onClick(binding.bt5)
            6 -> onClick(binding.bt6)
            10 -> onClick(binding.bt10)
            else -> {
                binding.editTextNumberSigned.setText(currentMoney.toString())
                onClick(null)
            }
        }
        binding.editTextNumberSigned.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Text that does not parse, such as a lone "-" in the signed field, shows a toast
                // and sets money to 0; clearing the field also gives 0.
                money = if (s.toString().isNotEmpty()) {
                    try {
                        s.toString().toInt()
                    } catch (e: Exception) {
                        toast("请输入正确的金额")
                        0
                    }
                } else 0
                onClick(null)
            }
        })
        binding.editTextNumberSigned.setOnClickListener {
            if (binding.editTextNumberSigned.text.toString().isNotEmpty()) {
                try {
                    // Unlike the watcher, a parse failure here keeps the previous money without a
                    // message.
                    money = binding.editTextNumberSigned.text.toString().toInt()
                } catch (e: Exception) {
                }
                onClick(null)
            }
        }

        binding.tvCancel.setOnClickListener {
            callback?.invoke(money, false, this)
        }

        binding.tvOk.setOnClickListener {
            callback?.invoke(money, true, this)
        }

        // Closing by the empty area skips the callback entirely.
        binding.viewEmpty.setOnClickListener {
            dismiss()
        }
    }

    override fun onClick(view: View?) {
        // A null or unrelated view leaves money unchanged, so typed amounts survive; a preset
        // button overwrites money but leaves the typed text in place.
        when (view?.id) {
            R.id.bt0 -> money = 0
            R.id.bt1 -> money = 1
            R.id.bt2 -> money = 2
            R.id.bt3 -> money = 3
            R.id.bt4 -> money = 4
            R.id.bt5 -> money = 5
            R.id.bt6 -> money = 6
            R.id.bt10 -> money = 10
        }
        if (agoView is MaterialButton) {
            val btn = agoView as MaterialButton
            btn.strokeColor = ColorStateList.valueOf(resources.getColor(R.color.grey_btn_stroke))
        }
        if (view is MaterialButton) {
            view.strokeColor = ColorStateList.valueOf(resources.getColor(R.color.blue_text))
        }
        agoView = view


        if (view != null) {
            binding.editTextNumberSigned.setBackgroundResource(R.drawable.bg_corner_4dp_stroke_grey)
        } else {
            binding.editTextNumberSigned.setBackgroundResource(R.drawable.bg_corner_4dp_stroke_blue)
        }
    }

    fun show(
        manager: FragmentManager,
        currentMoney: Int,
        callback: (Int, Boolean, AddMoneyDialog) -> Unit
    ) {
        this.callback = callback
        this.currentMoney = currentMoney
        this.money = currentMoney
        super.show(manager, this.tag)
    }

}
