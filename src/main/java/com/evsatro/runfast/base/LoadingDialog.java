/*
 * Builds its dialog in code from a spinner and a text label, with no layout resource, and keeps
 * only the most recent instance.
 */
package com.evsatro.runfast.base;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** 不可取消的“加载中”对话框，三个基类共用：每次显示新建一个，正在显示时不叠加 */
final class LoadingDialog {
    private AlertDialog dialog;

    void show(Context context) {
        // A dismissed dialog is rebuilt with the new context rather than shown again, so a later
        // page never reuses a dialog bound to an earlier one.
        if (dialog == null || !dialog.isShowing()) {
            dialog = create(context);
            dialog.show();
        }
    }

    void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static AlertDialog create(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 20 dp converted to pixels; at density 3.0 this gives 60 px, used around the box and
        // between the spinner and the text.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中…");
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
        // Together with setCancelable(false), this leaves dismiss() as the only way to close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
