/*
 * Shows a paged video feed from the fashion endpoint in a RecyclerView whose rows hold inline
 * players. Paging works the same way as in the message list: refresh resets offset to 0 and
 * fillData either replaces or appends the rows, then moves offset to the row count. Playback
 * follows the scroll position. Binding row 0 starts its video. When the scroll state changes, the
 * first completely visible row is set up and started unless it already holds the current
 * non-fullscreen player. A row leaving the window releases playback. Each row's menu can add the
 * video to a playlist or share it, and sharing first posts to the server and builds the share
 * content from the reply.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时尚
 */
public class PopularFragment extends BaseFragment {

    private View view;
    private RecyclerView listView;

    private ArrayList<VideoModel> array;

    private VideoRecyclerAdapter<VideoModel> commonAdapter;

    private MySwipeRefreshLayout include_swipe_refreshlayout;

    /**
     * Index of the next video to request; it is set to the loaded row count after each success and
     * reset to 0 on refresh.
     */
    private int offset = 0;
    private int limit = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_popular, container, false);

        initView();

        // initView must run first, because the fillData callback uses the adapter and the refresh
        // layout that initView assigns.
        fillData();

        return view;
    }

    private void initView() {
        listView = view.findViewById(R.id.listView);
        include_swipe_refreshlayout = view.findViewById(R.id.include_swipe_refreshlayout);

        listView.setLayoutManager(new LinearLayoutManager(mContext));
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Leaves a gap of 10 density-scaled units under every row, for example 20 px at
                // density 2.
                outRect.bottom = (int) (10 * MyApplication.density);
            }
        };
        listView.addItemDecoration(itemDecoration);


        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With offset back at 0, the next successful response replaces the rows instead of
                // appending.
                offset = 0;
                fillData();
            }
        });

        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Keeps offset, so the request continues after the rows already loaded.
                fillData();
            }
        });


        // One listener is shared by every row's more button; the row's VideoModel comes from the
        // tag set in convert.
        View.OnClickListener onClickListener_plus = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final VideoModel videoModel = (VideoModel) v.getTag();

                List<String> list_stringsheet = new ArrayList<>();
                list_stringsheet.add(getString(R.string.add_to_playlist));
                list_stringsheet.add(getString(R.string.share));

// 弹窗选择
                ActionSheetDialog.getInstance(mContext, list_stringsheet, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        if (position == 0) {
                            // The indexes follow the order the labels were added: 0 is add to
                            // playlist and 1 is share.
                            MyApplication.addToPlaylist(mContext, videoModel.id);
                        } else if (position == 1) {
                            // 分享视频到第三方
                            MyApplication.netEngine.post(mContext, "/video/share/" + videoModel.id, null, false, new MyAsyncHandler() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject responseObj) {
                                    // OnekeyShare lets the user pick a platform, and the callback
                                    // then fills in the parameters for that platform.
                                    OnekeyShare oks = new OnekeyShare();
                                    // 客户端分享方法回调
                                    oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                                        @Override
                                        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                                            // A missing key throws JSONException and skips the
                                            // remaining setters for that share; fields set before
                                            // it keep their values.
                                            try {
                                                paramsToShare.setTitle(getString(R.string.share_video) + responseObj.getString("title"));
                                                String description = responseObj.getString("intro");
                                                // An empty intro or the literal text "null" falls
                                                // back to the default share text.
                                                paramsToShare.setText(TextUtils.isEmpty(description) || "null".equals(description) ? getString(R.string.share_detail) : description);
                                                paramsToShare.setImageUrl(responseObj.getString("cover"));
                                                paramsToShare.setUrl(responseObj.getString("url"));

                                                // Both WeChat targets are shared as a web page that
                                                // points at the returned url.
                                                if ("Wechat".equals(platform.getName())) {
                                                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                                                }
                                                if ("WechatMoments".equals(platform.getName())) {
                                                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                                                }
                                                // QQ and QZone also link the title to the video url.
                                                if ("QQ".equals(platform.getName())) {
                                                    // 标题跳转链接
                                                    paramsToShare.setTitleUrl(responseObj.getString("url"));
                                                }
                                                if ("QZone".equals(platform.getName())) {
                                                    // 标题跳转链接
                                                    paramsToShare.setTitleUrl(responseObj.getString("url"));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    oks.show(mContext);
                                }

                                @Override
                                public void onFailure(int statusCode, String string) {

                                }
                            });
                        }
                    }
                }).show();
            }
        };

        // The avatar tag holds the author's id, or null when the video has no user; an empty or
        // null id opens nothing.
        View.OnClickListener avatarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = (String) v.getTag();

                if (!TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(mContext, UserActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                }
            }
        };

        // The cover button and the whole row both open the video detail with the id of the tagged
        // model.
        View.OnClickListener onCoverClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                VideoModel videoModel = (VideoModel) v.getTag();
                intent.putExtra("videoId", videoModel.id);
                startActivity(intent);
            }
        };

        commonAdapter = new VideoRecyclerAdapter<VideoModel>(getContext(), array, R.layout.item_video_player) {
            @Override
            public void convert(VideoRecyclerHolder holder, VideoModel videoModel, int positionInList) {
                LinearLayout ll_avatar = holder.getView(R.id.ll_avatar);
                LinearLayout ll_item = holder.getView(R.id.ll_item);
                JzvdStdVolumeAfterFullscreen video_iv_video = holder.getView(R.id.iv_video);
                CircleImageView civ_avatar = holder.getView(R.id.civ_avatar);
                TextView tv_duration = holder.getView(R.id.tv_duration);
                TextView tv_title = holder.getView(R.id.tv_title);
                TextView tv_desc = holder.getView(R.id.tv_desc);
                Button btn_cover = holder.getView(R.id.btn_cover);
                ImageView iv_more = holder.getView(R.id.iv_more);

                tv_title.setText(videoModel.title);

                // When there is no cover, clearing the thumbnail stops a reused player from
                // showing another row's image.
                if (!TextUtils.isEmpty(videoModel.cover)) {
                    Glide.with(mContext)
                            .load(videoModel.cover)
                            .into(video_iv_video.thumbImageView);
                } else {
                    Glide.with(mContext).clear(video_iv_video.thumbImageView);
                }
                // The row's position is stored on the player so the playing item can be matched to
                // its list index.
                video_iv_video.setUp(videoModel.file, videoModel.title, Jzvd.SCREEN_NORMAL);
                video_iv_video.positionInList = positionInList;
                video_iv_video.fullscreenButton.setVisibility(View.GONE);
                video_iv_video.titleTextView.setVisibility(View.GONE);

                // A missing user or avatar shows the bundled avatar; otherwise the same image
                // serves as placeholder and error image while the URL loads.
                if (videoModel.user == null || TextUtils.isEmpty(videoModel.user.avatar)) {
                    civ_avatar.setImageResource(R.mipmap.avatar);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.error(R.mipmap.avatar);
                    options.placeholder(R.mipmap.avatar);

                    Glide.with(mContext)
                            .load(videoModel.user.avatar)
                            .apply(options)
                            .into(civ_avatar);
                }

                // Each bind of position 0 starts its video, including the rebind after a refresh,
                // so the top item plays without a scroll.
                if (positionInList == 0) {
                    video_iv_video.startVideo();
                }

                // With a user the text reads name·views次观看, upload date; without a user the name
                // is left out, and without counts the text is cleared.
                if (videoModel.count != null) {
                    if (videoModel.user == null) {
                        tv_desc.setText(Utils.formatIntValue(videoModel.count.views) + "次观看, " + Utils.formateUploadDateForNickname(videoModel.created));
                    } else {
                        tv_desc.setText(videoModel.user.name + "·" + Utils.formatIntValue(videoModel.count.views) + "次观看, " + Utils.formateUploadDateForNickname(videoModel.created));
                    }
                } else {
                    tv_desc.setText("");
                }

                // The tags carry each row's model to the shared click listeners, so no listener
                // needs to look up the position.
                iv_more.setTag(videoModel);
                iv_more.setOnClickListener(onClickListener_plus);

                btn_cover.setTag(videoModel);
                btn_cover.setOnClickListener(onCoverClickedListener);

                ll_item.setTag(videoModel);
                ll_item.setOnClickListener(onCoverClickedListener);

                ll_avatar.setTag(videoModel.user != null ? videoModel.user.id : null);
                ll_avatar.setOnClickListener(avatarClickListener);


                tv_duration.setText(Utils.formatDuration(videoModel.duration));
            }
        };
        listView.setAdapter(commonAdapter);

        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The cast is guarded, so a non-linear layout manager turns this handler into a
                // no-op.
                LinearLayoutManager layoutManager = recyclerView.getLayoutManager() instanceof LinearLayoutManager ? (LinearLayoutManager) recyclerView.getLayoutManager() : null;
                if (layoutManager != null) {
                    // This returns NO_POSITION when no row is fully visible; then no view is found
                    // and nothing changes.
                    int firstItemPositon = layoutManager.findFirstCompletelyVisibleItemPosition();
                    System.out.println("firstItemPositon:" + firstItemPositon);
                    View firstView = recyclerView.getLayoutManager().findViewByPosition(firstItemPositon);
                    if (null != firstView) {
                        JzvdStdVolumeAfterFullscreen video = firstView.findViewById(R.id.iv_video);

                        // 首个完整可见项已在播放且非全屏时不重新播放
                        if (Jzvd.CURRENT_JZVD != null && video != null &&
                                video.jzDataSource.containsTheUrl(Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl())) {
                            if (Jzvd.CURRENT_JZVD.screen != Jzvd.SCREEN_FULLSCREEN) {
                                return;
                            }
                        }

                        // All players are released first, so only the row started below keeps
                        // playing.
                        Jzvd.releaseAllVideos();

                        // The position is checked against the loaded list before indexing, then
                        // the same setup as convert is repeated on this row's player.
                        if (array != null && firstItemPositon < array.size()) {
                            VideoModel videoModel = array.get(firstItemPositon);
                            if (!TextUtils.isEmpty(videoModel.cover)) {
                                Glide.with(mContext)
                                        .load(videoModel.cover)
                                        .into(video.thumbImageView);
                            }
                            video.setUp(videoModel.file, videoModel.title, Jzvd.SCREEN_NORMAL);
                            video.positionInList = firstItemPositon;
                            video.fullscreenButton.setVisibility(View.GONE);
                            video.titleTextView.setVisibility(View.GONE);

                            video.startVideo();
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
                // The detached row may hold another video, in which case the current playback goes
                // on.
                Jzvd jzvd = view.findViewById(R.id.iv_video);
                // A row leaving the window stops playback only when its player holds the current
                // URL and the current player is not fullscreen.
                if (jzvd != null && Jzvd.CURRENT_JZVD != null && jzvd.jzDataSource.containsTheUrl(Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl())) {
                    if (Jzvd.CURRENT_JZVD != null && Jzvd.CURRENT_JZVD.screen != Jzvd.SCREEN_FULLSCREEN) {
                        Jzvd.releaseAllVideos();
                    }
                }
            }
        });
    }

    /**
     * 填充数据
     */
    private void fillData() {
        // Requests limit videos starting at offset; the order of the two parameters does not
        // matter.
        RequestParams requestParams = new RequestParams();
        requestParams.put("limit", limit);
        requestParams.put("offset", offset);
        MyApplication.netEngine.get(mContext, "/video/fashion", requestParams, false, new MyAsyncHandler() {
            @Override
            public void onFailure(int statusCode, String msg) {
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject responseObj) {
                try {
                    ArrayList<VideoModel> tempArrays;
                    tempArrays = GsonUtil.gson.fromJson(responseObj.getJSONArray("videos").toString(),
                            new TypeToken<List<VideoModel>>() {
                            }.getType());
                    // Offset 0 means the first load or a refresh, so the old rows are dropped.
                    if (offset == 0) {
                        array = new ArrayList<>();
                    }
                    array.addAll(tempArrays);

                    commonAdapter.refresh(array);
                    // Offset becomes the row count, for example 10 after the first page and 20
                    // after a full second page, so the next load-more continues from there.
                    offset = array.size();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a JSON error as well, so the indicators always stop.
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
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
        Jzvd.releaseAllVideos();
    }
}
