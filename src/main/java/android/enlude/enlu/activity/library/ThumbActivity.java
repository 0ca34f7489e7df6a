/*
 * Shows the signed-in user's liked videos as a paged list with pull-to-refresh and load-more.
 * reqThumbs fetches a page from "/user/video/like" using the offset and limit fields. A response
 * at offset 0 replaces the list and any other response appends to it, after which offset becomes
 * the list size so the next load-more continues from there. Tapping a row opens
 * VideoDetailActivity. Each row's more button offers adding the video to a playlist or unliking
 * it, and a successful unlike reloads the list from the start.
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
import android.enlude.enlu.widget.ActionSheetDialog;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbActivity extends BaseActivity {
    private ListView listView;
    /**
     * Starts null and is created by the first successful response at offset 0; the adapter and the
     * row-click handler both read it.
     */
    private List<VideoModel> array;
    private CommonAdapter<VideoModel> adapter;
    private MySwipeRefreshLayout include_swipe_refreshlayout;

    /**
     * Count of videos already loaded. For example, after two pages of 20 it is 40, which is sent
     * as the next request's offset.
     */
    private int offset = 0;
    /**
     * Page size sent with every request.
     */
    private int limit = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_thumb);

        super.onCreate(savedInstanceState);

        setTitle(R.string.thumbed_video);

        initView();
        initData();
    }

    // 初始化视图
    private void initView() {
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);
        listView = findViewById(R.id.listView);
        listView.setDividerHeight(0);

        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting offset makes the response replace the list instead of appending to it.
                offset = 0;
                initData();
            }
        });
        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // offset is kept, so the request continues after the videos already shown.
                initData();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes array directly, which matches the rows because the adapter
                // is refreshed with this same list.
                VideoModel videoModel = array.get(position);

                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                intent.putExtra("videoId",videoModel.id);
                startActivity(intent);
            }
        });

        // The adapter is built while array is still null, and rows appear once reqThumbs calls
        // adapter.refresh.
        adapter = new CommonAdapter<VideoModel>(mContext, array, R.layout.item_video_small) {
            @Override
            public void convert(CommonViewHolder holder, VideoModel item, int position) {
                ImageView ivCover = holder.getView(R.id.iv_video);
                TextView tvTitle = holder.getView(R.id.tv_title);
                TextView tvAuthor = holder.getView(R.id.tv_author);
                TextView tvDesc = holder.getView(R.id.tv_desc);
                ImageView ivMore = holder.getView(R.id.iv_more);

                // The cover, author and views line are set only when their data is present.
                if (item.cover != null) {
                    Glide.with(mContext).load(item.cover).into(ivCover);
                }
                tvTitle.setText(item.title);
                if(item.user!=null){
                    tvAuthor.setText(item.user.name);
                }
                if(item.count!=null){
                    tvDesc.setText(Utils.formatIntValue(item.count.views)+"次观看·"+Utils.formateUploadDateForNickname(item.created));
                }

                // The item is stored as the view tag so that the one shared listener knows which
                // video was tapped.
                ivMore.setTag(item);
                ivMore.setOnClickListener(moreOnClickedListener);
            }
        };
        listView.setAdapter(adapter);
    }

    // 初始化数据
    private void initData() {
        reqThumbs();
    }

    private View.OnClickListener moreOnClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a signed-in user the tap does nothing.
            if(MyApplication.mainUser==null){
                return;
            }

            final VideoModel videoModel = (VideoModel)view.getTag();

            final List<String> contentList = new ArrayList<String>();
            contentList.add(getString(R.string.add_to_playlist));
            contentList.add(getString(R.string.cancel_thumb));
            ActionSheetDialog.getInstance(mContext, contentList, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int position) {
                    // Position 0 adds the video to a playlist, and position 1 removes the like
                    // with a DELETE request.
                    if(position==0){
                        MyApplication.addToPlaylist(mContext,videoModel.id);
                    }else if(position==1){
                        MyApplication.netEngine.delete(mContext, "/video/unlike/" + videoModel.id, true, new MyAsyncHandler() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject resObj) {
                                // Reloading from offset 0 drops the unliked video, but it also
                                // replaces any pages loaded beyond the first with a single page.
                                offset = 0;
                                reqThumbs();
                                MyApplication.showMsg(getString(R.string.canceled));
                            }

                            @Override
                            public void onFailure(int statusCode, String error_msg) {
                                MyApplication.showMsg(error_msg);
                            }
                        });
                    }

                }
            }).show();
        }
    };

    // 请求点赞的视频
    private void reqThumbs(){
        RequestParams params = new RequestParams();
        params.put("offset",offset);
        params.put("limit",limit);

        MyApplication.netEngine.get(mContext, "/user/video/like", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject resObj) {
                if(resObj!=null){
                    try {
                        // A response without a "videos" array throws JSONException, which is
                        // logged and leaves the list and offset unchanged.
                        JSONArray videos_jsonArray = resObj.getJSONArray("videos");
                        List<VideoModel> datas = GsonUtil.gson.fromJson(videos_jsonArray.toString(), new TypeToken<List<VideoModel>>() {
                        }.getType());
                        if(offset==0){
                            array = new ArrayList<>();
                        }
                        if (datas != null && datas.size() > 0) {
                            array.addAll(datas);
                        }
                        adapter.refresh(array);
                        // An empty page leaves offset unchanged, so the next load-more asks for
                        // the same position again.
                        offset = array.size();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Both indicators are stopped on every outcome, including a null resObj.
                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }
        });
    }
}
