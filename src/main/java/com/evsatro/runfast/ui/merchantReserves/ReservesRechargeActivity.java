/*
 * Lets a merchant top up a reserve fund, either by picking a preset recharge plan or by typing a
 * custom amount, and then hands the chosen amount to an online payment screen. The plan list is
 * loaded through fetchData, while the balance and the minimum recharge amount are fetched again on
 * every resume. The field selectedCase is shared by the list adapter, the custom-input card and
 * the button logic. updateRechargeButton recomputes the button's label and background whenever the
 * selection, the typed text or the minimum changes. recharge runs its checks in a fixed order
 * before starting payment, and a RESULT_OK return refreshes the balance.
 */
package com.evsatro.runfast.ui.merchantReserves;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.card.MaterialCardView;
import com.evsatro.runfast.R;
import com.evsatro.runfast.base.BaseActivityNoP;
import com.evsatro.runfast.databinding.ReservesRechargeActivityBinding;
import com.evsatro.runfast.global.EventAction;
import com.evsatro.runfast.global.GlobalVariables;
import com.evsatro.runfast.model.FundCase;
import com.evsatro.runfast.model.Merchant;
import com.evsatro.runfast.model.MessageEvent;
import com.evsatro.runfast.network.okhttpUtils.JSONCallBack;
import com.evsatro.runfast.network.okhttpUtils.UrlConstants;
import com.evsatro.runfast.ui.agreement.AgreementActivity;
import com.evsatro.runfast.ui.dialog.SimpleDialog;
import com.evsatro.runfast.utils.CommonUtils;
import com.evsatro.runfast.utils.ToastUtils;
import com.evsatro.runfast.utils.ViewKt;
import com.evsatro.runfast.utils.ViewUtilsKt;
import com.zhy.http.okhttp.OkHttpUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

public class ReservesRechargeActivity extends BaseActivityNoP<ReservesRechargeActivityBinding> implements View.OnClickListener {

    /**
     * Minimum recharge amount taken from the balance response; it stays 0 until that response
     * arrives, so before then any amount of zero or more passes the minimum checks.
     */
    private float min_fund_money = 0;
    /**
     * Plans from GET_FUND_CASES; adapter positions and a selectedCase of 0 or more index straight
     * into this list, and responses are appended without clearing it first.
     */
    private List<FundCase> fundCases = new ArrayList<>();
    private Adapter adapter;

    // -2: nothing selected, -1: custom input, >= 0: index into fundCases
    private int selectedCase = -2;
    /**
     * Toggled by the agreement row; recharge refuses to continue while it is false.
     */
    private boolean isAgree = false;

    @Override
    protected ReservesRechargeActivityBinding getViewBinding() {
        return ReservesRechargeActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.btnInfo.setOnClickListener(this);
        binding.llContact.setOnClickListener(this);
        binding.cvInput.setOnClickListener(this);
        binding.etInput.setOnClickListener(this);
        binding.btnRecharge.setOnClickListener(this);
        binding.llReservesDetail.setOnClickListener(this);

        binding.tvTitle.setText("充值");

        // When no merchant is stored, the team name and phone keep whatever the layout shows.
        Merchant merchant = GlobalVariables.INSTANCE.getMerchant();
        if (merchant != null) {
            binding.tvTeamName.setText("充值团队：" + merchant.getTeam().getTeam_name());
            binding.tvTel.setText(merchant.getTeam().getTeam_tel());
        }

        // The callback is a Kotlin function type, so the Java lambda has to return a value, and
        // null is returned for it.
        ViewKt.throttleClicks(binding.llAgreement, 500, view -> {
            isAgree = !isAgree;
            binding.ivAgreement.setImageResource(isAgree ? R.drawable.select_on : R.drawable.select_off);
            return null;
        });

        // Tapping the span opens AgreementActivity with type "8" and a title extra.
        ViewUtilsKt.createSpannerString(binding.tvAgreement,
                "我已阅读并同意《商户充值协议》",
                "《商户充值协议》",
                true,
                R.color.color_45adf6,
                v -> {
                    Intent intent = new Intent(this, AgreementActivity.class);
                    intent.putExtra("type", "8");
                    intent.putExtra("title", "充值协议");
                    startActivity(intent);
                });

        // Each edit re-evaluates the button, but the typed text only counts while selectedCase is
        // -1; e.g. with a minimum of 100, typing "5" and then "50" shows "100元起充", and "500"
        // switches the button to "立即充值".
        binding.etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRechargeButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only the DONE action is consumed (returning true) and it just hides the keyboard; other
        // actions return false so the default handling still applies.
        binding.etInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        });
    }

    @Override
    protected void initVariables() {
        // The adapter keeps no data of its own; it reads fundCases and selectedCase from the
        // enclosing activity.
        adapter = new Adapter();
        binding.recyclerView.setAdapter(adapter);
    }

    @Override
    protected void fetchData() {
        getFundCases();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume means the balance is current after coming back from the
        // payment, detail or agreement screens.
        getBalance();
    }

    private void getBalance() {
        // Posts GET_BALANCE first, so other subscribers can refresh, before this screen's own
        // request goes out.
        EventBus.getDefault().post(new MessageEvent<>(EventAction.GET_BALANCE));

        OkHttpUtils.get()
                .url(UrlConstants.GET_BALANCE)
                .tag(ReservesRechargeActivity.class)
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }

                        if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                        } else {
                            // data arrives as a JSON string and is parsed a second time; the
                            // button is refreshed afterwards because a new minimum can change its
                            // label even when the selection has not changed.
                            JSONObject data = JSON.parseObject(response.getString("data"));
                            binding.tvBalance.setText(data.getString("balance"));
                            min_fund_money = data.getFloatValue("min_fund_money");
                            updateRechargeButton();
                        }
                    }
                });
    }

    private void getFundCases() {
        OkHttpUtils.get()
                .url(UrlConstants.GET_FUND_CASES)
                .tag(ReservesRechargeActivity.class)
                .build()
                .execute(new JSONCallBack() {
                    // Only the plan request shows the progress dialog; it opens in onBefore and
                    // closes in onAfter.
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        showProgressDialog();
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }

                        if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                        } else {
                            // The scroll view is only made visible after the plans load
                            // successfully.
                            binding.scrollView.setVisibility(View.VISIBLE);

                            List<FundCase> fundCaseList = JSON.parseArray(response.getString("data"), FundCase.class);
                            fundCases.addAll(fundCaseList);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Reads the amount from the current selection: -2 gives "0", -1 reads the text field, and 0 or
     * more uses the plan's money. For example, with nothing selected and a minimum of 50, 0 < 50
     * gives a grey "50元起充"; with a minimum of 0, 0 < 0 is false and the button reads "立即充值".
     */
    private void updateRechargeButton() {
        String value = "0";
        if (selectedCase == -1) {
            value = binding.etInput.getText().toString();
        } else if (selectedCase >= 0) {
            value = fundCases.get(selectedCase).getMoney();
        }
        if (value.isEmpty()) {
            value = "0";
        }

        // Empty or partial custom input (such as ".") counts as 0, so the button shows the
        // minimum-amount hint instead of failing to parse.
        float money = toMoney(value);
        if (money < min_fund_money) {
            binding.btnRecharge.setText(formatFloat(min_fund_money) + "元起充");
            binding.btnRecharge.setBackgroundResource(R.drawable.bg_corner_22dp_999999);
        } else {
            binding.btnRecharge.setText("立即充值");
            binding.btnRecharge.setBackgroundResource(R.drawable.bg_corner_22dp_main);
        }
    }

    /**
     * Text that is not a number becomes 0, so "." gives 0 and counts as below any positive
     * minimum.
     */
    private float toMoney(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * With "#.##", trailing zeros are dropped and at most two decimals are kept: 100.0 gives
     * "100", 12.5 gives "12.5", and 9.999 rounds to "10".
     */
    private String formatFloat(float flo) {
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(flo);
    }

    /**
     * If the custom input is already selected, this returns at once, so another tap does not
     * reopen the keyboard. Otherwise selectedCase is set to -1 before the refresh, so every plan
     * card rebinds as unselected.
     */
    private void selectInput() {
        if (selectedCase == -1) return;
        selectedCase = -1;
        adapter.notifyDataSetChanged();

        binding.cvInput.setStrokeColor(0xFF338EFF);
        binding.cvInput.invalidate();

        // cancelInput turns focusability off, so it has to be turned back on here, or requestFocus
        // would not take effect.
        binding.etInput.setFocusable(true);
        binding.etInput.setFocusableInTouchMode(true);
        binding.etInput.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(binding.etInput, InputMethodManager.SHOW_IMPLICIT);

        updateRechargeButton();
    }

    /**
     * Runs when a plan card is tapped; it resets the custom field to empty, unfocused and
     * grey-bordered.
     */
    private void cancelInput() {
        // Clearing the text triggers onTextChanged and so updateRechargeButton().
        binding.etInput.setText("");

        binding.cvInput.setStrokeColor(0xFFEEEEEE);
        binding.cvInput.invalidate();

        binding.etInput.clearFocus();
        // With focus disabled, a later tap on the field is handled as a click, which onClick
        // routes to selectInput.
        binding.etInput.setFocusable(false);
        binding.etInput.setFocusableInTouchMode(false);

        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(binding.etInput.getWindowToken(), 0);
    }

    /**
     * Checks run in a fixed order, and the first one that fails shows its toast and stops:
     * agreement, selection, merchant and pay flag, empty amount, then minimum.
     */
    private void recharge() {
        if (isAgree == false) {
            ToastUtils.INSTANCE.toast("需阅读并同意《商户充值协议》");
            return;
        }
        if (selectedCase == -2) {
            toast("请选择充值方案");
            return;
        }

        //获取绑定商户，判断是否开启了在线支付
        if (GlobalVariables.INSTANCE.getMerchant() == null) {
            CommonUtils.toast("团队未开启在线支付");
            return;
        }
        // A Wechat_pay value of "0" is treated the same as having no merchant.
        if (GlobalVariables.INSTANCE.getMerchant().getWechat_pay().equals("0")) {
            CommonUtils.toast("团队未开启在线支付");
            return;
        }

        String money;
        // selectedCase here is either -1 or 0 and above, because -2 was already rejected.
        if (selectedCase == -1) {
            money = binding.etInput.getText().toString();
        } else {
            money = fundCases.get(selectedCase).getMoney();
        }
        // An empty amount is reported separately rather than being read as 0 like in
        // updateRechargeButton.
        if (TextUtils.isEmpty(money)) {
            CommonUtils.toast("请输入充值金额");
            return;
        }
        // For example, with a minimum of 50, an input of "49.9" shows "充值金额不可低于50元".
        if (toMoney(money) < min_fund_money) {
            CommonUtils.toast("充值金额不可低于" + formatFloat(min_fund_money) + "元");
            return;
        }

        Intent intent = new Intent(this, ReservesPayOnlineActivity.class);
        // The amount is passed as the raw string, not the parsed float.
        intent.putExtra("money", money);
        // The same PAY request code is used by the plan detail screen in the adapter, so a
        // RESULT_OK from either screen is handled in onActivityResult.
        startActivityForResult(intent, PaySuccessActivity.PAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful payment refreshes this screen's balance and also notifies other
        // subscribers.
        if (resultCode == RESULT_OK && requestCode == PaySuccessActivity.PAY) {
            getBalance();
            EventBus.getDefault().post(new MessageEvent<>(EventAction.GET_BALANCE));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_info:
                // The rules text uses the current minimum, which is 0 if the balance has not
                // loaded yet.
                new SimpleDialog.Builder()
                        .setTitle("规则说明")
                        .setMessage("1.充值金额不得低于" + formatFloat(min_fund_money) + "元\n2、订单发往团队配送消耗储备金，请留意储备金余额\n3.追加小费不使用优惠券计算，计入券后价。")
                        .setPositiveButton("我知道了", DialogFragment::dismiss)
                        .show(this);
                break;

            case R.id.btn_recharge:
                recharge();
                break;

            case R.id.ll_contact:
                // Does nothing when no merchant is stored.
                if (GlobalVariables.INSTANCE.getMerchant() != null) {
                    CommonUtils.call(this, GlobalVariables.INSTANCE.getMerchant().getTeam().getTeam_tel());
                }
                break;

            case R.id.ll_reserves_detail:
                startActivity(new Intent(this, ReservesDetailActivity.class));
                break;

            // Both the card and the field go to selectInput, so tapping anywhere on the
            // custom-input area selects it.
            case R.id.cv_input:
            case R.id.et_input:
                selectInput();
                break;
        }
    }

    /**
     * Binds each plan card and changes selectedCase when a card is tapped.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            FundCase fc = fundCases.get(position);
            holder.tvMoney.setText(fc.getMoney());
            // Only the exact string "0" hides the bonus row; for example, a value of "20" shows
            // "送￥20".
            if (fc.getValue().equals("0")) {
                holder.llValue.setVisibility(View.GONE);
            } else {
                holder.llValue.setVisibility(View.VISIBLE);
                holder.tvValue.setText("送￥" + fc.getValue());
            }
            // The coupon row and the detail link are shown or hidden together, depending on
            // whether a coupon description exists.
            if (TextUtils.isEmpty(fc.getCoupon_desc())) {
                holder.llCoupon.setVisibility(View.GONE);
                holder.llDetail.setVisibility(View.GONE);
            } else {
                holder.llCoupon.setVisibility(View.VISIBLE);
                holder.llDetail.setVisibility(View.VISIBLE);
                holder.tvCoupon.setText(fc.getCoupon_desc());
            }

            // The listener is set again on every bind and captures the FundCase for this bind, so
            // a recycled view opens the right plan.
            holder.llDetail.setOnClickListener(view -> {
                Intent intent = new Intent(ReservesRechargeActivity.this, ReservesRechargeDetailActivity.class);
                intent.putExtra("case_id", fc.getCase_id());
                startActivityForResult(intent, PaySuccessActivity.PAY);
            });

            // The highlight compares selectedCase with the holder's current adapter position.
            if (selectedCase == holder.getAdapterPosition()) {
                holder.cvContent.setStrokeColor(0xFF338EFF);
                holder.ivSelect.setImageResource(R.drawable.select_on);
            } else {
                holder.cvContent.setStrokeColor(0xFFEEEEEE);
                holder.ivSelect.setImageResource(R.drawable.select_off);
            }
            // The position is read when the card is clicked. cancelInput's setText already calls
            // updateRechargeButton with the new selection, and the full refresh redraws every
            // card's highlight.
            holder.cvContent.setOnClickListener(view -> {
                selectedCase = holder.getAdapterPosition();
                cancelInput();
                notifyDataSetChanged();
                updateRechargeButton();
            });
        }

        @Override
        public int getItemCount() {
            return fundCases.size();
        }

        /**
         * Looks up the card's views once when the holder is created, and onBindViewHolder reuses
         * them.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView cvContent;
            TextView tvMoney;
            LinearLayoutCompat llValue;
            TextView tvValue;
            LinearLayoutCompat llCoupon;
            TextView tvCoupon;
            LinearLayoutCompat llDetail;
            RelativeLayout rlSelect;
            ImageView ivSelect;

            public ViewHolder(@NonNull View view) {
                super(view);
                cvContent = view.findViewById(R.id.cv_content);
                tvMoney = view.findViewById(R.id.tv_money);
                llValue = view.findViewById(R.id.ll_value);
                tvValue = view.findViewById(R.id.tv_value);
                llCoupon = view.findViewById(R.id.ll_coupon);
                tvCoupon = view.findViewById(R.id.tv_coupon);
                llDetail = view.findViewById(R.id.ll_detail);
                rlSelect = view.findViewById(R.id.rl_select);
                ivSelect = view.findViewById(R.id.iv_select);
            }
        }
    }
}
