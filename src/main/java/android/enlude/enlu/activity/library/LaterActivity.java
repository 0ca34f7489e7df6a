/*
 * Lists the user's watch-later videos, paged from "/user/video/later" in the same way as the
 * history screen. Offset and limit are sent with each request; a load at offset 0 starts a new
 * list, and later pages are appended with offset advanced to the list size. Pull-to-refresh resets
 * offset and reloads, and load-more requests the next page through initData. Tapping a row opens
 * the video detail screen, and each row hides its more button.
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

public class LaterActivity extends BaseActivity {
    /**
     * Shown rows; null until the first successful response.
     */
    private List<VideoModel> array;
    private ListView listView;
    private CommonAdapter<VideoModel> adapter;
    private MySwipeRefreshLayout include_swipe_refreshlayout;

    /**
     * Next row index to request. After each successful load it equals array.size().
     */
    private int offset = 0;
    private int limit = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_later);
        super.onCreate(savedInstanceState);
        setTitle(R.string.watch_later);

        initView();
        initData();
    }

    private void initView() {
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);
        listView = findViewById(R.id.listView);
        listView.setDividerHeight(0);

        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With offset back at 0, the response replaces the list rather than extending it.
                offset = 0;
                reqLaters();
            }
        });
        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // initData only forwards to reqLaters, so load-more uses the current offset and
                // appends.
                initData();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes array directly, because the adapter always shows that same
                // list.
                VideoModel videoModel = array.get(position);

                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                intent.putExtra("videoId", videoModel.id);
                startActivity(intent);
            }
        });

        // Built with the still-null array; contents arrive through adapter.refresh after the first
        // request.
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
                    // Combines the formatted view count, a views label and the formatted upload
                    // date.
                    tv_desc.setText(Utils.formatIntValue(item.count.views) + "次观看·" + Utils.formateUploadDateForNickname(item.created));
                }

                iv_more.setTag(item);
                iv_more.setOnClickListener(moreOnClickedListener);
                // The more button is hidden in every watch-later row, though its tag and listener
                // are still set above.
                iv_more.setVisibility(View.GONE);
            }
        };
        listView.setAdapter(adapter);

    }

    private View.OnClickListener moreOnClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a main user, the tap is ignored.
            if (MyApplication.mainUser == null)
                return;

            final VideoModel item = (VideoModel) v.getTag();
            // Adds the tagged video's id to a playlist through MyApplication.
            MyApplication.addToPlaylist(mContext, item.id);
        }
    };

    private void initData() {
        // Serves as the entry point for both the first load and load-more.
        reqLaters();
    }

    private void reqLaters() {
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);
        MyApplication.netEngine.get(mContext, "/user/video/later", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                try {
                    List<VideoModel> temp = GsonUtil.gson.fromJson(jsonObject.getJSONArray("videos").toString(), new TypeToken<List<VideoModel>>() {
                    }.getType());
                    // A nonzero offset is only set after a list exists, so the append below never
                    // runs on null.
                    if (offset == 0) {
                        array = new ArrayList<VideoModel>();
                    }

                    // Example: two full pages of 10 give offset 20. A third page of 3 makes it 23,
                    // while an empty page leaves it at 20.
                    if (temp != null && temp.size() > 0) {
                        array.addAll(temp);
                    }

                    adapter.refresh(array);
                    offset = array.size();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after success or a caught JSONException, so the spinners stop either
                // way.
                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }

            @Override
            public void onFailure(int statusCode, String s) {
                // Keeps the current rows and offset, so the next attempt asks for the same page.
                MyApplication.showMsg(s);

                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }
        });
    }


}
