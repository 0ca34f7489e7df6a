/*
 * Shows the user's bank cards from "/user/wallet/card" and reloads them on every onResume, so a
 * card added in CardEditActivity appears on return. Tapping a card finishes with that card in the
 * result intent. A long press offers a delete action that calls DELETE on the card and then
 * reloads. The right nav text opens CardEditActivity in add mode. array holds the last loaded list
 * and is what both the click and delete handlers index into.
 */
package android.enlude.enlu.activity.account.wallet;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.CardModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银行卡列表
 */
public class CardlistActivity extends BaseActivity {

    private ListView listView;
    /**
     * Null until the first successful load; each load replaces it with a new list instead of
     * changing the old one.
     */
    private ArrayList<CardModel> array;
    private CommonAdapter<CardModel> commonAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cardlist);
        super.onCreate(savedInstanceState);
        setTitle(R.string.cardlist);
        right_nav_tv.setVisibility(View.VISIBLE);
        right_nav_tv.setText(R.string.add);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than only in onCreate refreshes the list after returning from
        // CardEditActivity.
        initData();
    }

    @Override
    public void funcAction() {
        super.funcAction();
        // No "cardModel" extra is passed, so CardEditActivity opens in add mode.
        Intent intent = new Intent(mContext, CardEditActivity.class);
        startActivity(intent);
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.base_color)));
        // Sizes are given in dp and converted to pixels by density; with a density of 3, the 1 dp
        // divider is 3 px and the top padding is 30 px.
        listView.setDividerHeight((int) (1 * MyApplication.density));
        listView.setPadding(0, (int) (10 * MyApplication.density), 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped card goes back under "cardModel" with RESULT_CANCELED, so this list
                // doubles as a card picker.
                CardModel model = array.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("cardModel", model);
                intent.putExtras(bundle);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        // Built with array while it may still be null; rows only appear after initData calls
        // refresh.
        commonAdapter = new CommonAdapter<CardModel>(mContext, array, R.layout.item_flow) {
            @Override
            public void convert(CommonViewHolder helper, CardModel item, int position) {
                TextView tv_title = helper.getView(R.id.tv_title);
                TextView tv_time = helper.getView(R.id.tv_time);
                TextView tv_amount = helper.getView(R.id.tv_amount);
                // Row title is the holder name and account separated by two spaces; the subtitle
                // is the bank name, with the branch appended after a space when present.
                tv_title.setText(item.name + "  " + item.account);
                if (item.bank != null) {
                    tv_time.setText(item.bank.name);
                    if (!TextUtils.isEmpty(item.branch)) {
                        tv_time.setText(item.bank.name + " " + item.branch);
                    }
                }
                // The shared row layout's amount view is hidden because cards have no amount.
                tv_amount.setVisibility(View.GONE);
            }
        };
        listView.setAdapter(commonAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                List<String> datas = new ArrayList<>();
                datas.add(getResources().getString(R.string.delete));
                ActionSheetDialog.getInstance(mContext, datas, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Index 0 is the only entry, the delete action added above.
                        if (which == 0) {
                            // position is captured when the item is long-pressed and read from
                            // array when the action is chosen.
                            final CardModel model = array.get(position);
                            MyApplication.netEngine.delete(mContext, "/user/wallet/card/" + model.id, false,
                                    new MyAsyncHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, JSONObject obj) {
                                            MyApplication.showMsg(R.string.delete_success);
                                            // The list is reloaded from the server instead of
                                            // removing the row locally, so it always matches the
                                            // server.
                                            initData();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String error_msg) {
                                            MyApplication.showMsg(error_msg);
                                        }
                                    });
                        }
                    }
                }).show();
                // Returning true consumes the long press, so the item click (which would finish
                // the screen) does not also fire.
                return true;
            }
        });
    }

    private void initData() {
        MyApplication.netEngine.get(mContext, "/user/wallet/card", null, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject obj) {
                if (obj != null) {
                    try {
                        List<CardModel> cards = GsonUtil.gson.fromJson(obj.getJSONArray("cards").toString(),
                                new TypeToken<List<CardModel>>() {
                                }.getType());
                        // A fresh list is handed to the adapter so the click and delete handlers
                        // see the same data that is displayed.
                        array = new ArrayList<>();
                        array.addAll(cards);
                        commonAdapter.refresh(array);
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
}
