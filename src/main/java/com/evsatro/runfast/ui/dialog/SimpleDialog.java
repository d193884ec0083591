/*
 * Shows a small dialog with an optional title, a message and up to two buttons. A Builder collects
 * the settings, and build or one of the show overloads copies them into a new dialog through the
 * private constructor. A show overload then attaches the dialog to the activity's fragment manager
 * or the fragment's child manager. initVariables makes the window full width with 40dp side
 * padding, shows the title only when it is non-empty, and shows each button only when it has a
 * listener. It also applies the cancelable setting, and onCancel hands cancellation to the custom
 * listener when one is set.
 */
package com.evsatro.runfast.ui.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evsatro.runfast.R;
import com.evsatro.runfast.base.BaseDialogFragment;
import com.evsatro.runfast.databinding.SimpleDialogBinding;
import com.evsatro.runfast.utils.CommonUtils;

/**
 * DESC     简单Dialog
 */
public class SimpleDialog extends BaseDialogFragment<SimpleDialogBinding> {

    private String title;
    private CharSequence message;

    private String positiveText;
    private OnClickListener positiveListener;

    private String negativeText;
    private OnClickListener negativeListener;

    private boolean cancelable;
    private OnCancelListener cancelListener;

    /**
     * Creating the dialog directly leaves every field at its default: no title, a null message, no
     * buttons and cancelable false.
     */
    public SimpleDialog() {
    }

    /**
     * Copies the builder's values once, so later changes to the same Builder do not affect a
     * dialog that was already created.
     */
    private SimpleDialog(Builder builder) {
        title = builder.title;
        message = builder.message;
        positiveText = builder.positiveText;
        positiveListener = builder.positiveListener;
        negativeText = builder.negativeText;
        negativeListener = builder.negativeListener;
        cancelable = builder.cancelable;
        cancelListener = builder.cancelListener;
    }

    @Override
    protected SimpleDialogBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return SimpleDialogBinding.inflate(inflater, container, false);
    }

    @Override
    protected void initVariables() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        // 40dp of padding on the left and right, combined with the MATCH_PARENT width below, makes
        // the dialog as wide as the screen minus 80dp.
        window.getDecorView().setPadding(CommonUtils.dp2px(40.0F), 0, CommonUtils.dp2px(40.0F), 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the title view.
        if (TextUtils.isEmpty(title)) {
            getBinding().tvTitle.setVisibility(View.GONE);
        } else {
            getBinding().tvTitle.setVisibility(View.VISIBLE);
            getBinding().tvTitle.setText(title);
        }
        getBinding().tvMessage.setText(message);
        // A button becomes visible only when it has a non-null listener; text alone is not enough.
        // A click does not dismiss the dialog by itself; the listener receives the dialog and
        // decides.
        if (negativeListener != null) {
            getBinding().tvNegative.setVisibility(View.VISIBLE);
            getBinding().tvNegative.setText(negativeText);
            getBinding().tvNegative.setOnClickListener(v -> negativeListener.onClick(this));
        }
        if (positiveListener != null) {
            getBinding().tvPositive.setVisibility(View.VISIBLE);
            getBinding().tvPositive.setText(positiveText);
            getBinding().tvPositive.setOnClickListener(v -> positiveListener.onClick(this));
        }
        // When false, DialogFragment blocks cancelling by the back key or by touching outside the
        // dialog.
        setCancelable(cancelable);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // When a listener is set, super.onCancel is not called, so all cancel handling is left to
        // that listener.
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        } else {
            super.onCancel(dialog);
        }
    }

    @Override
    protected void fetchData() {
    }

    /**
     * 创建弹框
     */
    public static final class Builder {

        private String title;

        private CharSequence message;

        private String positiveText;
        private OnClickListener positiveListener;

        private String negativeText;
        private OnClickListener negativeListener;

        /**
         * Defaults to true, so dialogs made with the Builder can be cancelled unless
         * setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private OnCancelListener cancelListener;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Passing a null listener keeps the button hidden even if text is given.
         */
        public Builder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public SimpleDialog show(FragmentActivity activity) {
            SimpleDialog dialog = new SimpleDialog(this);
            // The fixed tag "SimpleDialog" is used whenever no tag is passed.
            dialog.show(activity.getSupportFragmentManager(), "SimpleDialog");
            return dialog;
        }

        public SimpleDialog show(Fragment fragment) {
            SimpleDialog dialog = new SimpleDialog(this);
            // If the fragment is not attached, the dialog is created and returned but never shown.
            if (fragment.isAdded()) {
                dialog.show(fragment.getChildFragmentManager(), "SimpleDialog");
            }
            return dialog;
        }

        public SimpleDialog show(FragmentActivity activity, String tag) {
            SimpleDialog dialog = new SimpleDialog(this);
            dialog.show(activity.getSupportFragmentManager(), tag);
            return dialog;
        }

        public SimpleDialog show(Fragment fragment, String tag) {
            SimpleDialog dialog = new SimpleDialog(this);
            if (fragment.isAdded()) {
                dialog.show(fragment.getChildFragmentManager(), tag);
            }
            return dialog;
        }

        /**
         * Returns a dialog that has not been shown; the caller must call show on it.
         */
        public SimpleDialog build() {
            return new SimpleDialog(this);
        }
    }

    /**
     * Gets the dialog itself so the handler can dismiss it or read its state.
     */
    public interface OnCancelListener {
        void onCancel(DialogFragment dialogFragment);
    }

    public interface OnClickListener {
        void onClick(DialogFragment dialogFragment);
    }
}
