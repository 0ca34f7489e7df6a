/*
 * Collects a withdrawal request. It takes the wallet balance from the launching intent, derives a
 * withdrawable amount rounded down to whole hundreds, loads the user's cards and shows the first
 * one. It then posts the entered amount and the card id to /user/wallet/withdraw/apply. Tapping
 * the card row opens either card creation or the card list for a result, and onActivityResult
 * swaps in a returned card through showCard. confirmAction sends nothing until a card is set and
 * the amount is a non-negative number not above withdrawable.
 */
package android.enlude.enlu.activity.account.wallet;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.CardModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现申请
 */
public class WithdrawActivity extends BaseActivity implements View.OnClickListener {

    private Button btn_confirm, btn_all;
    private TextView tv_balance, tv_withdrawable, tv_card;
    private LinearLayout ll_card;
    private EditText et_amount;

    private float withdrawable = 0;//可提现金额
    private float balance = 0;//钱包总金额
    /**
     * Card the request will use. It stays null until reqCards or a returned result sets it through
     * showCard, and whether it is null decides which screen the card row opens.
     */
    private CardModel cardModel;
    /**
     * One request code serves both card screens, so onActivityResult handles their results the
     * same way.
     */
    public final int CHOOSE_CARD = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_withdraw);
        super.onCreate(savedInstanceState);
        setTitle(R.string.withdraw);
        right_nav_tv.setVisibility(View.VISIBLE);
        right_nav_tv.setText(R.string.withdraw_history);
        // Defaults to 0 when no balance extra is passed, which also leaves withdrawable at 0.
        balance = getIntent().getFloatExtra("balance", 0);
        initView();
    }

    private void initView() {
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_all = findViewById(R.id.btn_all);
        tv_balance = findViewById(R.id.tv_balance);
        tv_withdrawable = findViewById(R.id.tv_withdrawable);
        tv_card = findViewById(R.id.tv_card);
        et_amount = findViewById(R.id.et_amount);
        ll_card = findViewById(R.id.ll_card);

        btn_confirm.setOnClickListener(this);
        btn_all.setOnClickListener(this);
        ll_card.setOnClickListener(this);

        tv_balance.setText(Utils.formatMoney(balance));
        // The cast applies to balance before the division, so this is integer division: 356.8
        // becomes 356, then 3, then 300. A balance of exactly 100 or less skips this branch and
        // keeps withdrawable at 0.
        if (balance > 100)
            withdrawable = (int) balance / 100 * 100;//可提现金额：按100向下取整
        tv_withdrawable.setText(Utils.formatMoney(withdrawable));

        reqCards();
    }

    @Override
    public void funcAction() {
        super.funcAction();

        startActivity(new Intent(this, WithdrawHistoryActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm: {
                confirmAction();
                break;
            }
            case R.id.ll_card: {
                // With no card loaded yet the user is sent to add one; otherwise they choose from
                // the existing list.
                if (cardModel == null) {
                    startActivityForResult(new Intent(this, CardEditActivity.class), CHOOSE_CARD);
                } else {
                    startActivityForResult(new Intent(this, CardlistActivity.class), CHOOSE_CARD);
                }
                break;
            }
            case R.id.btn_all: {
                // Fills the field with the rounded-down withdrawable amount, the largest value
                // that confirmAction's upper-limit check accepts.
                et_amount.setText(Utils.formatMoney(withdrawable));
                break;
            }
        }
    }

    private void reqCards() {
        MyApplication.netEngine.get(mContext, "/user/wallet/card", null, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        ArrayList<CardModel> arrayList = GsonUtil.gson.fromJson(jsonObject.getJSONArray("cards").toString(), new TypeToken<List<CardModel>>() {
                        }.getType());
                        // Only the first card returned is shown. An empty list, a null body or a
                        // failed request leaves cardModel null, so confirm will ask the user to
                        // choose a card.
                        if (arrayList != null && arrayList.size() > 0) {
                            showCard(arrayList.get(0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, String error_msg) {

            }
        });
    }

    private void showCard(CardModel cardModel) {
        this.cardModel = cardModel;
        // Keeps the last five characters of the account, or all of it when it has five or fewer:
        // 6222021234567890 gives 67890, and 123 stays 123.
        String lastAccResult = cardModel.account.substring(cardModel.account.length() > 5 ? cardModel.account.length() - 5 : 0, cardModel.account.length());
        if (cardModel.bank != null) {
            tv_card.setText(cardModel.name + "  " + cardModel.bank.name + "  " + lastAccResult);
        } else {
            tv_card.setText(cardModel.name + "  " + lastAccResult);
        }
    }

    private void confirmAction() {
        String amountStr = et_amount.getText().toString().trim();
        // Checks run in order: card, empty input, number format and sign, then the withdrawable
        // limit. The first failing check shows its message and stops. An amount of 0 passes the
        // sign check, and the trimmed text, not the parsed float, is what gets sent.
        if (cardModel == null) {
            MyApplication.showMsg(R.string.choose_card);
            return;
        }
        if (TextUtils.isEmpty(amountStr)) {
            MyApplication.showMsg(R.string.money_not_be_empty);
            et_amount.requestFocus();
            return;
        }
        if (!Utils.isNumber(amountStr) || Float.parseFloat(amountStr) < 0) {
            MyApplication.showMsg(R.string.money_format_err);
            et_amount.requestFocus();
            return;
        }
        if (Float.parseFloat(amountStr) > withdrawable) {
            MyApplication.showMsg(R.string.money_over_withdrawable);
            et_amount.requestFocus();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("amount", amountStr);
        params.put("card_id", cardModel.id);
        // On success the screen closes after the submitted message; on failure it stays open and
        // shows the server's message so the user can retry.
        MyApplication.netEngine.post(mContext, "/user/wallet/withdraw/apply", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                MyApplication.showMsg(R.string.withdraw_apply_submitted_wait);
                finish();
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                MyApplication.showMsg(error_msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results returned with RESULT_CANCELED are read. A cardModel extra in them replaces
        // the current card and redraws the card row; any other result code leaves the card
        // unchanged.
        if (requestCode == CHOOSE_CARD && resultCode == RESULT_CANCELED) {
            if (data != null && data.getSerializableExtra("cardModel") != null) {
                cardModel = (CardModel) data.getSerializableExtra("cardModel");
                showCard(cardModel);
            }
        }
    }
}
