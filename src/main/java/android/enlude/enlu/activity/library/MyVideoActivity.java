/*
 * Shows the signed-in user's uploaded videos, loaded from "/user/video" a page at a time with
 * offset and limit. Pull-to-refresh, a RefreshVideolistEvent from EventBus and a successful delete
 * all reset offset to 0, so the next response replaces the list. Load-more keeps offset, so the
 * next page is appended. Each row shows its review state in colour, and its more button opens a
 * sheet to edit, add to a playlist, or delete the video. The activity registers with EventBus in
 * initData and unregisters in onDestroy.
 */
package android.enlude.enlu.activity.library;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.addvideo.VideoEditActivity;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.db.event.RefreshVideolistEvent;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的视频
 */
public class MyVideoActivity extends BaseActivity {

    private ListView listView;
    private CommonAdapter<VideoModel> adapter;
    /**
     * Rows shown by the adapter. A new list is created when a first-page response arrives, and
     * later pages are appended to it. No header view is added, so a ListView position indexes this
     * list directly.
     */
    private List<VideoModel> array;
    private MySwipeRefreshLayout include_swipe_refreshlayout;
    /**
     * Number of videos already loaded, sent as the request offset. It is set to array.size() after
     * each successful response, so after two full pages of 10 it is 20.
     */
    private int offset = 0;
    /**
     * Page size sent with every request.
     */
    private int limit = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_myvideo);
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_video);
        // initView must run before initData, because the response handler in reqMyVideos uses
        // adapter and include_swipe_refreshlayout.
        initView();
        initData();
    }

    private void initView(){
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);
        listView = findViewById(R.id.listView);
        listView.setDividerHeight(0);

        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With offset at 0, the success handler starts a fresh list and drops the old rows
                // instead of appending to them.
                offset = 0;
                reqMyVideos();
            }
        });
        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // offset is left as it is, so the server returns the page after the rows already
                // shown.
                reqMyVideos();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                VideoModel videoModel = array.get(i);
                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                intent.putExtra("videoId", videoModel.id);
                startActivity(intent);
            }
        });
        // array is still null when the adapter is built here, so rows appear only once reqMyVideos
        // calls adapter.refresh.
        adapter = new CommonAdapter<VideoModel>(mContext, array, R.layout.item_video_small) {
            @Override
            public void convert(CommonViewHolder viewHolder, final VideoModel item, int position) {
                ImageView iv_video = viewHolder.getView(R.id.iv_video);
                TextView tv_title = viewHolder.getView(R.id.tv_title);
                TextView tv_author = viewHolder.getView(R.id.tv_author);
                TextView tv_desc = viewHolder.getView(R.id.tv_desc);
                ImageView iv_more = viewHolder.getView(R.id.iv_more);
                final TextView tv_state = viewHolder.getView(R.id.tv_state);

                // The cover is loaded with Glide only when the item has a cover URL.
                if (item.cover!=null){
                    Glide.with(mContext).load(item.cover).into(iv_video);
                }

                tv_title.setText(item.title);
                // When the item carries no user, the author falls back to the signed-in user's
                // name, if one is set.
                if (item.user!=null){
                    tv_author.setText(item.user.name);
                }else if (MyApplication.mainUser!=null){
                    tv_author.setText(MyApplication.mainUser.name);
                }

                if (item.count!=null){
                    // Text is the formatted view count, then "次观看·", then the upload date text. It
                    // is set only when count is present.
                    tv_desc.setText(Utils.formatIntValue(item.count.views)+"次观看·"+Utils.formateUploadDateForNickname(item.created));
                }

                // The tag carries the item, so the one shared moreOnClickedListener knows which
                // video was tapped.
                iv_more.setTag(item);
                iv_more.setOnClickListener(moreOnClickedListener);

                tv_state.setText(item.getStateName());
                tv_state.setVisibility(View.VISIBLE);
                // The literal is the receiver of equals, so a null state falls to the gray branch.
                // "online" is green, "reject" is red, and any other state is gray.
                if ("online".equals(item.state)){
                    tv_state.setTextColor(getResources().getColor(R.color.green_color));
                }else if ("reject".equals(item.state)){
                    tv_state.setTextColor(getResources().getColor(R.color.red_color));
                }else {
                    tv_state.setTextColor(getResources().getColor(R.color.gray_color));
                }
            }
        };
        listView.setAdapter(adapter);
    }

    private void initData(){
        EventBus.getDefault().register(this);
        reqMyVideos();
    }

    /**
     * GETs one page and merges it into array. For example, with offset 10 and 10 videos returned,
     * array grows to 20 and offset becomes 20. An empty page leaves both unchanged.
     */
    private void reqMyVideos(){
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);
        MyApplication.netEngine.get(mContext, "/user/video", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    List<VideoModel> tmpArray = GsonUtil.gson.fromJson(response.getJSONArray("videos").toString(),new TypeToken<List<VideoModel>>(){}.getType());
                    // A first-page request replaces the list, which keeps refresh and reload from
                    // doubling rows.
                    if (offset==0){
                        array = new ArrayList<>();
                    }
                    if (tmpArray!=null&&tmpArray.size()>0){
                        array.addAll(tmpArray);
                    }

                    adapter.refresh(array);
                    offset = array.size();
                } catch (JSONException e) {
                    // If "videos" is missing, the list stays as it was, and the indicators below
                    // are still cleared.
                    e.printStackTrace();
                }
                // Both indicators are cleared on success and on failure, so the list can be
                // refreshed or paged again.
                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }

            @Override
            public void onFailure(int statusCode, String errString) {
                MyApplication.showMsg(errString);
                include_swipe_refreshlayout.setRefreshing(false);
                include_swipe_refreshlayout.setLoading(false);
            }
        });
    }

    /**
     * Acts only when a user is signed in. Sheet positions 0, 1 and 2 follow the order of
     * contentList: edit, add to playlist, delete.
     */
    private View.OnClickListener moreOnClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (MyApplication.mainUser!=null){
                final VideoModel videoModel = (VideoModel)view.getTag();
                final List<String> contentList = new ArrayList<>();
                contentList.add(getString(R.string.edit));
                contentList.add(getString(R.string.add_to_playlist));
                contentList.add(getString(R.string.delete));
                final ActionSheetDialog sheetDialog = ActionSheetDialog.getInstance(mContext, contentList, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        if (position==0){
                            Intent intent = new Intent(mContext, VideoEditActivity.class);
                            Bundle bundle = new Bundle();
                            // The whole VideoModel is passed as a Serializable under "video".
                            bundle.putSerializable("video", videoModel);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }else if (position==1){
                            MyApplication.addToPlaylist(mContext, videoModel.id);
                        }else if (position==2){
                            // A second sheet with one confirm item guards the delete. Tapping that
                            // item sends the DELETE request.
                            List<String> confirmList = new ArrayList<>();
                            confirmList.add(getString(R.string.confirm_delete));
                            ActionSheetDialog confirmSheetDialog = ActionSheetDialog.getInstance(mContext, confirmList, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int position) {
                                    // Deletes by video id. On failure the server's error text is
                                    // shown and the list is not reloaded.
                                    MyApplication.netEngine.delete(mContext, "/user/video/"+videoModel.id, true, new MyAsyncHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, JSONObject response) {
                                            // After a successful delete the list is requested
                                            // again from the first page.
                                            offset = 0;
                                            reqMyVideos();
                                            MyApplication.showMsg(getString(R.string.delete_success));
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String errString) {
                                            MyApplication.showMsg(errString);
                                        }
                                    });
                                }
                            });
                            confirmSheetDialog.show();
                        }
                    }
                });
                sheetDialog.show();
            }
        }
    };

    @Subscribe
    public void onEvent(RefreshVideolistEvent event) {
        // Only an event with isRefresh() true reloads the list, and it reloads from the first
        // page.
        if (event!=null&&event.isRefresh()){
            offset = 0;
            reqMyVideos();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in initData.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
