// Stand-in for XPopup 2.x's CenterPopupView (com.lxj.xpopup.core): a popup in the screen centre.
package com.lxj.xpopup.core;

import android.content.Context;

public class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) {
        super(context);
    }
}
