/*
 * Shows the signed-in user's watch history as a paged list fetched from the "/user/video/history"
 * endpoint. Pull-to-refresh restarts at the first page, and load-more appends the next one. The
 * fields offset and array hold the paging state: initData sends offset and limit, and its success
 * handler either starts a new list (offset 0) or appends to the current one, then sets offset to
 * the list size. Tapping a row opens the video detail screen, and the row's more button adds the
 * video to a playlist. funcAction clears the whole history on the server and reloads from the
 * start.
 */
package android.enlude.enlu.activity.library;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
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

public class HistoryActivity extends BaseActivity {
    /**
     * Rows currently shown. This is null until the first successful load, then replaced by a new
     * list each time a load runs with offset 0.
     */
    private List<VideoModel> array;
    private ListView listView;
    private CommonAdapter<VideoModel> adapter;
    private MySwipeRefreshLayout include_swipe_refreshlayout;

    /**
     * Index of the next row to request. After a successful load it equals array's size; setting it
     * to 0 restarts from the first page.
     */
    private int offset = 0;
    /**
     * Page size, so the first request asks for offset 0, limit 10.
     */
    private int limit = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_history);
        super.onCreate(savedInstanceState);
        setTitle(R.string.history_record);

        // Shows the right navigation text with the clear-all label.
        right_nav_tv.setVisibility(View.VISIBLE);
        right_nav_tv.setText(R.string.clear_all);

        initView();
        initData();
    }

    @Override
    public void funcAction() {
        super.funcAction();

        // Sends a delete to the history endpoint. On success, offset is reset so the reload
        // replaces the list instead of appending to rows that no longer exist.
        MyApplication.netEngine.delete(mContext, "/user/video/history", true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                MyApplication.showMsg(getString(R.string.clear_success));
                offset = 0;
                initData();
            }

            @Override
            public void onFailure(int statusCode, String s) {
                MyApplication.showMsg(s);
            }
        });
    }

    private void initView() {
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);
        listView = findViewById(R.id.listView);
        listView.setDividerHeight(0);

        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting offset makes initData discard the current rows and fetch the first
                // page.
                offset = 0;
                initData();
            }
        });
        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Leaves offset as it is, so the next page starts after the rows already shown.
                initData();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the array index because the adapter is always refreshed
                // with this same list.
                VideoModel videoModel = array.get(position);

                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                intent.putExtra("videoId", videoModel.id);
                startActivity(intent);
            }
        });

        // The adapter starts with array, which is still null here; rows appear once initData
        // refreshes it.
        adapter = new CommonAdapter<VideoModel>(mContext, array, R.layout.item_video_small) {
            @Override
            public void convert(CommonViewHolder helper, VideoModel item, int position) {
                ImageView iv_video = helper.getView(R.id.iv_video);
                TextView tv_title = helper.getView(R.id.tv_title);
                TextView tv_author = helper.getView(R.id.tv_author);
                TextView tv_desc = helper.getView(R.id.tv_desc);
                ImageView iv_more = helper.getView(R.id.iv_more);

                if (item.cover != null)
                    Glide.with(mContext).load(item.cover).into(iv_video);

                tv_title.setText(item.title);

                if (item.user != null) {
                    tv_author.setText(item.user.name);
                }

                if (item.count != null) {
                    // Joins the formatted view count, a views label and the formatted upload date.
                    tv_desc.setText(Utils.formatIntValue(item.count.views) + "次观看·" + Utils.formateUploadDateForNickname(item.created));
                }

                // The row's video travels on the button's tag, so the shared listener knows which
                // one was tapped.
                iv_more.setTag(item);
                iv_more.setOnClickListener(moreOnClickedListener);
            }
        };
        listView.setAdapter(adapter);

    }

    private View.OnClickListener moreOnClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when no main user is set.
            if (MyApplication.mainUser == null)
                return;

            final VideoModel item = (VideoModel) v.getTag();
            MyApplication.addToPlaylist(mContext, item.id);
        }
    };

    private void initData() {
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);
        MyApplication.netEngine.get(mContext, "/user/video/history", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                try {
                    List<VideoModel> temp = GsonUtil.gson.fromJson(jsonObject.getJSONArray("videos").toString(), new TypeToken<List<VideoModel>>() {
                    }.getType());
                    // Offset 0 means a fresh load, so a new list replaces the old one. A later
                    // page always finds array already created, because offset only becomes nonzero
                    // after that.
                    if (offset == 0) {
                        array = new ArrayList<VideoModel>();
                    }

                    // Example: the first page returns 10 videos and offset becomes 10. Load-more
                    // then asks for offset 10 and gets 4, so array holds 14 and offset becomes 14.
                    // An empty page leaves both unchanged.
                    if (temp != null && temp.size() > 0) {
                        array.addAll(temp);
                    }

                    adapter.refresh(array);
                    offset = array.size();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This runs even after a JSONException, so both the refresh and load-more spinners
                // stop.
                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }

            @Override
            public void onFailure(int statusCode, String s) {
                // Shows the failure message. Array and offset are left as they were, so a retry
                // requests the same page.
                MyApplication.showMsg(s);

                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }
        });
    }
}
