/*
 * Shows a paged list of videos from followed accounts, with a header strip of up to four followed
 * users, and lets each row play inline, open details, open the uploader's page, add the video to a
 * playlist or share it. onCreateView builds the views, then fires the first "/video/follow"
 * request. Pull-to-refresh resets offset to 0 and reloads, while load-more reuses the current
 * offset. The success callback replaces or appends to array, moves offset to the list length and
 * rebuilds the header. Inline playback is paused, resumed or released as the fragment's visibility
 * and lifecycle change.
 */
package android.enlude.enlu.fragment;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.activity.home.subscribe.SubscribeAllActivity;
import android.enlude.enlu.activity.home.userhome.UserActivity;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseFragment;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.lib.videoplayer.JzvdStdVolumeAfterFullscreen;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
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

public class SubscribeFragment extends BaseFragment {


    private View view;
    /**
     * Backing list for the adapter; replaced with a fresh list when a response arrives for offset
     * 0, and appended to otherwise.
     */
    private ArrayList<VideoModel> array;
    /**
     * offset is the number of videos already loaded and is sent as the paging start; limit is the
     * page size sent with every request.
     */
    private int offset = 0, limit = 10;
    private CommonAdapter<VideoModel> commonAdapter;
    /**
     * Followed users from the latest response; only the first four are drawn into the header.
     */
    private ArrayList<UserModel> followArray;

    private MySwipeRefreshLayout include_swipe_refreshlayout;
    private ListView listView;

    private View headerView;
    private ScrollView sv_subscribe;
    private LinearLayout ll_subscribe;
    private Button btn_all;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_subscribe, container, false);
        // initView must run before initData, because the request callback uses the refresh layout
        // and the adapter that initView creates.
        initView();
        initData();
        return view;
    }

    private void initView() {
        // The header is inflated without a parent and added to the list, so it scrolls with the
        // rows and takes adapter position 0.
        headerView = LayoutInflater.from(mContext).inflate(R.layout.include_subscribe_header, null);
        sv_subscribe = headerView.findViewById(R.id.sv_subscribe);
        ll_subscribe = headerView.findViewById(R.id.ll_subscribe);

        listView = view.findViewById(R.id.listView);
        // Sizes are scaled by screen density: 10 * density px of top padding and an 8 * density px
        // divider, so 10dp and 8dp.
        listView.setPadding(0, (int) (10 * MyApplication.density), 0, 0);

        listView.addHeaderView(headerView);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.base_color)));
        listView.setDividerHeight((int)(8 * MyApplication.density));
        include_swipe_refreshlayout = view.findViewById(R.id.include_swipe_refreshlayout);

        btn_all = headerView.findViewById(R.id.btn_all);
        btn_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SubscribeAllActivity.class);
                // The "from" extra tells the target screen which listing to show; here it asks for
                // all subscriptions.
                intent.putExtra("from", "all");
                startActivity(intent);
            }
        });

        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting offset makes the next successful response rebuild array from scratch
                // instead of appending to it.
                offset = 0;
                initData();
            }
        });

        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more keeps the current offset, so the request asks for the page right after
                // the videos already shown.
                initData();
            }
        });

        // One listener is shared by every row's "more" icon; the row's VideoModel travels in the
        // view tag set in convert.
        final View.OnClickListener onMoreClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final VideoModel videoModel = (VideoModel) view.getTag();
                List<String> arrayList = new ArrayList<>();
                arrayList.add(getString(R.string.add_to_playlist));
                arrayList.add(getString(R.string.share));
                ActionSheetDialog.getInstance(mContext, arrayList, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int index) {
                        // Index 0 is the first sheet entry (add to playlist) and index 1 is the
                        // second (share), matching the order the strings were added above.
                        if (index == 0) {
                            MyApplication.addToPlaylist(mContext, videoModel.id);
                        } else if (index == 1) {
                            // The share request runs first, and its response supplies the title,
                            // intro, cover and url that the share sheet fills in; on failure
                            // nothing is shown.
                            MyApplication.netEngine.post(mContext, "/video/share/" + videoModel.id, null, false, new MyAsyncHandler() {
                                @Override
                                public void onFailure(int statusCode, String errorMsg) {

                                }

                                @Override
                                public void onSuccess(int statusCode, final JSONObject response) {
                                    OnekeyShare oks = new OnekeyShare();
                                    oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                                        @Override
                                        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                                            try {
                                                // If any getString below throws, the catch skips the
                                                // remaining setters, so the platform gets only the
                                                // fields set before the missing key.
                                                paramsToShare.setTitle(getString(R.string.share_video) + response.getString("title"));
                                                String intro = response.getString("intro");
                                                // An empty intro, or the literal text "null" that
                                                // the server may send, falls back to the generic
                                                // share text.
                                                paramsToShare.setText(TextUtils.isEmpty(intro) || "null".equals(intro) ? getString(R.string.share_detail) : intro);
                                                paramsToShare.setImageUrl(response.getString("cover"));
                                                paramsToShare.setUrl(response.getString("url"));
                                                // Both WeChat platforms are told to share a webpage
                                                // card, and both QQ platforms get the link as the
                                                // title URL; other platforms use only the shared
                                                // fields.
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

        final View.OnClickListener onAvatarClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the uploader id, or null when the video has no user, so rows without
                // an uploader ignore the tap.
                String userId = (String) view.getTag();
                if (!TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(mContext, UserActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                }
            }
        };

        final View.OnClickListener onCoverClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoModel videoModel = (VideoModel) view.getTag();
                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                intent.putExtra("videoId", videoModel.id);
                startActivity(intent);
            }
        };

        // The adapter rebinds recycled row views, so every branch in convert must set or clear
        // each field, or a reused row would keep the previous video's data.
        commonAdapter = new CommonAdapter<VideoModel>(getContext(), array, R.layout.item_video_player) {
            @Override
            public void convert(CommonViewHolder helper, VideoModel item, int position) {


                LinearLayout ll_item = helper.getView(R.id.ll_item);
                final JzvdStdVolumeAfterFullscreen jzvdStd = helper.getView(R.id.iv_video);
                CircleImageView civ_avatar = helper.getView(R.id.civ_avatar);
                TextView tv_duration = helper.getView(R.id.tv_duration);
                TextView tv_title = helper.getView(R.id.tv_title);
                TextView tv_desc = helper.getView(R.id.tv_desc);
                Button btn_cover = helper.getView(R.id.btn_cover);
                ImageView iv_more = helper.getView(R.id.iv_more);
                LinearLayout ll_avatar = helper.getView(R.id.ll_avatar);

                tv_title.setText(item.title);
                // With no cover URL, the thumbnail is cleared for this bind.
                if (!TextUtils.isEmpty(item.cover)) {
                    Glide.with(mContext).load(item.cover).into(jzvdStd.thumbImageView);
                } else {
                    Glide.with(mContext).clear(jzvdStd.thumbImageView);
                }

                // The player is set up with the video file and title in normal (non-fullscreen)
                // mode; positionInList records which row owns this player.
                jzvdStd.setUp(item.file, item.title, Jzvd.SCREEN_NORMAL);
                jzvdStd.positionInList = position;
                // The fullscreen button and the player's own title are hidden because the row
                // shows the title in its own text view.
                jzvdStd.fullscreenButton.setVisibility(View.GONE);
                jzvdStd.titleTextView.setVisibility(View.GONE);

                // With no user or no avatar URL the default image is set directly; otherwise Glide
                // shows the default as placeholder and on error.
                if (item.user == null || TextUtils.isEmpty(item.user.avatar)) {
                    civ_avatar.setImageResource(R.mipmap.avatar);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.error(R.mipmap.avatar);
                    options.placeholder(R.mipmap.avatar);
                    Glide.with(mContext).load(item.user.avatar).apply(options).into(civ_avatar);

                }

                // The description is written only when view counts are present (else cleared), and
                // the uploader name is prefixed only when a user is attached.
                if (item.count != null) {

                    if (item.user != null) {
                        // For example, a user named "A" with 1200 views gives "A·" +
                        // formatIntValue(1200) + "次观看, " + the formatted upload date.
                        tv_desc.setText(item.user.name + "·" + Utils.formatIntValue(item.count.views) + "次观看, " + Utils.formateUploadDateForNickname(item.created));
                    } else {
                        tv_desc.setText(Utils.formatIntValue(item.count.views) + "次观看, " + Utils.formateUploadDateForNickname(item.created));
                    }
                } else {
                    tv_desc.setText("");
                }

                iv_more.setTag(item);
                iv_more.setOnClickListener(onMoreClickedListener);

                btn_cover.setTag(item);
                btn_cover.setOnClickListener(onCoverClickedListener);

                ll_item.setTag(item);
                ll_item.setOnClickListener(onCoverClickedListener);

                // A null tag is stored when there is no user, which the avatar listener treats as
                // "do nothing".
                ll_avatar.setTag(item.user != null ? item.user.id : null);
                ll_avatar.setOnClickListener(onAvatarClickedListener);

                tv_duration.setText(Utils.formatDuration(item.duration));

            }
        };
        listView.setAdapter(commonAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if (position < 1) {
                    return;
                }
                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                // Subtracting one maps list positions to array indexes: position 3 opens
                // array.get(2).
                intent.putExtra("videoId", array.get(position - 1).id);
                startActivity(intent);
            }
        });
    }

    /**
     * Requests one page of followed-account videos using the current limit and offset, and applies
     * the result in the callback.
     */
    private void initData() {
        RequestParams params = new RequestParams();
        params.put("limit", limit);
        params.put("offset", offset);
        MyApplication.netEngine.get(mContext, "/video/follow", params, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // The spinner stops before parsing, so it also stops when the body fails to parse.
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
                try {
                    JSONArray videos = response.getJSONArray("videos");
                    // offset is 0 on the first load and after a refresh, so the list is replaced
                    // rather than extended.
                    if (offset == 0) {
                        array = new ArrayList<>();
                    }
                    array.addAll(GsonUtil.gson.<List<VideoModel>>fromJson(videos.toString(), new TypeToken<List<VideoModel>>() {
                    }.getType()));
                    // The adapter is handed the list again because array may have just been
                    // replaced with a new object.
                    commonAdapter.refresh(array);

                    followArray = GsonUtil.gson.<ArrayList<UserModel>>fromJson(response.getJSONArray("follows").toString(), new TypeToken<List<UserModel>>() {
                    }.getType());
                    showUserView();
                    // offset advances only after videos and follows both parse. With limit 10, a
                    // first page of 10 sets offset to 10, and a following page of 7 brings it to
                    // 17.
                    offset = array.size();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // offset and the list stay as they were, so the next refresh or load-more asks for
                // the same page again.
                include_swipe_refreshlayout.stopLoadingAndRefreshing();
            }
        });
    }

    /**
     * Header entries carry the followed user's id in their tag; unlike the row avatar listener,
     * there is no empty check here.
     */
    private View.OnClickListener onHeaderAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, UserActivity.class);
            intent.putExtra("userId", (String) view.getTag());
            startActivity(intent);
        }
    };

    private void showUserView() {
        if (followArray == null) {
            sv_subscribe.removeAllViews();
        }

        // Old header entries are removed first so each successful response redraws the strip
        // instead of stacking more entries on it.
        ll_subscribe.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // the header shows at most four followed users
        int size = followArray.size() <= 4 ? followArray.size() : 4;
        for (int i = 0; i < size; i++) {
            UserModel model = followArray.get(i);
            View layout = inflater.inflate(R.layout.item_header, null);
            CircleImageView civ_avatar = layout.findViewById(R.id.civ_avatar);
            TextView tv_username = layout.findViewById(R.id.tv_username);
            if (TextUtils.isEmpty(model.avatar)) {
                civ_avatar.setImageResource(R.mipmap.avatar);
            } else {
                RequestOptions options = new RequestOptions();
                options.error(R.mipmap.avatar);
                options.placeholder(R.mipmap.avatar);
                Glide.with(mContext).load(model.avatar).apply(options).into(civ_avatar);
            }
            tv_username.setText(model.name);
            // The tag carries the user id that onHeaderAvatarClickListener reads when the entry is
            // tapped.
            layout.setTag(model.id);
            layout.setOnClickListener(onHeaderAvatarClickListener);
            ll_subscribe.addView(layout);
        }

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
        // Every player is released on pause, so playback does not continue after the fragment
        // leaves the foreground.
        Jzvd.releaseAllVideos();
    }

}
