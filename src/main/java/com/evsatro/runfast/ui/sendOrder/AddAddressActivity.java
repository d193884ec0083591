/*
 * Adds or edits a saved contact address, can delete it, and sends each change to the server. The
 * "type" extra chooses the mode: 0 means a new address, any other value shows the delete button,
 * and type 1 loads the CommonAddress extra into the form. TextWatchers copy each input into a
 * String field, so save() reads those fields rather than the views. The "lng,lat" string in tag
 * comes from the map search result or from the loaded address. After a successful save or delete,
 * the screen posts COMMON_ADDRESS_ACTIVITY_GET_ADDRESS on EventBus and finishes.
 */
package com.evsatro.runfast.ui.sendOrder;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.evsatro.runfast.R;
import com.evsatro.runfast.base.BaseActivityNoP;
import com.evsatro.runfast.databinding.AddAddressActivityBinding;
import com.evsatro.runfast.global.EventAction;
import com.evsatro.runfast.model.Address;
import com.evsatro.runfast.model.CommonAddress;
import com.evsatro.runfast.model.MessageEvent;
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack;
import com.evsatro.runfast.network.okhttpUtils.UrlConstants;
import com.evsatro.runfast.ui.searchAddress.MapSearchAddressActivity;
import com.evsatro.runfast.utils.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class AddAddressActivity extends BaseActivityNoP<AddAddressActivityBinding> implements View.OnClickListener {
    private CommonAddress commonAddress;
    private String name = "";
    private String tel = "";
    private String address = "";
    /**
     * Holds "longitude,latitude", in the order onClick parses it. This value is sent to the server
     * as the "tag" parameter.
     */
    private String tag = "";
    private String detailAddress = "";
    /**
     * 0 means add mode; any other value means edit mode, but only 1 loads an address.
     */
    private int type = 0;

    @Override
    protected AddAddressActivityBinding getViewBinding() {
        return AddAddressActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.btnDelete.setOnClickListener(this);
        binding.llAddress.setOnClickListener(this);
        binding.btnSave.setOnClickListener(this);
    }

    @Override
    protected void initVariables() {
        type = getIntent().getIntExtra("type", 0);
        binding.btnDelete.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        binding.tvTitle.setText(type == 0 ? "新增地址" : "编辑地址");
        // The watchers are registered before loadAddress runs, so its setText calls also fill the
        // name, tel, address and detail fields.
        binding.etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                name = s.toString();
            }
        });
        binding.etTel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tel = s.toString();
            }
        });
        // tvAddress is only set from code, in loadAddress and onActivityResult, and this watcher
        // still keeps address in step with it.
        binding.tvAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                address = s.toString();
            }
        });
        binding.etAddressDetails.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                detailAddress = s.toString();
            }
        });
        if (type == 1) {
            loadAddress();
        }
    }

    private void loadAddress() {
        commonAddress = (CommonAddress) getIntent().getSerializableExtra("commonAddress");
        binding.etName.setText(commonAddress.getContact_name());
        binding.etTel.setText(commonAddress.getContact_tel());
        binding.tvAddress.setText(commonAddress.getAddress());
        binding.etAddressDetails.setText(commonAddress.getDetail());
        // tag appears in no view, so it is copied straight from the loaded address instead of
        // through a watcher.
        tag = commonAddress.getTag();
    }

    @Override
    protected void fetchData() {
    }

    /**
     * Deletes by the id of the loaded address. The progress dialog is dismissed on every outcome
     * before the response is checked.
     */
    private void delete() {
        showProgressDialog();
        OkHttpUtils
                .post()
                .url(UrlConstants.DELETE_ADDRESS)
                .tag(AddAddressActivity.class)
                .addParams("id", commonAddress.getId())
                .build()
                .execute(new JSONCallBack() {

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int i) {
                        dismissProgressDialog();
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }
                        // Success is code 200 in the JSON body. Any other code shows the server's
                        // message and keeps the screen open for another try.
                        if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                        } else {
                            CommonUtils.toast("删除成功");
                            EventBus.getDefault().post(new MessageEvent<>(EventAction.COMMON_ADDRESS_ACTIVITY_GET_ADDRESS));
                            finish();
                        }
                    }
                });
    }

    private void save() {
        // Only address and tel are required; name and detail may go out as empty strings.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(tel)) {
            CommonUtils.toast("请补全信息");
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("address", address);
        map.put("detail", detailAddress);
        map.put("contact_name", name);
        map.put("contact_tel", tel);
        map.put("tag", tag);
        // The id is sent only in edit mode. Without it, the same request is sent as a new address.
        if (type == 1) {
            map.put("id", commonAddress.getId());
        }
        showProgressDialog();
        OkHttpUtils
                .post()
                .url(UrlConstants.SAVE_ADDRESS)
                .tag(AddAddressActivity.class)
                .params(map)
                .build()
                .execute(new JSONCallBack() {

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int i) {
                        dismissProgressDialog();
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }
                        if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                        } else {
                            CommonUtils.toast(type == 0 ? "新增成功" : "编辑成功");
                            EventBus.getDefault().post(new MessageEvent<>(EventAction.COMMON_ADDRESS_ACTIVITY_GET_ADDRESS));
                            finish();
                        }
                    }
                });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // This request code matches the one passed to startActivityForResult in onClick.
            if (requestCode == 10000001) {
                String name = data.getStringExtra("name");
                String address = data.getStringExtra("address");
                String value = data.getStringExtra("tag");
                // A result without a tag is ignored entirely, so the shown address and its
                // coordinates never get out of step.
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                // Shows the place name when there is one, and the watcher copies that shown text
                // into address, so the saved address is then the name rather than the full
                // address.
                binding.tvAddress.setText(TextUtils.isEmpty(name) ? address : name);
                tag = value;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                // Asks for confirmation first; delete runs only on the positive button.
                new AlertDialog.Builder(this)
                .setMessage("确认删除这条地址吗？")
                .setPositiveButton("确认", (dialog, which) -> {
                    delete();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
                break;
            case R.id.btn_save:
                save();
                break;
            case R.id.ll_address:
                Intent intent = new Intent(this, MapSearchAddressActivity.class).putExtra("from", "1");
                // The map search is pre-filled only when both a text address and coordinates
                // exist; the local Address shadows the field, hence this.address.
                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(tag)) {
                    Address address = new Address();
                    address.setName(this.address);
                    // The longitude comes first in tag, but LatLng takes latitude first. For
                    // example, "120.15,30.28" gives LatLng(30.28, 120.15).
                    String[] lngLat = this.tag.split(",");
                    LatLng latLng = new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0]));
                    address.setLatLng(latLng);
                    intent.putExtra("addressSelect", address);
                }
                startActivityForResult(intent, 10000001);
                break;
        }
    }
}
