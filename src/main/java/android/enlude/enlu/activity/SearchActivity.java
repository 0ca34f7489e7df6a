/*
 * Runs a keyword search and shows the mixed video and playlist results in a paged list. The
 * keyword comes from the "key" Intent extra, and initData fires the first request once the adapter
 * is attached. Pull-to-refresh and load-more both call reqSearch, which posts "/search" with the
 * shared offset and limit. When results arrive they are merged into the shared array, which the
 * adapter, the item click handler and the next request's offset all read. Tapping a row or its
 * "more" icon opens the video or playlist detail screen, depending on the model's type.
 */
package android.enlude.enlu.activity;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.activity.library.PlaylistDetailActivity;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.adapter.SearchAdapter;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.SearchModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
    /**
     * Search keyword from the launching Intent; when it is null or empty, reqSearch sends nothing.
     */
    private String key;
    private SearchAdapter adapter;
    /**
     * Backing list for the adapter and the click handler; it is replaced, not cleared, when a
     * first page arrives.
     */
    private ArrayList<SearchModel> array = new ArrayList<>();
    /**
     * Paging cursor sent as "offset". It is reset to 0 by refresh and set to the loaded count
     * after each non-empty page, so 10 results then 10 more move it 0, 10, 20.
     */
    private int offset = 0;
    /**
     * Page size sent to the server on every request.
     */
    private int limit = 10;

    private ListView listView;
    private MySwipeRefreshLayout include_swipe_refreshlayout;//刷新布局

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search);
        super.onCreate(savedInstanceState);
        key = getIntent().getStringExtra("key");
        setTitle(R.string.search_result);
        initView();
        initData();
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);

        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.base_color)));
        // Divider and top padding are 10 scaled by MyApplication.density, so a density of 3.0
        // gives 30 pixels, truncated by the int cast.
        listView.setDividerHeight((int) (10 * MyApplication.density));
        listView.setPadding(0, (int) (10 * MyApplication.density), 0, 0);

        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting offset makes onSuccess start a new array instead of appending to the
                // old results.
                offset = 0;
                reqSearch(key);
            }
        });
        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Offset is left as is, so the server returns the page after the rows already
                // shown.
                reqSearch(key);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the field array, which is the same list last handed to
                // adapter.refresh, so rows and models stay aligned.
                SearchModel model = array.get(position);
                // Only the exact type "video" opens the video screen; any other type, including
                // null, is treated as a playlist.
                if ("video".equals(model.type)) {
                    Intent intent = new Intent(SearchActivity.this, VideoDetailActivity.class);
                    intent.putExtra("videoId", model.id);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SearchActivity.this, PlaylistDetailActivity.class);
                    intent.putExtra("playlistId", model.id);
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        // Handles the "more" icon on video rows, reading the model from the view tag that convert
        // sets.
        View.OnClickListener moreClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchModel model = (SearchModel) v.getTag();
                if ("video".equals(model.type)) {
                    Intent intent = new Intent(SearchActivity.this, VideoDetailActivity.class);
                    intent.putExtra("videoId", model.id);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SearchActivity.this, PlaylistDetailActivity.class);
                    intent.putExtra("playlistId", model.id);
                    startActivity(intent);
                }
            }
        };

        // The adapter is built with two row layouts, one for videos and one for playlists, and
        // convert fills whichever one matches the model's type.
        adapter = new SearchAdapter(mContext, array, R.layout.item_video, R.layout.item_playlist) {
            @Override
            public void convert(CommonViewHolder holder, final SearchModel model) {
                if ("video".equals(model.type)) {
                    ImageView iv_video = holder.getView(R.id.iv_video);
                    CircleImageView civ_avatar = holder.getView(R.id.civ_avatar);
                    TextView tv_duration = holder.getView(R.id.tv_duration);
                    TextView tv_title = holder.getView(R.id.tv_title);
                    TextView tv_desc = holder.getView(R.id.tv_desc);
                    ImageView iv_more = holder.getView(R.id.iv_more);

                    tv_title.setText(model.title);
                    Glide.with(mContext).load(model.cover).into(iv_video);
                    // Without a user, the avatar view is left untouched and the description leaves
                    // out the uploader name.
                    if (model.user != null) {
                        RequestOptions options = new RequestOptions();
                        options.error(R.mipmap.avatar);
                        options.placeholder(R.mipmap.avatar);
                        Glide.with(mContext).load(model.user.avatar).apply(options).into(civ_avatar);
                    }
                    tv_duration.setVisibility(View.GONE);
                    // The description is set only when counts are present; otherwise the text
                    // already in the row is kept.
                    if (model.count != null) {
                        if (model.user == null) {
                            tv_desc.setText(Utils.formatIntValue(model.count.views) + "次观看, " + Utils.formateUploadDateForNickname(model.created));
                        } else {
                            tv_desc.setText(model.user.name + "·" + Utils.formatIntValue(model.count.views) + "次观看, " + Utils.formateUploadDateForNickname(model.created));
                        }
                    }

                    iv_more.setTag(model);
                    iv_more.setOnClickListener(moreClickedListener);
                } else {
                    ImageView iv_video = holder.getView(R.id.iv_video);
                    TextView tv_title = holder.getView(R.id.tv_title);
                    TextView tv_desc = holder.getView(R.id.tv_desc);
                    TextView tv_count = holder.getView(R.id.tv_count);

                    tv_title.setText(model.title);
                    // Playlist covers are loaded only when non-empty, so a playlist without a
                    // cover keeps whatever image the row already shows.
                    if (!TextUtils.isEmpty(model.cover))
                        Glide.with(mContext).load(model.cover).into(iv_video);
                    if (model.count != null) {
                        tv_desc.setText(model.count.videos + "个视频");
                        tv_count.setText(model.count.videos + "");
                    }
                }
            }
        };
        listView.setAdapter(adapter);

        reqSearch(key);
    }

    private void reqSearch(String keyword) {
        if (TextUtils.isEmpty(keyword)) return;

        RequestParams params = new RequestParams();
        params.put("keyword", keyword);
        params.put("offset", offset);
        params.put("limit", limit);

        // Offset is read again when the reply arrives, not when the request is sent.
        MyApplication.netEngine.post(mContext, "/search", params, true, new MyAsyncHandler() {
            @Override
            public void onFailure(int code, String msg) {
                MyApplication.showMsg(msg);
                // Both the pull spinner and the load-more indicator are stopped, since either
                // gesture may have started this request.
                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null) {
                        // A first page builds a new list, so stale results from an earlier search
                        // or refresh are dropped.
                        if (offset == 0) array = new ArrayList<>();

                        ArrayList<SearchModel> arrayModel = GsonUtil.gson.fromJson(response.getJSONArray("results").toString(), new TypeToken<List<SearchModel>>() {
                        }.getType());
                        // An empty first page still refreshes the adapter with the new empty list,
                        // which clears the old rows. An empty later page keeps the rows and only
                        // shows a message.
                        if (arrayModel == null || arrayModel.size() == 0) {
                            if (offset == 0) {
                                adapter.refresh(array);
                                MyApplication.showMsg("没有找到相关内容");
                            } else {
                                MyApplication.showMsg("没有找到更多相关内容");
                            }
                            include_swipe_refreshlayout.setRefreshing(false);
                            include_swipe_refreshlayout.setLoading(false);
                            return;
                        }

                        array.addAll(arrayModel);
                        adapter.refresh(array);
                        // The next request continues after every row loaded so far, for example
                        // offset 20 after two pages of 10.
                        offset = array.size();
                    }
                } catch (JSONException e) {
                    // A missing "results" array is logged and the list is left unchanged, but the
                    // indicators below are still stopped.
                    e.printStackTrace();
                }
                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }
        });
    }
}
