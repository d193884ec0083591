// Stand-in for XPopup 2.x's PartShadowPopupView (com.lxj.xpopup.impl): a full-width popup that
// drops down from below the Builder's atView.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lxj.xpopup.core.BasePopupView;

public class PartShadowPopupView extends BasePopupView {
    public PartShadowPopupView(Context context) {
        super(context);
    }

    @Override
    protected void placeWindow(WindowManager.LayoutParams lp) {
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = 0;
        if (popupInfo.atView != null) {
            int[] loc = new int[2];
            popupInfo.atView.getLocationOnScreen(loc);
            lp.y = loc[1] + popupInfo.atView.getHeight();
        }
    }
}
