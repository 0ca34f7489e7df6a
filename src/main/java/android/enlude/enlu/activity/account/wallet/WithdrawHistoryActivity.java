/*
 * Lists the user's withdrawal requests from /user/wallet/withdraw in pages of limit rows, with
 * offset as the number already loaded. Pull-to-refresh sets offset to 0 before loading, so the
 * response replaces the list. Load-more calls the same initData with the current offset, so the
 * page is appended. Each row reuses the item_flow layout to show the amount, a state label and
 * colour, the masked account and the apply date. Tapping a row opens MessageDetailActivity with
 * the row's id and marks the row read in memory.
 */
package android.enlude.enlu.activity.account.wallet;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.message.MessageDetailActivity;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.WithdrawModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现历史
 */
public class WithdrawHistoryActivity extends BaseActivity {

    private ListView listView;
    private MySwipeRefreshLayout include_swipe_refreshlayout;
    /**
     * Null until the first successful response creates it; the click handler and the adapter both
     * read rows from it by position.
     */
    private ArrayList<WithdrawModel> array;
    private CommonAdapter<WithdrawModel> commonAdapter;

    /**
     * Rows already loaded, sent as the next page's offset. Each success sets it to array.size(),
     * so full pages give 0, then 10, then 20.
     */
    private int offset = 0;
    private int limit = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_withdraw_history);
        super.onCreate(savedInstanceState);
        setTitle(R.string.withdraw_history);
        initView();
        initData();
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.base_color)));
        listView.setDividerHeight((int) (1 * MyApplication.density));
        listView.setPadding(0, (int) (10 * MyApplication.density), 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Reads the tapped row from array by position; array is the list the adapter was
                // last refreshed with.
                WithdrawModel item = array.get(position);
                //消息详情
                Intent intent = new Intent(mContext, MessageDetailActivity.class);
                intent.putExtra("messageId", item.id);
                startActivity(intent);
                // The state changes only in memory before the list is redrawn. "read" matches none
                // of the four state branches in convert, so that row's tv_amount text and colour
                // are left as they were.
                item.state = "read";
                commonAdapter.refresh(array);
            }
        });
        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                initData();
            }
        });
        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Unlike refresh, this keeps offset, so the same request fetches the next page and
                // the handler appends it.
                initData();
            }
        });
        commonAdapter = new CommonAdapter<WithdrawModel>(mContext, array, R.layout.item_flow) {
            @Override
            public void convert(CommonViewHolder holder, WithdrawModel withdrawModel, int position) {
                TextView tv_title = holder.getView(R.id.tv_title);
                TextView tv_time = holder.getView(R.id.tv_time);
                TextView tv_amount = holder.getView(R.id.tv_amount);
                // In this layout tv_title carries the amount and tv_amount carries the state
                // label.
                tv_title.setText(getResources().getString(R.string.withdraw_amount_c) + Utils.formatMoney(withdrawModel.amount));
                // Finished requests are green, paying and pending ones red, rejected ones gray;
                // any other state skips every branch.
                if ("finish".equals(withdrawModel.state)) {
                    tv_amount.setText(R.string.finish);
                    tv_amount.setTextColor(getResources().getColor(R.color.green_color));
                } else if ("paying".equals(withdrawModel.state)) {
                    tv_amount.setText(R.string.paying);
                    tv_amount.setTextColor(getResources().getColor(R.color.red_color));
                } else if ("pending".equals(withdrawModel.state)) {
                    tv_amount.setText(R.string.pending);
                    tv_amount.setTextColor(getResources().getColor(R.color.red_color));
                } else if ("reject".equals(withdrawModel.state)) {
                    tv_amount.setText(R.string.reject);
                    tv_amount.setTextColor(getResources().getColor(R.color.gray_color));
                }
                // Shows the last five characters of the account, or the whole account when
                // shorter, after " ***": 6222021234567890 appears as ***67890.
                String lastAccResult = withdrawModel.account.substring(withdrawModel.account.length() > 5 ? withdrawModel.account.length() - 5 : 0, withdrawModel.account.length());
                tv_time.setText(getResources().getString(R.string.account_info_c) + withdrawModel.name + " ***" + lastAccResult + "   " + getResources().getString(R.string.apply_date_c) + Utils.formateDateForNickname(withdrawModel.created));
            }
        };
        listView.setAdapter(commonAdapter);
    }

    private void initData() {
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);
        MyApplication.netEngine.get(mContext, "/user/wallet/withdraw", params, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                // A null body skips parsing but still reaches the indicator stop below.
                if (jsonObject != null) {
                    try {
                        ArrayList<WithdrawModel> arrayList = GsonUtil.gson.fromJson(jsonObject.getJSONArray("withdraws").toString(), new TypeToken<List<WithdrawModel>>() {
                        }.getType());
                        // offset 0 means a refresh or the first load, so the list is replaced;
                        // otherwise the page is appended. offset is updated before the adapter
                        // redraws.
                        if (offset == 0) {
                            array = new ArrayList<>();
                        }
                        array.addAll(arrayList);
                        offset = array.size();
                        commonAdapter.refresh(array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                // Unlike the wallet screen, a failure here shows the server's message as well as
                // ending the indicator.
                MyApplication.showMsg(error_msg);
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
            }
        });
    }

}
