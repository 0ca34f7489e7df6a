/*
 * Shows the signed-in user's messages as a paged list with pull-to-refresh and load-more.
 * onCreateView inflates the layout, initView wires the list, adapter and listeners, and initData
 * then requests the first page. Each successful response may update the app-wide badge, then
 * either replaces the rows (when offset is 0) or appends to them, and moves offset to the new row
 * count. Pull-to-refresh resets offset to 0 before reloading, while load-more keeps it. Tapping a
 * row opens its detail screen and marks the row read in memory.
 */
package android.enlude.enlu.fragment;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.message.MessageDetailActivity;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseFragment;
import android.enlude.enlu.db.MessageModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表
 */
public class MessageFragment extends BaseFragment {

    private View view;
    private ListView listView;

    private ArrayList<MessageModel> array;

    private CommonAdapter<MessageModel> commonAdapter;

    private MySwipeRefreshLayout include_swipe_refreshlayout;

    /**
     * Index of the next message to request; it is reset to 0 on refresh and set to the loaded row
     * count after each success, so after pages of 10 and 7 rows it is 17.
     */
    private int offset = 0;
    /**
     * Page size sent with every request; it is never changed.
     */
    private int limit = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_message, container, false);

        // initView must run before initData, because the request callback uses commonAdapter and
        // the refresh layout that initView assigns.
        initView();

        initData();

        return view;
    }

    private void initView() {
        listView = view.findViewById(R.id.listView);
        include_swipe_refreshlayout = view.findViewById(R.id.include_swipe_refreshlayout);

        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.base_color));
        listView.setDivider(cd);
        listView.setDividerHeight((int) (1 * MyApplication.density));
        listView.setPadding(0, (int) (10 * MyApplication.density), 0, 0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageModel messageModel = array.get(position);

                Intent intent = new Intent(mContext, MessageDetailActivity.class);
                intent.putExtra("messageId", messageModel.id);
                startActivity(intent);

                // Only the in-memory model changes here; the refresh redraws the row so its title
                // drops the bold style.
                messageModel.state = "read";
                commonAdapter.refresh(array);
            }
        });

        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With offset back at 0, the success handler discards the old rows instead of
                // appending to them.
                offset = 0;
                initData();
            }
        });

        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Offset is left as is, so the next page starts right after the rows already
                // shown.
                initData();
            }
        });

        commonAdapter = new CommonAdapter<MessageModel>(getContext(), array, R.layout.item_message) {
            @Override
            public void convert(CommonViewHolder holder, MessageModel messageModel, int position) {
                ImageView iv_pic = holder.getView(R.id.iv_pic);
                TextView tv_title = holder.getView(R.id.tv_title);
                TextView tv_desc = holder.getView(R.id.tv_desc);


                tv_desc.setText(Utils.formateDateForNickname(messageModel.sended));


                // The icon is chosen by message type; a type outside these four sets no image
                // here.
                if ("comment".equals(messageModel.type)) {
                    iv_pic.setImageResource(R.mipmap.comment_blue);
                } else if ("follow".equals(messageModel.type)) {
                    iv_pic.setImageResource(R.mipmap.subscribe_red);
                } else if ("like".equals(messageModel.type)) {
                    iv_pic.setImageResource(R.mipmap.thumb_red);
                } else if ("system".equals(messageModel.type)) {
                    iv_pic.setImageResource(R.mipmap.sys_blue);
                }

                // A non-null icon URL is loaded over the type icon.
                if (messageModel.icon != null) {
                    Glide.with(mContext)
                            .load(messageModel.icon)
                            .into(iv_pic);
                }

                tv_title.setText(messageModel.title);
                // Unread titles are drawn bold; both branches set the flag so the paint never
                // keeps a value from an earlier bind.
                if ("unread".equals(messageModel.state)) {
                    tv_title.getPaint().setFakeBoldText(true);
                } else {
                    tv_title.getPaint().setFakeBoldText(false);
                }
            }
        };
        listView.setAdapter(commonAdapter);
    }

    private void initData() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("offset", offset);
        requestParams.put("limit", limit);
        MyApplication.netEngine.get(mContext, "/user/message", requestParams, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseObj) {
                if (responseObj != null) {
                    try {
                        // The badge count is optional; when present it is stored app-wide and the
                        // main activity is asked to redraw it.
                        if (responseObj.has("badge")) {
                            MyApplication.badge = responseObj.getInt("badge");
                            MyApplication.mMainActivity.updateBadge();
                        }

                        ArrayList<MessageModel> tempArrays;
                        tempArrays = GsonUtil.gson.fromJson(responseObj.getJSONArray("messages").toString(),
                                new TypeToken<List<MessageModel>>() {
                                }.getType());
                        // Offset 0 means the first load or a refresh, so a fresh list replaces the
                        // old rows.
                        if (offset == 0) {
                            array = new ArrayList<>();
                        }
                        array.addAll(tempArrays);

                        offset = array.size();

                        commonAdapter.refresh(array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on success, after a JSON error and for a null body alike, so the refresh
                // and load-more indicators always stop.
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
            }

            @Override
            public void onFailure(int statusCode, String string) {
                // On failure the rows and offset stay unchanged, so a retry asks for the same
                // page.
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
            }
        });
    }
}
