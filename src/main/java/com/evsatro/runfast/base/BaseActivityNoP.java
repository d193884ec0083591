package com.evsatro.runfast.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getViewBinding();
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
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog(this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        composite.dispose();
        dismissProgressDialog();
        super.onDestroy();
    }

    /** 不可取消的“加载中”对话框，三个基类共用 */
    static AlertDialog createLoadingDialog(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中…");
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
