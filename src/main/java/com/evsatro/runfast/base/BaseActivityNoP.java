/*
 * Base for ViewBinding activities without a presenter: the binding's root becomes the content
 * view, each hook runs once, and onDestroy ends the page's Rx subscriptions and any loading dialog
 * before the activity is torn down.
 */
package com.evsatro.runfast.base;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import com.evsatro.runfast.R;
import com.evsatro.runfast.utils.ToastUtils;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 无Presenter的Activity基类：onCreate 中依次 getViewBinding -> initView -> initVariables -> fetchData。
 * 布局里的标题栏返回键 btn_back 默认关闭页面，子类可以重新设置。
 */
public abstract class BaseActivityNoP<VB extends ViewBinding> extends AppCompatActivity {

    protected VB binding;

    /** 页面内的请求，onDestroy 时统一取消 */
    protected CompositeDisposable composite = new CompositeDisposable();

    private final LoadingDialog loading = new LoadingDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getViewBinding();
        // The content must be set before btn_back is looked up; otherwise findViewById returns
        // null and no back handler is attached.
        setContentView(binding.getRoot());
        View back = findViewById(R.id.btn_back);
        if (back != null) {
            back.setOnClickListener(v -> finish());
        }
        initView();
        initVariables();
        fetchData();
    }

    protected abstract VB getViewBinding();

    protected abstract void initView();

    protected abstract void initVariables();

    protected abstract void fetchData();

    public void toast(String msg) {
        ToastUtils.INSTANCE.toast(msg);
    }

    public void showProgressDialog() {
        // Skips showing while the activity is finishing or destroyed, because a dialog window
        // cannot be attached to a page that is going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        loading.show(this);
    }

    public void dismissProgressDialog() {
        loading.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops pending callbacks from touching the views of a dead page; a
        // disposed CompositeDisposable also disposes anything added to it later.
        composite.dispose();
        dismissProgressDialog();
        super.onDestroy();
    }
}
