// Stand-in for XPopup 2.x's BasePopupView (com.lxj.xpopup.core): the popup is this FrameLayout,
// holding the subclass's layout (popupImplView, inflated once, then onCreate), shown in an
// Android Dialog whose window the subclass places. The Builder's options act on the Dialog:
// shadow = dim, dismissOnTouchOutside, dismissOnBackPressed, isDestroyOnDismiss.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo;
    protected View popupImplView;
    private Dialog dialog;
    private boolean created;

    public BasePopupView(Context context) {
        super(context);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    /** Called once, after popupImplView is inflated. */
    protected void onCreate() {
    }

    /** Called after every dismissal. */
    protected void onDismiss() {
    }

    public BasePopupView show() {
        if (popupInfo == null) popupInfo = new PopupInfo();
        if (!created) {
            int layout = getImplLayoutId();
            if (layout != 0) {
                popupImplView = LayoutInflater.from(getContext()).inflate(layout, this, false);
                addView(popupImplView);
            }
            created = true;
            onCreate();
        }
        if (dialog == null) {
            dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
            dialog.setContentView(this);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (popupInfo.hasShadowBg) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.5f);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            dialog.setCanceledOnTouchOutside(popupInfo.dismissOnTouchOutside);
            dialog.setOnKeyListener((d, keyCode, event) ->
                    keyCode == KeyEvent.KEYCODE_BACK && !popupInfo.dismissOnBackPressed);
            dialog.setOnDismissListener(d -> {
                onDismiss();
                if (popupInfo.isDestroyOnDismiss) destroy();
            });
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            placeWindow(lp);
            window.setAttributes(lp);
        }
        // The popup shows at once with no enter animation here; the library animates it in as
        // popupAnimation says.
        dialog.show();
        return this;
    }

    /** Where the popup's window sits; centred unless a subclass says otherwise. */
    protected void placeWindow(WindowManager.LayoutParams lp) {
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    private void destroy() {
        dialog = null;
        removeAllViews();
        popupImplView = null;
        created = false;
    }
}
