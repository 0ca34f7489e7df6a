/*
 * Shows a paged feed of recommended videos from "/video/recommend" in a RecyclerView, each row
 * holding an inline Jzvd player plus avatar, title, description and a more button. Pull-to-refresh
 * resets offset to 0 so the next response replaces the list; load-more keeps offset, which each
 * successful load sets to the list size, so the next page is appended. Playback follows the list:
 * the row at position 0 starts when bound, and when scrolling changes state the first fully
 * visible row is set up and started after all other players are released. Rows leaving the window,
 * the fragment being hidden and onPause pause or release the shared player. Row clicks open the
 * video detail, the uploader's page, or an action sheet for adding to a playlist or sharing.
 */
package android.enlude.enlu.fragment;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.activity.home.userhome.UserActivity;
import android.enlude.enlu.adapter.VideoRecyclerAdapter;
import android.enlude.enlu.adapter.VideoRecyclerHolder;
import android.enlude.enlu.base.BaseFragment;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.lib.videoplayer.JzvdStdVolumeAfterFullscreen;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jzvd.Jzvd;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment{
    private View view;
    private RecyclerView listView;
    private MySwipeRefreshLayout include_swipe_refreshlayout;

    /**
     * Number of videos already loaded; it is sent as "offset", set back to 0 by refresh, and set
     * to array.size() after each successful load. limit is the fixed page size of 10.
     */
    private int offset=0;
    private int limit=10;

    /**
     * Null until the first successful load, so the adapter is created with a null list; the scroll
     * listener checks for null before indexing it.
     */
    private ArrayList<VideoModel> array;
    private VideoRecyclerAdapter<VideoModel> commonAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs before initData because the request callbacks use commonAdapter and
        // include_swipe_refreshlayout, which initView assigns.
        super.onCreateView(inflater, container, savedInstanceState);
        view= inflater.inflate(R.layout.fragment_home, container, false);
        initView();
        initData();
        return view;
    }
    private void initView() {
        listView= view.findViewById(R.id.listView);
        include_swipe_refreshlayout= view.findViewById(R.id.include_swipe_refreshlayout);

        listView.setLayoutManager(new LinearLayoutManager(mContext));
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a bottom gap of 10 scaled by MyApplication.density under every row; with a
                // density of 2.0 the gap is 20 px.
                outRect.bottom = (int) (10 * MyApplication.density);
            }
        });
        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offset 0 makes onSuccess build a new list instead of appending, so a refresh
                // drops the old items.
                offset=0;
                initData();
            }
        });
        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Offset is left as set by the last success, e.g. 20 after two full pages, so the
                // server is asked for items from 20 on and they are appended.
                initData();
            }
        });

        // One listener is shared by all rows; it reads the row's VideoModel from the view tag that
        // convert sets on iv_more.
        View.OnClickListener moreClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final VideoModel videoModel = (VideoModel) v.getTag();
                List<String> list = new ArrayList<String>();
                list.add(getString(R.string.add_to_playlist));
                list.add(getString(R.string.share));
                ActionSheetDialog.getInstance(mContext, list, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The index matches the order of the list above: 0 is add to playlist, 1
                        // is share.
                        if (which == 0) {
                            MyApplication.addToPlaylist(mContext, videoModel.id);
                        } else if (which == 1) {
                            // The share sheet opens only after this post succeeds, using the
                            // title, intro, cover and url in its response; on failure nothing is
                            // shown.
                            MyApplication.netEngine.post(mContext, "/video/share/" + videoModel.id,null, false, new MyAsyncHandler() {
                                @Override
                                public void onFailure(int statusCode, String message) {
                                }
                                @Override
                                public void onSuccess(int statusCode, final JSONObject response) {
                                    OnekeyShare oks = new OnekeyShare();
                                    oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                                        @Override
                                        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                                            try {
                                                // Keys are read when a platform is picked; if one is
                                                // missing, JSONException stops the remaining fields
                                                // from being set for that share.
                                                paramsToShare.setTitle(getString(R.string.share_video) + response.getString("title"));
                                                String intro=response.getString("intro");
                                                // An intro that is empty or the literal text "null"
                                                // is replaced by the share_detail string.
                                                paramsToShare.setText((TextUtils.isEmpty(intro)||"null".equals(intro))?getString(R.string.share_detail):intro);
                                                paramsToShare.setImageUrl(response.getString("cover"));
                                                paramsToShare.setUrl(response.getString("url"));
                                                // Wechat and WechatMoments get webpage share type,
                                                // while QQ and QZone get the title link set to the
                                                // video url.
                                                if ("Wechat".equals(platform.getName())) {
                                                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                                                }
                                                if ("WechatMoments".equals(platform.getName())) {
                                                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                                                }
                                                if ("QQ".equals(platform.getName())) {
                                                    paramsToShare.setTitleUrl(response.getString("url"));
                                                }
                                                if ("QZone".equals(platform.getName())) {
                                                    paramsToShare.setTitleUrl(response.getString("url"));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    oks.show(mContext);
                                }
                            });
                        }
                    }
                }).show();

            }
        };
        final View.OnClickListener avatarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the uploader's id, or null when the item has no user (see convert),
                // in which case the tap does nothing.
                String userId = (String) v.getTag();
                if (!TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(mContext, UserActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                }
            }
        };
        View.OnClickListener onCoverClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                intent.putExtra("videoId", ((VideoModel) v.getTag()).id);
                startActivity(intent);
            }
        };

        // convert runs each time a row is bound, and rows are recycled, so every view is set on
        // each path, e.g. the thumbnail is cleared when there is no cover and the avatar reset to
        // the default when there is no user.
        commonAdapter=new VideoRecyclerAdapter<VideoModel>(getContext(),array, R.layout.item_video_player) {
            @Override
            public void convert(VideoRecyclerHolder holder, VideoModel item,int position) {
                LinearLayout ll_avatar= holder.getView(R.id.ll_avatar);
                LinearLayout ll_item= holder.getView(R.id.ll_item);
                JzvdStdVolumeAfterFullscreen videoplayer = holder.getView(R.id.iv_video);
                CircleImageView civ_avatar = holder.getView(R.id.civ_avatar);
                TextView tv_duration= holder.getView(R.id.tv_duration);
                TextView tv_title = holder.getView(R.id.tv_title);
                TextView tv_desc = holder.getView(R.id.tv_desc);
                ImageView iv_more = holder.getView(R.id.iv_more);
                Button btn_cover = holder.getView(R.id.btn_cover);

                tv_title.setText(item.title);
                if (!TextUtils.isEmpty(item.cover)) {
                    Glide.with(mContext).load(item.cover).into(videoplayer.thumbImageView);
                } else {
                    Glide.with(mContext).clear(videoplayer.thumbImageView);
                }
                // setUp binds the file and title in normal screen mode; positionInList records the
                // row index, and the fullscreen button and title are hidden.
                videoplayer.setUp(item.file, item.title, Jzvd.SCREEN_NORMAL);
                videoplayer.positionInList =position;
                videoplayer.fullscreenButton.setVisibility(View.GONE);
                videoplayer.titleTextView.setVisibility(View.GONE);

                if (item.user == null || TextUtils.isEmpty(item.user.avatar)) {
                    civ_avatar.setImageResource(R.mipmap.avatar);
                } else {
                    RequestOptions options = new RequestOptions()
                            .error(R.mipmap.avatar)
                            .placeholder(R.mipmap.avatar);
                    Glide.with(mContext).load(item.user.avatar).apply(options).into(civ_avatar);
                }

                // The first row starts playing whenever it is bound, which makes the top video
                // play after a load or refresh.
                if (position == 0) {
                    videoplayer.startVideo();
                }
                // With a user the text reads "name·N次观看, date", without one the name part is left
                // out, and with no count the text is cleared.
                if(item.count!=null){
                    if (item.user == null) {
                        tv_desc.setText(Utils.formatIntValue(item.count.views) + "次观看" + ", " + Utils.formateUploadDateForNickname(item.created));
                    } else {
                        tv_desc.setText(item.user.name + "·" + Utils.formatIntValue(item.count.views) + "次观看" + ", " + Utils .formateUploadDateForNickname(item.created));
                    }
                } else {
                    tv_desc.setText("");
                }

                iv_more.setTag(item);
                iv_more.setOnClickListener(moreClickedListener);


                btn_cover.setTag(item);
                btn_cover.setOnClickListener(onCoverClickedListener);

                ll_item.setTag(item);
                ll_item.setOnClickListener(onCoverClickedListener);

                // Null is stored when there is no user, so avatarClickListener ignores the tap.
                ll_avatar.setTag(item.user != null ? item.user.id : null);
                ll_avatar.setOnClickListener(avatarClickListener);


                tv_duration.setText(Utils.formatDuration(item.duration));
            }
        };

        listView.setAdapter(commonAdapter);

        // On each scroll state change the first fully visible row becomes the playing one, unless
        // it already plays the current URL outside fullscreen.
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager =recyclerView.getLayoutManager();
                if(layoutManager instanceof LinearLayoutManager){
                    LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                    int firstItemPositon = linearManager.findFirstCompletelyVisibleItemPosition();
                    System.out.println("firstItemPositon:"+firstItemPositon);
                    View item = recyclerView.getLayoutManager().findViewByPosition(firstItemPositon);
                    // When no row is fully visible or its view is not laid out, item is null and
                    // playback is left unchanged.
                    if(item!=null){
                        JzvdStdVolumeAfterFullscreen vidViewPlayer = item.findViewById(R.id.iv_video);
                        // keep playing if the first fully visible item is already the current, non-fullscreen player
                        if(vidViewPlayer!=null&&Jzvd.CURRENT_JZVD !=null&&vidViewPlayer.jzDataSource.containsTheUrl(Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl())
                                &&Jzvd.CURRENT_JZVD !=null&&Jzvd.CURRENT_JZVD.screen!=Jzvd.SCREEN_FULLSCREEN){
                            return ;
                        }
                        // All players are released before the new row is set up, so only one video
                        // plays at a time.
                        Jzvd.releaseAllVideos();
                        // The bounds check keeps a stale position from indexing past the loaded
                        // list; the row is rebound from array with the same settings as convert.
                        if(array!=null&&firstItemPositon<array.size()){
                            VideoModel model = array.get(firstItemPositon);
                            if (!TextUtils.isEmpty(model.cover)) {
                                Glide.with(mContext).load(model.cover).into(vidViewPlayer.thumbImageView);
                            }
                            vidViewPlayer.setUp(model.file, model.title, Jzvd.SCREEN_NORMAL);
                            vidViewPlayer.positionInList =firstItemPositon;
                            vidViewPlayer.fullscreenButton.setVisibility(View.GONE);
                            vidViewPlayer.titleTextView.setVisibility(View.GONE);
                            vidViewPlayer.startVideo();
                        }
                    }
                }
            }
        });
        listView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // When a row holding the playing URL scrolls out of view, all players are
                // released, unless the current player is fullscreen.
                Jzvd jzvd = view.findViewById(R.id.iv_video);
                // Two checks must pass: the detached row must hold the URL now playing, and the
                // player must not be in fullscreen.
                if (jzvd != null && Jzvd.CURRENT_JZVD != null && jzvd.jzDataSource.containsTheUrl(Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl())
                        && Jzvd.CURRENT_JZVD != null && Jzvd.CURRENT_JZVD.screen != Jzvd.SCREEN_FULLSCREEN) {
                    Jzvd.releaseAllVideos();
                }
            }
        });

    }

    /**
     * Requests one page of limit items starting at offset; failure and success both stop the
     * refresh and load-more indicators.
     */
    private void initData() {
        RequestParams params = new RequestParams();
        params.put("limit", limit);
        params.put("offset", offset);
        MyApplication.netEngine.get(mContext, "/video/recommend", params, false, new MyAsyncHandler() {
            @Override
            public void onFailure(int statusCode, String message) {
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject object) {
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
                try {
                    // If "videos" is missing, getJSONArray throws before anything is replaced or
                    // added, so the list and offset keep their old values.
                    JSONArray videos = object.getJSONArray("videos");
                    // Offset 0 means first load or refresh, so a new list replaces the old one;
                    // any other offset appends to it.
                    if (offset == 0) {
                        array = new ArrayList<VideoModel>();
                    }
                    array.addAll(GsonUtil.gson.fromJson(videos.toString(), new TypeToken<List<VideoModel>>() {
                    }.getType()));

                    // The same list object is passed on every load, with new pages added to it.
                    commonAdapter.refresh(array);

                    // The next offset is the total loaded, e.g. 10 then 20 after two full pages; a
                    // shorter page grows it by fewer.
                    offset=array.size();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Jzvd.goOnPlayOnResume();
        } else {
            Jzvd.goOnPlayOnPause();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Releasing here stops playback when the fragment pauses; after returning, a video starts
        // again only when a row is rebound or scrolling changes state.
        Jzvd.releaseAllVideos();
    }
}
