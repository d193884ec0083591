// Stand-in for Android-PickerView 4.x's OptionsPickerView (com.bigkoo.pickerview.view): a bottom
// Dialog with one to three linked NumberPicker columns (items shown by toString()), under a bar with
// 取消 / title / 确定, or with the builder's custom layout (columns in its "optionspicker" view, else
// below it). returnData() tells the select listener the current indexes.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.List;

public class OptionsPickerView<T> {
    private final PickerOptions options;
    private final Dialog dialog;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;
    private final int[] current = new int[3];

    public OptionsPickerView(PickerOptions options) {
        this.options = options;
        // These NumberPicker wheels ignore lineSpacingMultiplier and itemsVisibleCount; the
        // library's wheels use them to space the items and to set how many items show.
        LinearLayout columns = new LinearLayout(options.context);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        columns.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < 3; i++) {
            final int column = i;
            NumberPicker wheel = new NumberPicker(options.context);
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            wheel.setWrapSelectorWheel(false);
            wheel.setOnValueChangedListener((p, oldVal, newVal) -> select(column, newVal));
            columns.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            wheels[i] = wheel;
        }

        View content;
        if (options.layoutRes != 0) {
            content = LayoutInflater.from(options.context).inflate(options.layoutRes, null);
            int holderId = options.context.getResources().getIdentifier("optionspicker", "id", options.context.getPackageName());
            View holder = holderId != 0 ? content.findViewById(holderId) : null;
            if (options.customListener != null) options.customListener.customLayout(content);
            if (holder instanceof ViewGroup) {
                ((ViewGroup) holder).addView(columns);
            } else {
                LinearLayout root = new LinearLayout(options.context);
                root.setOrientation(LinearLayout.VERTICAL);
                root.addView(content);
                root.addView(columns);
                content = root;
            }
        } else {
            LinearLayout root = new LinearLayout(options.context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(topBar());
            root.addView(columns);
            content = root;
        }

        // The picker here is always a Dialog; the library adds it to the activity's decor view
        // unless it is built as a dialog.
        dialog = new Dialog(options.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(options.cancelable);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View topBar() {
        LinearLayout bar = new LinearLayout(options.context);
        bar.setBackgroundColor(options.bgColorTitle);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = barText("取消", options.textColorCancel, options.textSizeSubmitCancel);
        cancel.setOnClickListener(v -> dismiss());
        TextView title = barText(options.textContentTitle, options.textColorTitle, options.textSizeTitle);
        title.setGravity(Gravity.CENTER);
        TextView submit = barText("确定", options.textColorConfirm, options.textSizeSubmitCancel);
        submit.setOnClickListener(v -> {
            returnData();
            dismiss();
        });
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(submit);
        return bar;
    }

    private TextView barText(String text, int color, int sizeSp) {
        TextView tv = new TextView(options.context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        int pad = (int) (12 * options.context.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }

    public void setPicker(List<T> options1Items) {
        setPicker(options1Items, null, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        items1 = options1Items;
        items2 = options2Items;
        items3 = options3Items;
        refresh();
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        current[0] = option1;
        current[1] = option2;
        current[2] = option3;
        refresh();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void returnData() {
        if (options.optionsSelectListener != null) {
            // This stub passes null as the view; the library passes the view that was clicked.
            options.optionsSelectListener.onOptionsSelect(current[0], current[1], current[2], null);
        }
    }

    private void select(int column, int index) {
        current[column] = index;
        if (column < 2 && options.isRestoreItem) {
            for (int i = column + 1; i < 3; i++) current[i] = 0;
        }
        refresh();
    }

    /** Fills each column from the lists and clamps the indexes to what the column holds. */
    private void refresh() {
        List<?> col1 = items1;
        fill(0, col1);
        List<?> col2 = items2 != null && col1 != null && !col1.isEmpty() ? pick(items2, current[0]) : null;
        fill(1, col2);
        List<?> col3 = null;
        if (items3 != null && col2 != null && !col2.isEmpty()) {
            List<List<T>> byCity = pick(items3, current[0]);
            col3 = byCity != null && !byCity.isEmpty() ? pick(byCity, current[1]) : null;
        }
        fill(2, col3);
    }

    private <E> E pick(List<E> list, int index) {
        return list == null || list.isEmpty() ? null : list.get(Math.min(Math.max(index, 0), list.size() - 1));
    }

    private void fill(int column, List<?> items) {
        NumberPicker wheel = wheels[column];
        if (items == null || items.isEmpty()) {
            current[column] = 0;
            wheel.setVisibility(column == 0 && items != null ? View.INVISIBLE : View.GONE);
            return;
        }
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = String.valueOf(items.get(i));
        current[column] = Math.min(Math.max(current[column], 0), texts.length - 1);
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(current[column]);
        wheel.setVisibility(View.VISIBLE);
    }
}
