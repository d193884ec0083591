/*
 * TextWatcher adapter that ignores the before and during callbacks and passes only
 * afterTextChanged on to the one abstract method.
 */
package com.evsatro.runfast.listener

import android.text.Editable
import android.text.TextWatcher

/**
 * 只关心输入完成后的文字
 */
abstract class AfterTextChangedListener : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        onAfterTextChanged(s)
    }

    abstract fun onAfterTextChanged(s: Editable)
}
