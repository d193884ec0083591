/*
 * Lets a merchant view and edit their profile (name, contact phone, avatar, province/city/county
 * region and a map-chosen address) and posts the changes to the server. fetchData loads the
 * merchant and, unless the region tree is already cached in GlobalVariables, downloads it. Either
 * path ends in setAddress, which fills the three-level picker and preselects the saved region. The
 * fields hold the edited values between the picker callback, the avatar upload callback, the
 * address search result and save, which checks them and sends them as form parameters. Leaving the
 * screen is refused until the globally held merchant has a non-empty address.
 */
package com.evsatro.runfast.ui.personalInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.amap.api.maps.model.LatLng;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.evsatro.runfast.R;
import com.evsatro.runfast.base.BaseActivityNoP;
import com.evsatro.runfast.databinding.PersonalInfoActivityBinding;
import com.evsatro.runfast.global.EventAction;
import com.evsatro.runfast.global.GlobalVariables;
import com.evsatro.runfast.image.ImageLoader;
import com.evsatro.runfast.image.imageUploader.IImageUploader;
import com.evsatro.runfast.image.imageUploader.ImageUploader;
import com.evsatro.runfast.model.Address;
import com.evsatro.runfast.model.Merchant;
import com.evsatro.runfast.model.MessageEvent;
import com.evsatro.runfast.network.RetrofitWrap;
import com.evsatro.runfast.network.exception.NetErrorException;
import com.evsatro.runfast.network.observers.ApiSubscriber;
import com.evsatro.runfast.network.okhttpUtils.UrlConstants;
import com.evsatro.runfast.ui.searchAddress.MapSearchAddressActivity;
import com.evsatro.runfast.utils.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivity extends BaseActivityNoP<PersonalInfoActivityBinding> implements View.OnClickListener{

    /**
     * Editable values that save sends. They start empty and are filled from the loaded merchant,
     * then overwritten by user input. An empty value blocks save.
     */
    private String merchant_name = "";
    private String tel = "";
    private String contact_tel = "";
    private String address = "";
    private String tag = "";
    private String avatarUrl = "";
    /**
     * Names of the chosen region. They are set by the picker callback or by setAddress, and save
     * requires all three to be non-empty.
     */
    private String  strProvince ="",strCity ="",strCounty ="";
    private MaterialAlertDialogBuilder builder;
    private final ImageUploader imageUploader = new ImageUploader();
    private OptionsPickerView optionsPickerView;
    /**
     * Server ids of the chosen region, sent as the province, city and area parameters. They are
     * set at the same points as the matching names.
     */
    private String provinceId,cityId,countyId;
    /**
     * Indexes of the saved region inside the cached lists. They default to 0 and are only updated
     * when a name matches in setAddress.
     */
    private int provinceTag;
    private int cityTag;
    private int countyTag;
    private Merchant merchant;

    /**
     * Each of these accessors reads the shared lists in GlobalVariables on every call, so data
     * filled by getArea is visible here without any copying.
     */
    private List<ProvinceJsonBean> getProvinceItems(){
        return GlobalVariables.INSTANCE.getProvinceItems();
    }

    private List<List<ProvinceJsonBean.CityBean>> getCityItems(){
        return GlobalVariables.INSTANCE.getCityItems();
    }
    private List<List<String>> getCityNameItems(){
        return GlobalVariables.INSTANCE.getCityNameItems();
    }
    private List<List<List<ProvinceJsonBean.Area>>> getAreaItems(){
        return GlobalVariables.INSTANCE.getAreaItems();
    }
    private List<List<List<String>>> getAreaNameItems(){
        return GlobalVariables.INSTANCE.getAreaNameItems();
    }

    @Override
    protected void initVariables() {

    }

    @Override
    protected PersonalInfoActivityBinding getViewBinding() {
        return PersonalInfoActivityBinding.inflate(getLayoutInflater());
    }
    @Override
    protected void initView() {
        binding.ivAvatar.setOnClickListener(this);
        binding.tvCommonAddress.setOnClickListener(this);
        binding.btnSave.setOnClickListener(this);
        binding.rlHead.btnBack.setOnClickListener(this);
        binding.rlHead.tvTitle.setText("编辑资料");

        // Runs when the user confirms the picker. The three option indexes address province, city
        // within that province, and area within that city, in the lists built by getArea. The
        // callback stores both names and ids, then shows "Province-City-County".
        optionsPickerView = new OptionsPickerBuilder(this, (options1,option2,options3,v) -> {
            strProvince = getProvinceItems().get(options1).getPickerViewText();
            strCity = getCityItems().get(options1).get(option2).getName();
            strCounty = getAreaItems().get(options1).get(option2).get(options3).getName();

            provinceId = GlobalVariables.INSTANCE.getProvinceItems().get(options1).getId();
            cityId = getCityItems().get(options1).get(option2).getId();
            countyId = getAreaItems().get(options1).get(option2).get(options3).getId();


            binding.tvTest.setText(getProvinceItems().get(options1).getPickerViewText()+"-"+getCityItems().get(options1).get(option2).getName()+"-"+
                    getAreaItems().get(options1).get(option2).get(options3).getName());
        }).isRestoreItem(true).setCancelColor(Color.parseColor("#FFAFAFAF"))
                .setSubmitColor(Color.parseColor("#FF1F93FF"))
                .setTitleColor(Color.parseColor("#FF333333"))
                .setTitleBgColor(Color.WHITE)
                .setSubCalSize(16)
                .setOutSideCancelable(false)
                .setTitleSize(16)
                .setLineSpacingMultiplier(2f)
                .setItemVisibleCount(12)
                .setTitleText("选择地址").build();
        // Opening the picker before the region lists exist would index into empty lists. If any
        // list is empty, a load-failure toast is shown instead.
        binding.tvTest.setOnClickListener(v -> {
            if (getProvinceItems().isEmpty() || getCityItems().isEmpty() || getAreaItems().isEmpty() || getCityNameItems().isEmpty() || getAreaNameItems().isEmpty()){
                toast("数据加载失败");
            }else {
                optionsPickerView.show();
            }

        });
    }

    @Override
    protected void fetchData() {
        // The merchant request and the region request run independently. setAddress reads the
        // merchant from GlobalVariables, so when the region tree is already cached it runs at once
        // with whatever merchant GlobalVariables holds at that moment.
        loadMerchantInfo();
        if (getProvinceItems().isEmpty() || getCityItems().isEmpty() || getAreaItems().isEmpty() || getCityNameItems().isEmpty() || getAreaNameItems().isEmpty()){
            getArea();
        }else {
            setAddress();
        }

    }
    /**
     * Downloads the region tree and flattens it into the parallel lists the picker needs, then
     * calls setAddress. Failures only go to the base handler, so the lists stay empty and the
     * picker refuses to open.
     */
    private void getArea(){
        ApiSubscriber<ArrayList<ProvinceJsonBean>> apiSubscriber = RetrofitWrap.Companion.getApi().getArea()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<ArrayList<ProvinceJsonBean>>() {

                    @Override
                    protected void onFail(NetErrorException e) {
                        super.onFail(e);
                    }

                    @Override
                    protected void onSuccess(ArrayList<ProvinceJsonBean> provinceJsonBeans) {
                        GlobalVariables.INSTANCE.setProvinceItems(provinceJsonBeans);
                        // For each province this appends one entry to each of the four per-level
                        // lists. Index i in every list therefore refers to the same province, and
                        // the same holds for city index j inside it.
                        for (ProvinceJsonBean provinceJsonBean : provinceJsonBeans) {
                            ArrayList<ProvinceJsonBean.CityBean> cityBeans = new ArrayList<>();
                            ArrayList<String> cityName = new ArrayList<>();
                            ArrayList<List<ProvinceJsonBean.Area>> areaBeansOptions = new ArrayList<>();
                            ArrayList<List<String>> areaNameOptions = new ArrayList<>();
                            for (ProvinceJsonBean.CityBean city : provinceJsonBean.getChildren()) {
                                cityBeans.add(city);
                                cityName.add(city.getName());
                                ArrayList<ProvinceJsonBean.Area> areaBeans = new ArrayList<>();
                                ArrayList<String> areaName = new ArrayList<>();
                                if (city.getChildren() != null && !city.getChildren().isEmpty()) {
                                    for (ProvinceJsonBean.Area area : city.getChildren()) {
                                        areaBeans.add(area);
                                        areaName.add(area.getName());
                                    }
                                } else {
                                    areaBeans.add(new ProvinceJsonBean.Area());
                                    areaName.add("");
                                }
                                areaBeansOptions.add(areaBeans);
                                areaNameOptions.add(areaName);
                            }
                            GlobalVariables.INSTANCE.getCityItems().add(cityBeans);
                            GlobalVariables.INSTANCE.getAreaItems().add(areaBeansOptions);
                            GlobalVariables.INSTANCE.getCityNameItems().add(cityName);
                            GlobalVariables.INSTANCE.getAreaNameItems().add(areaNameOptions);
                        }
                        setAddress();
                    }
                });
        composite.add(apiSubscriber);
    }
    /**
     * Fetches the merchant, stores it globally and in the field, and copies each profile value
     * into both the view and the matching edit field. That way save can send unchanged values.
     */
    private void loadMerchantInfo() {
        composite.add(RetrofitWrap.Companion.getApi().getInfo().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<Merchant>() {

                    @Override
                    protected void onSuccess(Merchant merchant1) {
                        GlobalVariables.INSTANCE.setMerchant(merchant1);
                        merchant = merchant1;
                        // An IllegalArgumentException from the image load is only printed, so the
                        // remaining fields are still filled.
                        try {
                            ImageLoader.loadImageFromHttp(PersonalInfoActivity.this, merchant.getPhoto(),
                                    R.drawable.avatar, binding.ivAvatar);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        avatarUrl = merchant.getPhoto();
                        binding.etName.setText(merchant.getMerchant_name());
                        merchant_name = merchant.getMerchant_name();
                        binding.tvAccount.setText(merchant.getTel());
                        tel = merchant.getTel();

                        binding.etContact.setText(merchant.getContact_tel());
                        contact_tel = merchant.getContact_tel();

                        binding.tvCommonAddress.setText(merchant.getAddress());
                        address = merchant.getAddress();
                        tag = merchant.getTag();

                    }
                }));
    }

    private void setAddress(){
        // Hands the picker the cached province beans and the city and area name lists. Its columns
        // then match the indexes used below.
        optionsPickerView.setPicker(getProvinceItems(),getCityNameItems(),getAreaNameItems());
        String province_name= GlobalVariables.INSTANCE.getMerchant().getProvince_name();
        // Matches by name and takes the first hit; matched counts the names found, so a saved
        // region missing from the tree is shown as not chosen rather than as the first entry.
        int matched = 0;
        for (ProvinceJsonBean provinceJsonBean:getProvinceItems()) {
            if (province_name.equals(provinceJsonBean.getName())){
                provinceTag = getProvinceItems().indexOf(provinceJsonBean);
                matched++;
                break;
            }
        }
        String city_name = GlobalVariables.INSTANCE.getMerchant().getCity_name();
        // City names are searched in the province's own children, while areas come from the padded
        // lists. If the province was not found, provinceTag keeps its previous value, 0 at first.
        List<ProvinceJsonBean.CityBean> cityBeans = getProvinceItems().get(provinceTag).getChildren();
        for (ProvinceJsonBean.CityBean cityBean : cityBeans) {
            if (city_name.equals(cityBean.getName())){
                cityTag = cityBeans.indexOf(cityBean);
                matched++;
                break;
            }
        }
        // Reads areas from the padded area lists, where a city without areas has one blank area.
        List<ProvinceJsonBean.Area> areaBeans = getAreaItems().get(provinceTag).get(cityTag);
        String area_name = GlobalVariables.INSTANCE.getMerchant().getArea_name();
        for (ProvinceJsonBean.Area area : areaBeans) {
            if (area_name.equals(area.getName())){
                countyTag = areaBeans.indexOf(area);
                matched++;
                break;
            }
        }
        // A region is shown and preselected only when all three saved names are non-empty and
        // found. Otherwise the field shows a grey prompt, and strProvince, strCity and strCounty
        // stay empty, which blocks save until the user picks a region.
        if (!province_name.isEmpty() && !city_name.isEmpty() && !area_name.isEmpty() && matched == 3) {
            strProvince = getProvinceItems().get(provinceTag).getPickerViewText();
            strCity = getCityItems().get(provinceTag).get(cityTag).getName();
            strCounty = getAreaItems().get(provinceTag).get(cityTag).get(countyTag).getName();

            provinceId = GlobalVariables.INSTANCE.getProvinceItems().get(provinceTag).getId();
            cityId = getCityItems().get(provinceTag).get(cityTag).getId();
            countyId = getAreaItems().get(provinceTag).get(cityTag).get(countyTag).getId();

            binding.tvTest.setText(String.format("%s-%s-%s",
                    getProvinceItems().get(provinceTag).getName(),
                    getCityItems().get(provinceTag).get(cityTag).getName(),
                    getAreaItems().get(provinceTag).get(cityTag).get(countyTag).getName()));
            optionsPickerView.setSelectOptions(provinceTag, cityTag, countyTag);
        }else {
            binding.tvTest.setText("请选择");
            binding.tvTest.setTextColor(getResources().getColor(R.color.color_999999, null));

        }
    }
    /**
     * Validates the form and posts it. The request is tagged with this class so onDestroy can
     * cancel it.
     */
    private void save() {
        merchant_name = binding.etName.getText().toString().trim();
        contact_tel = binding.etContact.getText().toString().trim();
        // The phone check runs before the completeness check, so an empty contact shows the phone
        // message. Six characters such as "123456" are rejected; seven pass.
        if (contact_tel.length() < 7){
            CommonUtils.toast("联系电话输入不正确");
            return;
        }
        // tel, address and tag are not typed here. They come from the loaded merchant or from the
        // address search result.
        if (TextUtils.isEmpty(merchant_name) || TextUtils.isEmpty(tel)
                || TextUtils.isEmpty(strProvince) || TextUtils.isEmpty(strCity) || TextUtils.isEmpty(strCounty)
                || TextUtils.isEmpty(address) || TextUtils.isEmpty(tag) || TextUtils.isEmpty(contact_tel)) {
            CommonUtils.toast("请将信息填写完整");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("merchant_name", merchant_name);
        params.put("tel", tel);
        params.put("contact_tel", contact_tel);
        params.put("province", provinceId);
        params.put("city", cityId);
        params.put("area", countyId);
        params.put("address", address);
        params.put("tag", tag);
        // avatarUrl is the loaded photo, or the URL from the last successful upload.
        params.put("photo", avatarUrl);


        showProgressDialog();
        OkHttpUtils.post().url(UrlConstants.UPDATE_MERCHANT).tag(PersonalInfoActivity.class)
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        dismissProgressDialog();
                        // Only code 200 counts as success. It posts GET_MERCHANT_INFO so other
                        // listeners reload the merchant, then closes the screen. Any other code
                        // shows the server message, and a body that is not JSON is reported as a
                        // network error.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("code") == 200) {
                                CommonUtils.toast("商户信息修改成功！");
                                EventBus.getDefault().post(new MessageEvent<>(EventAction.GET_MERCHANT_INFO));
                                finish();
                            } else {
                                CommonUtils.toast(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CommonUtils.toast("网络异常");
                        }
                    }
                });
    }

    /**
     * 修改头像
     */
    private void changePhoto() {
        // 弹出alertDialog
        if (builder == null) {
            // The dialog builder is created on first use and reused. The item index chooses the
            // action: 0 camera, 1 album, 2 dismiss.
            final String[] items = new String[]{"拍照", "从相册选择", "取消"};
            builder = new MaterialAlertDialogBuilder(this);
            builder.setItems(items, (dialog, which) -> {
                switch (which) {
                    case 0:     // 拍照
                        takePhoto();
                        break;
                    case 1:     // 选择图库
                        selectFromAlbum();
                        break;
                    case 2:     // 取消
                        dialog.dismiss();
                        break;
                }
            });
        }
        // 展示对话框
        builder.show();
    }

    private void takePhoto() {
        // Both photo sources pass 300 and 300 and report through the same iImageUploader.
        imageUploader.uploadImageFromCubCamera(this, 300, 300, iImageUploader);
    }

    private void selectFromAlbum() {
        imageUploader.uploadImageCubFromAlbum(this, 300, 300, iImageUploader);
    }

    /**
     * Upload callbacks that show progress on start and dismiss it on success, failure and finish.
     * A successful URL replaces the avatar image and becomes the photo that save sends.
     */
    IImageUploader iImageUploader = new IImageUploader() {
        @Override
        public void onStart() {
            showProgressDialog();
        }

        @Override
        public void onSuccess(String url) {
            ImageLoader.loadImageFromHttp(PersonalInfoActivity.this, url, R.drawable.avatar, binding.ivAvatar);
            avatarUrl = url;
            dismissProgressDialog();
        }

        @Override
        public void onFail(String err) {
            toast(err);
            dismissProgressDialog();
        }

        @Override
        public void onFinish() {
            dismissProgressDialog();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10000001 is the request code used when the address search is started in onClick.
        if (resultCode == Activity.RESULT_OK && requestCode == 10000001) {
            String address_name = data.getStringExtra("name");
            String addressInfo = data.getStringExtra("address");
            String tag_id = data.getStringExtra("tag");

            // A result without a tag is ignored, so address and tag keep their previous values.
            // When present, the place name is preferred and the full address is the fallback.
            if (TextUtils.isEmpty(tag_id)) {
                return;
            }
            binding.tvCommonAddress.setText(TextUtils.isEmpty(address_name) ? addressInfo : address_name);
            address = TextUtils.isEmpty(address_name) ? addressInfo : address_name;
            tag = tag_id;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_avatar:
                changePhoto();
                break;
            case R.id.tv_common_address:
                Intent intent = new Intent(PersonalInfoActivity.this, MapSearchAddressActivity.class);
                // A location is preselected only when both an address and a tag are present. The
                // tag holds longitude then latitude separated by a comma. For example,
                // "116.39,39.90" becomes LatLng(39.90, 116.39), because LatLng takes latitude
                // first.
                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(tag)) {
                    Address addressSelect = new Address();
                    addressSelect.setName(address);

                    String[] split = tag.split(",");

                    LatLng latLng = new LatLng(Double.parseDouble(split[1]), Double.parseDouble(split[0]));
                    addressSelect.setLatLng(latLng);

                    intent.putExtra("addressSelect", addressSelect);
                }
                startActivityForResult(intent, 10000001);
                break;
            case R.id.btn_save:
                save();
                break;
            case R.id.btn_back:
                // Leaving depends on the address of the globally held merchant, not the local
                // field. An address picked here but not yet saved does not unlock the back button.
                if (GlobalVariables.INSTANCE.getMerchant().getAddress() != null && !GlobalVariables.INSTANCE.getMerchant().getAddress().isEmpty()){
                    finish();
                }else {
                    CommonUtils.toast("请完善资料");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same rule as the header back button, so the system back key cannot bypass it
        // either.
        if (GlobalVariables.INSTANCE.getMerchant().getAddress() != null && !GlobalVariables.INSTANCE.getMerchant().getAddress().isEmpty()){
            super.onBackPressed();
        }else {
            CommonUtils.toast("请完善资料");
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending save request, which carries this class as its tag, before the
        // activity goes away.
        OkHttpUtils.getInstance().cancelTag(PersonalInfoActivity.class);
        super.onDestroy();
    }

}
