// Stand-in for Android-PickerView 4.x's CustomListener (com.bigkoo.pickerview.listener): wires the
// views of a custom picker layout.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
