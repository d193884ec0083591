/*
 * Base for ViewBinding dialog fragments: the binding is created in onCreateView and its root
 * becomes the dialog content, then the subclass hooks run for each created view. A loading dialog
 * is shown and dismissed on request and is closed when the view is destroyed.
 */
package com.evsatro.runfast.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewbinding.ViewBinding;

import com.evsatro.runfast.utils.ToastUtils;

/**
 * DialogFragment基类：视图创建后（对话框及其 window 已存在、尚未 start）依次 initVariables -> fetchData。
 */
public abstract class BaseDialogFragment<VB extends ViewBinding> extends DialogFragment {

    private VB binding;

    protected FragmentActivity mActivity;

    private final LoadingDialog loading = new LoadingDialog();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Caches the host activity as soon as the fragment is attached, so subclasses can use it
        // in later callbacks.
        mActivity = requireActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = getViewBinding(inflater, container);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initVariables();
        fetchData();
    }

    public VB getBinding() {
        // Throws until onCreateView has run, instead of returning null.
        if (binding == null) {
            throw new IllegalStateException("binding is not created yet");
        }
        return binding;
    }

    protected abstract VB getViewBinding(LayoutInflater inflater, ViewGroup container);

    protected abstract void initVariables();

    protected abstract void fetchData();

    public void toast(String msg) {
        ToastUtils.INSTANCE.toast(msg);
    }

    public void showProgressDialog() {
        // A detached fragment has no context, so the call does nothing instead of letting
        // requireContext throw.
        if (getContext() == null) {
            return;
        }
        loading.show(requireContext());
    }

    public void dismissProgressDialog() {
        loading.dismiss();
    }

    @Override
    public void onDestroyView() {
        // Closed before the view goes, so the loading window does not outlive the content it
        // covered.
        loading.dismiss();
        super.onDestroyView();
    }
}
