// Stand-in for XPopup 2.x's AttachPopupView (com.lxj.xpopup.core): a popup just below the
// Builder's atView, aligned with its left edge (centred when there is no atView).
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

public class AttachPopupView extends BasePopupView {
    public AttachPopupView(Context context) {
        super(context);
    }

    @Override
    protected void placeWindow(WindowManager.LayoutParams lp) {
        if (popupInfo.atView == null) return;
        int[] loc = new int[2];
        popupInfo.atView.getLocationOnScreen(loc);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = loc[0];
        lp.y = loc[1] + popupInfo.atView.getHeight();
    }
}
