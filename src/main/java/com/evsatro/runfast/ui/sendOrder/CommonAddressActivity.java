/*
 * Shows saved addresses from the server in a RecyclerView and returns the tapped one to the
 * opener. The addresses field is the single data store: getAddress clears and refills it from each
 * successful response, and the inner Adapter reads it by position. Between initVariables and
 * onDestroy the screen is subscribed to the greenrobot EventBus, so an address-change event
 * triggers another getAddress. All list requests share the class as their tag so that onDestroy
 * can cancel them.
 */
package com.evsatro.runfast.ui.sendOrder;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.evsatro.runfast.base.BaseActivityNoP;
import com.evsatro.runfast.base.BaseViewHolder;
import com.evsatro.runfast.databinding.CommonAddressActivityBinding;
import com.evsatro.runfast.databinding.ItemCommonAddressBinding;
import com.evsatro.runfast.global.EventAction;
import com.evsatro.runfast.model.CommonAddress;
import com.evsatro.runfast.model.MessageEvent;
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack;
import com.evsatro.runfast.network.okhttpUtils.UrlConstants;
import com.evsatro.runfast.utils.CommonUtils;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 常用地址：点选一条后把它（"commonAddress"）带回打开者；新增、编辑进入 AddAddressActivity，
 * 保存或删除后（COMMON_ADDRESS_ACTIVITY_GET_ADDRESS）重新加载列表
 */
public class CommonAddressActivity extends BaseActivityNoP<CommonAddressActivityBinding> {
    private final List<CommonAddress> addresses = new ArrayList<>();

    @Override
    protected CommonAddressActivityBinding getViewBinding() {
        return CommonAddressActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.tvTitle.setText("常用地址");
        // type 0 opens AddAddressActivity for a new address, while the edit button passes type 1
        // together with the address.
        binding.btnAdd.setOnClickListener(v -> startActivity(new Intent(this, AddAddressActivity.class).putExtra("type", 0)));
        binding.rvContent.setAdapter(new Adapter());
    }

    @Override
    protected void initVariables() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void fetchData() {
        getAddress();
    }

    private void getAddress() {
        // Tagging with the class rather than the instance lets onDestroy cancel with the same key.
        OkHttpUtils.post().url(UrlConstants.GET_ADDRESS_LIST).tag(CommonAddressActivity.class).build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int i) {
                        // A null response and a non-200 code both leave the current list
                        // untouched; for a non-200 code, the toast shows the server's message.
                        if (response == null || response.getIntValue("code") != 200) {
                            CommonUtils.toast(response == null ? "网络异常" : response.getString("message"));
                            return;
                        }
                        // Clearing first means a reload replaces the list instead of appending to
                        // it, so repeated events do not duplicate rows.
                        addresses.clear();
                        addresses.addAll(Arrays.asList(new Gson().fromJson(response.getString("data"), CommonAddress[].class)));
                        // The empty hint is recomputed on each successful load, so it hides again
                        // once an address exists.
                        binding.tvEmpty.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
                        binding.rvContent.getAdapter().notifyDataSetChanged();
                    }
                });
    }

    /**
     * MAIN delivery runs the reload on the UI thread whatever thread posted the event; other
     * actions of the same event type are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddressChanged(MessageEvent<Object> event) {
        if (event.getAction() == EventAction.COMMON_ADDRESS_ACTIVITY_GET_ADDRESS) {
            getAddress();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering and cancelling before super.onDestroy stop any later event or response
        // from reaching this activity.
        EventBus.getDefault().unregister(this);
        OkHttpUtils.getInstance().cancelTag(CommonAddressActivity.class);
        super.onDestroy();
    }

    private class Adapter extends RecyclerView.Adapter<BaseViewHolder<ItemCommonAddressBinding>> {
        @NonNull
        @Override
        public BaseViewHolder<ItemCommonAddressBinding> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BaseViewHolder<>(ItemCommonAddressBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder<ItemCommonAddressBinding> holder, int position) {
            CommonAddress address = addresses.get(position);
            holder.getBinding().tvAddress.setText(address.getAddress() + " " + address.getDetail());
            holder.getBinding().tvName.setText(address.getContact_name() + " " + address.getContact_tel());
            holder.getBinding().llItem.setOnClickListener(v -> {
                // The chosen address goes back under "commonAddress", and the page closes at once.
                setResult(RESULT_OK, new Intent().putExtra("commonAddress", address));
                finish();
            });
            holder.getBinding().tvEdit.setOnClickListener(v -> startActivity(new Intent(CommonAddressActivity.this, AddAddressActivity.class)
                    .putExtra("type", 1).putExtra("commonAddress", address)));
        }

        @Override
        public int getItemCount() {
            return addresses.size();
        }
    }
}
