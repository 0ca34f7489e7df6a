/*
 * Shows the wallet balance and a paged list of balance flows, and opens the withdraw screen from
 * the right nav button with the shown balance. initData fetches /user/wallet, which supplies both
 * the balance and a first batch of flows. Load-more calls reqFlows against /user/wallet/flow with
 * the current offset and limit. Both success handlers share the same list state: at offset 0 they
 * start a new array, otherwise they append. They then refresh the adapter and set offset to the
 * list size, so the next page starts after the last loaded row.
 */
package android.enlude.enlu.activity.account.wallet;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.FlowModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的钱包
 * 提现，流水
 */
public class WalletActivity extends BaseActivity {

    private TextView tv_balance;
    private MySwipeRefreshLayout include_swipe_refreshlayout;
    private ListView listView;
    /**
     * Backing list for the adapter. It is replaced by a new list whenever a response arrives while
     * offset is 0 and appended to otherwise, and the adapter is refreshed with it after each
     * change.
     */
    private ArrayList<FlowModel> array;
    private CommonAdapter<FlowModel> commonAdapter;

    /**
     * Number of flows already loaded, and the offset sent for the next page. Pull-to-refresh
     * resets it to 0, and each successful load sets it to array.size(): 10 after a first full
     * page, 20 after the next.
     */
    private int offset = 0;
    /**
     * Page size sent as limit by reqFlows only; initData sends no parameters.
     */
    private int limit = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wallet);
        super.onCreate(savedInstanceState);
        setTitle(R.string.wallet);
        right_nav_tv.setVisibility(View.VISIBLE);
        right_nav_tv.setText(R.string.withdraw);
        initView();
        initData();
    }

    /**
     * Runs when the right nav text is tapped. The balance passed on is parsed back from the text
     * that initData wrote with Utils.formatMoney, so it reflects the last loaded balance.
     */
    @Override
    public void funcAction() {
        super.funcAction();

        // the balance shown here is what the withdraw screen checks against
        startActivity(new Intent(this, WithdrawActivity.class).putExtra("balance", Float.parseFloat(tv_balance.getText().toString())));
    }

    private void initView() {
        tv_balance = findViewById(R.id.tv_balance);
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);
        listView = findViewById(R.id.listView);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.base_color)));
        listView.setDividerHeight((int) (1 * MyApplication.density));
        listView.setPadding(0, (int) (10 * MyApplication.density), 0, 0);
        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting offset to 0 before initData makes its success handler discard the
                // current list instead of appending, so a refresh reloads both the balance and the
                // flows from the start.
                offset = 0;
                initData();
            }
        });
        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more uses the flow endpoint with the current offset, so it appends after
                // the rows already shown without reloading the balance.
                reqFlows();
            }
        });
        commonAdapter = new CommonAdapter<FlowModel>(mContext, array, R.layout.item_flow) {
            @Override
            public void convert(CommonViewHolder holder, FlowModel flowModel, int position) {
                TextView tv_title = holder.getView(R.id.tv_title);
                TextView tv_time = holder.getView(R.id.tv_time);
                TextView tv_amount = holder.getView(R.id.tv_amount);
                tv_time.setText(Utils.formateDateForNickname(flowModel.created));
                // Positive amounts are shown red; zero and negative amounts fall to the green
                // branch.
                if (flowModel.amount > 0) {
                    tv_amount.setTextColor(getResources().getColor(R.color.red_color));
                } else {
                    tv_amount.setTextColor(getResources().getColor(R.color.green_color));
                }
                tv_title.setText(flowModel.content);
                tv_amount.setText(Utils.formatMoney(flowModel.amount));
            }
        };
        listView.setAdapter(commonAdapter);
    }

    private void initData() {
        MyApplication.netEngine.get(mContext, "/user/wallet", null, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                // The indicator is stopped before parsing, so it ends even if a JSON field is
                // missing and parsing throws.
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
                try {
                    tv_balance.setText(Utils.formatMoney((float) jsonObject.getDouble("balance")));
                    ArrayList<FlowModel> arrayList = GsonUtil.gson.fromJson(jsonObject.getJSONArray("flows").toString(), new TypeToken<List<FlowModel>>() {
                    }.getType());
                    // On the first load offset is still at its initial 0, so this is also where
                    // the list is first created.
                    if (offset == 0) {
                        array = new ArrayList<>();
                    }
                    array.addAll(arrayList);
                    commonAdapter.refresh(array);
                    offset = array.size();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                // A failed request only ends the refresh or load-more indicator; the list and
                // balance stay as they were.
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
            }
        });
    }

    private void reqFlows() {
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);
        MyApplication.netEngine.get(mContext, "/user/wallet/flow", params, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
                try {
                    ArrayList<FlowModel> arrayList = GsonUtil.gson.fromJson(jsonObject.getJSONArray("flows").toString(), new TypeToken<List<FlowModel>>() {
                    }.getType());
                    // offset is 0 here only if nothing has loaded yet or a refresh reset it before
                    // this response arrived; otherwise the page is appended.
                    if (offset == 0) {
                        array = new ArrayList<>();
                    }
                    array.addAll(arrayList);
                    commonAdapter.refresh(array);
                    offset = array.size();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
            }
        });
    }
}
