/*
 * Base for ViewBinding fragments without a presenter: it creates the binding, runs the setup
 * hooks, and merges two sources of visibility, the resume/pause cycle and hide/show from fragment
 * transactions, into one callback. A fragment counts as visible only when it is both resumed and
 * not hidden, so each source reports a change only when the other state already allows visibility.
 */
package com.evsatro.runfast.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import com.evsatro.runfast.utils.ToastUtils;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 无Presenter的Fragment基类：视图创建后依次 initView -> initVariables -> fetchData；
 * 可见性变化（resume/pause、hide/show）通过 onVisibleToUserChanged 通知子类。
 */
public abstract class BaseFragmentNoP<VB extends ViewBinding> extends Fragment {

    protected VB binding;

    /**
     * Lives until onDestroy rather than onDestroyView, so subscriptions added here continue across
     * a recreation of the view.
     */
    protected CompositeDisposable composite = new CompositeDisposable();

    private final LoadingDialog loading = new LoadingDialog();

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
        initView();
        initVariables();
        fetchData();
    }

    protected abstract VB getViewBinding(LayoutInflater inflater, ViewGroup container);

    /**
     * Optional, with an empty default, unlike the other two hooks.
     */
    protected void initView() {
    }

    protected abstract void initVariables();

    protected abstract void fetchData();

    /**
     * @param isVisibleToUser       是否对用户可见
     * @param invokeInResumeOrPause true 表示由 onResume/onPause 触发，false 表示由 hide/show 触发
     */
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment stays silent on resume and pause; its visibility is reported through
        // onHiddenChanged instead.
        if (!isHidden()) {
            onVisibleToUserChanged(true, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            onVisibleToUserChanged(false, true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Example: hiding a resumed fragment gives (false, false) and showing it again gives
        // (true, false); hiding it while paused reports nothing.
        if (isResumed()) {
            onVisibleToUserChanged(!hidden, false);
        }
    }

    public void toast(String msg) {
        ToastUtils.INSTANCE.toast(msg);
    }

    public void showProgressDialog() {
        // A fragment that is not attached has no context, so nothing is shown.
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
        loading.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        composite.dispose();
        super.onDestroy();
    }
}
