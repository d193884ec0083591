/*
 * Asks for a positive integer weight in an edit field and hands the result to a callback supplied
 * by the caller. show stores the starting weight and the callback before the dialog is shown. View
 * setup then attaches a watcher that parses and clamps the text, fills the field with the stored
 * weight and opens the keyboard shortly after. Both buttons pass the current weight and the dialog
 * itself to the callback, which decides whether to dismiss it.
 */
package com.evsatro.runfast.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentManager
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseDialogFragment
import com.evsatro.runfast.databinding.WeightDialogBinding

class WeightDialog : BaseDialogFragment<WeightDialogBinding>() {
    /**
     * Last accepted value; it starts at 1 and is what both buttons report, so an emptied field
     * still reports the previous weight.
     */
    private var weight: Int = 1
    var callBack: ((confirm: Boolean, weight: Int, dialog: WeightDialog) -> Unit)? = null

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): WeightDialogBinding {
        return WeightDialogBinding.inflate(inflater, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    @SuppressLint("SetTextI18n")
    override fun initVariables() {
        binding.etWeight.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Empty text, or text that toInt rejects (such as a value beyond Int range), leaves
            // weight unchanged. Otherwise it is clamped to 1..9999999.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    try {
                        weight = s.toString().toInt()
                        if (weight > 9999999) {
                            weight = 9999999
                            binding.etWeight.setText(weight.toString())
                        }
                        if (weight <= 0) {
                            weight = 1
                            binding.etWeight.setText(weight.toString())
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        })

        binding.tvCancel.setOnClickListener {
            // Neither button dismisses the dialog here; the callback receives the dialog so it can
            // do so, and with a null callback the buttons do nothing.
            callBack?.invoke(false, weight, this@WeightDialog)
        }
        binding.tvOk.setOnClickListener {
            callBack?.invoke(true, weight, this@WeightDialog)
        }
        binding.etWeight.requestFocus()
        // The 200 ms delay gives the dialog window time to take focus before the keyboard is
        // requested; a dialog already closed by then has no context and asks for none.
        binding.etWeight.postDelayed({
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                binding.etWeight, 0
            )
            // Places the cursor after the prefilled digits so that typing continues the number.
            binding.etWeight.setSelection(binding.etWeight.text.toString().length)
        }, 200)

        // Runs after the watcher is attached, so a starting weight of 0 shows as 1 and 12345678
        // shows as 9999999; the clamping setText re-enters the watcher once, this time with an
        // in-range value.
        binding.etWeight.setText(weight.toString())
    }

    override fun fetchData() {

    }

    fun show(manager: FragmentManager, weight: Int, callBack: ((Boolean, Int, WeightDialog) -> Unit)?) {
        this@WeightDialog.weight = weight
        this@WeightDialog.callBack = callBack
        super.show(manager, "WeightDialog")
    }
}
