/*
 * Adds a new bank card, or edits one when a CardModel arrives in the "cardModel" intent extra; a
 * null extra means add mode. The bank list is fetched once in onCreate into bankArray. Tapping the
 * bank row shows the list in an ActionSheetDialog and stores the pick in bankModel. Confirm then
 * validates and POSTs either a new card to "/user/wallet/card" or only the changed fields to
 * "/user/wallet/card/{id}". In add mode the created card is returned to the caller in the result
 * intent.
 */
package android.enlude.enlu.activity.account.wallet;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.BankModel;
import android.enlude.enlu.db.CardModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.widget.ActionSheetDialog;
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
 * 添加银行卡 编辑银行卡
 */
public class CardEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until reqBanks succeeds; it stays null if the request fails or the response lacks
     * "banks".
     */
    private List<BankModel> bankArray;
    /**
     * The bank picked in this session only; in edit mode the card's existing bank is shown but not
     * copied here.
     */
    private BankModel bankModel;
    private EditText et_account, et_username, et_branch;
    private TextView tv_bank;
    private Button btn_confirm;
    private LinearLayout ll_bank;
    /**
     * Null in add mode and non-null in edit mode; confirmAction branches on this.
     */
    private CardModel cardModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cardedit);
        super.onCreate(savedInstanceState);
        if (getIntent().getSerializableExtra("cardModel") != null) {
            cardModel = (CardModel) getIntent().getSerializableExtra("cardModel");
        }
        if (cardModel == null) {
            setTitle(R.string.add_bankcard);
        } else {
            setTitle(R.string.card_edit);
        }
        initView();
        // Asynchronous, so opening the picker before the response arrives shows the "no bank"
        // message instead of a list.
        reqBanks();
    }

    private void initView() {
        et_account = findViewById(R.id.et_account);
        et_username = findViewById(R.id.et_username);
        et_branch = findViewById(R.id.et_branch);
        tv_bank = findViewById(R.id.tv_bank);
        ll_bank = findViewById(R.id.ll_bank);
        btn_confirm = findViewById(R.id.btn_confirm);

        ll_bank.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        // an edited card starts from its stored values; bankModel stays null until one is picked
        if (cardModel != null) {
            et_account.setText(cardModel.account);
            et_username.setText(cardModel.name);
            et_branch.setText(cardModel.branch);
            if (cardModel.bank != null) {
                tv_bank.setText(cardModel.bank.name);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bank:
                showChooseBanks();
                break;
            case R.id.btn_confirm:
                confirmAction();
                break;
        }
    }

    /**
     * Builds a name list in bankArray order, so the sheet's index maps straight back to bankArray.
     */
    private void showChooseBanks() {
        if (bankArray == null || bankArray.size() == 0) {
            MyApplication.showMsg(R.string.no_bank_to_be_choose);
            return;
        }
        if (bankArray != null) {
            List<String> datas = new ArrayList<>();
            for (int i = 0; i < bankArray.size(); i++) {
                datas.add(bankArray.get(i).name);
            }
            ActionSheetDialog.getInstance(mContext, datas, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    // which is the sheet row index, valid because datas and bankArray have the
                    // same order and length.
                    bankModel = bankArray.get(which);
                    tv_bank.setText(bankModel.name);
                }
            }).show();
        }
    }

    private void reqBanks() {
        MyApplication.netEngine.get(mContext, "/user/wallet/bank", null, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject obj) {
                if (obj != null) {
                    try {
                        // Expects a "banks" JSON array; a JSONException is only printed and leaves
                        // bankArray as it was.
                        bankArray = GsonUtil.gson.fromJson(obj.getJSONArray("banks").toString(), new TypeToken<List<BankModel>>() {
                        }.getType());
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

    /**
     * Values are trimmed, so whitespace-only input counts as empty in both modes.
     */
    private void confirmAction() {
        final String account = et_account.getText().toString().trim();
        final String username = et_username.getText().toString().trim();
        final String branch = et_branch.getText().toString().trim();
        if (cardModel == null) {
            if (TextUtils.isEmpty(account)) {
                MyApplication.showMsg(R.string.account_not_be_empty);
                et_account.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(username)) {
                MyApplication.showMsg(R.string.name_not_be_empty);
                et_username.requestFocus();
                return;
            }
            // Add mode cannot proceed without a bank, so the picker is opened right away; it only
            // appears if banks have loaded.
            if (bankModel == null) {
                MyApplication.showMsg(R.string.choose_bank);
                showChooseBanks();
                return;
            }
            RequestParams params = new RequestParams();
            params.put("account", account);
            params.put("name", username);
            params.put("bank_id", bankModel.id);
            // Branch is optional and is sent only when non-empty.
            if (!TextUtils.isEmpty(branch)) {
                params.put("branch", branch);
            }
            MyApplication.netEngine.post(mContext, "/user/wallet/card", params, true, new MyAsyncHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject obj) {
                    if (obj != null) {
                        try {
                            // The success message is shown before "card" is parsed, so a response
                            // without "card" still shows it but leaves the screen open.
                            MyApplication.showMsg(R.string.add_success);
                            CardModel model = GsonUtil.GsonToBean(obj.getString("card"), CardModel.class);
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("cardModel", model);
                            intent.putExtras(bundle);
                            // The new card goes back under "cardModel" with RESULT_CANCELED, the
                            // same result code and key CardlistActivity uses when a card is
                            // tapped.
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String error_msg) {
                    MyApplication.showMsg(error_msg);
                }
            });
        } else {
            // Edit mode sends only what differs from cardModel. Example: same account, new name,
            // branch cleared gives just "name", since an empty branch is never sent.
            RequestParams params = new RequestParams();
            if (bankModel != null) {
                params.put("bank_id", bankModel.id);
            }
            if (!TextUtils.isEmpty(account) && !account.equals(cardModel.account)) {
                params.put("account", account);
            }
            if (!TextUtils.isEmpty(username) && !username.equals(cardModel.name)) {
                params.put("name", username);
            }
            if (!TextUtils.isEmpty(branch) && !branch.equals(cardModel.branch)) {
                params.put("branch", branch);
            }
            // These checks run after params are built but still return before any request, so
            // empty account or name never reaches the server.
            if (TextUtils.isEmpty(account)) {
                MyApplication.showMsg(R.string.account_not_be_empty);
                et_account.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(username)) {
                MyApplication.showMsg(R.string.name_not_be_empty);
                et_username.requestFocus();
                return;
            }
            MyApplication.netEngine.post(mContext, "/user/wallet/card/" + cardModel.id, params, true,
                    new MyAsyncHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject obj) {
                            MyApplication.showMsg(R.string.modify_success);
                            // No result is set here, so the caller gets the default result with no
                            // card data after an edit.
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, String error_msg) {
                            MyApplication.showMsg(error_msg);
                        }
                    });
        }
    }
}
