/*
 * Shows one video's detail screen: it plays the video, lists related videos and comments, and
 * handles like, dislike, follow, comment, share, add-to-playlist and VIP download. onCreate takes
 * the video id from an intent extra or a link URI, and reqVideoDetail then loads the video,
 * related videos, comments and files into the shared fields, which showVideo renders. The header
 * actions read and change videoModel in place and redraw only the affected views, so most of them
 * do nothing useful until the first detail request has succeeded. Player settings held as Jzvd
 * statics are set on resume and reset on destroy.
 */
package android.enlude.enlu.activity.home;

import android.app.AlertDialog;
import android.app.TaskStackBuilder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.userhome.UserActivity;
import android.enlude.enlu.adapter.ExpendableAdapter;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.CommentModel;
import android.enlude.enlu.db.FileModel;
import android.enlude.enlu.db.FollowModel;
import android.enlude.enlu.db.LikeModel;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.db.dbobject.VideoObject;
import android.enlude.enlu.lib.DownloadQueue;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.lib.videoplayer.JzvdStdWithListener;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.L;
import android.enlude.enlu.util.SPUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JZDataSource;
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
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The video now on screen. It is replaced on every detail load and changed in place by like,
     * dislike, follow and comment callbacks; it is null until the first load succeeds.
     */
    private VideoModel videoModel;
    /**
     * Related videos from the detail response. They feed adapter group 0, and the first one is
     * played next when playback completes.
     */
    private List<VideoModel> array;
    private List<FileModel> fileArray;
    /**
     * Comments for the current video. They are replaced by a full detail load or by a comment-only
     * reload after posting.
     */
    private List<CommentModel> commentArray;
    private ExpendableAdapter adapter;

    private String videoId;
    /**
     * Optional playlist id from the intent. When set it goes with every detail request, including
     * the loads of related videos.
     */
    private String playlistId;
    private View headerView;
    private ExpandableListView exListView;
    private JzvdStdWithListener iv_video;
    private TextView tv_title, tv_desc, tv_author, tv_subscribe_count, tv_commentcount;
    private Button btn_vip, btn_thumb, btn_stamp, btn_share, btn_subscribe, btn_playlist, btn_download;
    private CircleImageView civ_avatar, civ_comment_avatar;
    private EditText et_comment;
    private RelativeLayout rl_allcomment;
    private LinearLayout ll_comment;

    /**
     * Reads the video id and then builds the views before loading data, because the load's
     * callback writes into views created by initView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_videodetail);
        super.onCreate(savedInstanceState);
        videoId = getIntent().getStringExtra("videoId");
        playlistId = getIntent().getStringExtra("playlistId");
        // A link that opens this screen carries the id as its URI path, and that id replaces any
        // extra. All slashes are removed, so the path "/abc123" gives "abc123" and "/a/b" gives
        // "ab".
        Uri uri = getIntent().getData();
        if (uri != null) {
            videoId = uri.getPath();
            if (videoId.contains("/")) {
                videoId = videoId.replaceAll("/", "");
            }
        }
        setTitle(R.string.video_detail);
        initView();
        initData();
    }

    /**
     * Inflates the header (player, title, counts, action buttons, author row) and adds it to the
     * expandable list above the groups. It also finds the comment bar views, which live in the
     * activity layout, and wires every click to onClick.
     */
    private void initView() {
        headerView = LayoutInflater.from(mContext).inflate(R.layout.include_videodetail_header, null);
        exListView = findViewById(R.id.exListView);
        exListView.addHeaderView(headerView);
        iv_video = headerView.findViewById(R.id.iv_video);
        tv_title = headerView.findViewById(R.id.tv_title);
        tv_desc = headerView.findViewById(R.id.tv_desc);
        btn_vip = headerView.findViewById(R.id.btn_vip);
        btn_thumb = headerView.findViewById(R.id.btn_thumb);
        btn_stamp = headerView.findViewById(R.id.btn_stamp);
        btn_share = headerView.findViewById(R.id.btn_share);
        btn_download = headerView.findViewById(R.id.btn_download);
        btn_playlist = headerView.findViewById(R.id.btn_playlist);
        civ_avatar = headerView.findViewById(R.id.civ_avatar);
        tv_author = headerView.findViewById(R.id.tv_author);
        btn_subscribe = headerView.findViewById(R.id.btn_subscribe);
        tv_subscribe_count = headerView.findViewById(R.id.tv_subscribe_count);

        rl_allcomment = findViewById(R.id.rl_allcomment);
        tv_commentcount = findViewById(R.id.tv_commentcount);
        ll_comment = findViewById(R.id.ll_comment);
        civ_comment_avatar = findViewById(R.id.civ_comment_avatar);
        et_comment = findViewById(R.id.et_comment);

        btn_vip.setOnClickListener(this);
        btn_thumb.setOnClickListener(this);
        btn_stamp.setOnClickListener(this);
        btn_share.setOnClickListener(this);
        btn_download.setOnClickListener(this);
        btn_playlist.setOnClickListener(this);
        civ_avatar.setOnClickListener(this);
        btn_subscribe.setOnClickListener(this);
        rl_allcomment.setOnClickListener(this);
        ll_comment.setOnClickListener(this);

        // When a video finishes, the first related video is loaded and played. Nothing happens
        // when no related videos have been loaded.
        iv_video.setPlayerListener(new JzvdStdWithListener.PlayerListener() {
            @Override
            public void onComplete() {
                if (array != null && array.size() > 0) {
                    reqVideoDetail(array.get(0).id);
                }
            }
        });
        et_comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A comment is sent either by the keyboard's send action or by a hardware Enter
                // key-down. Returning true consumes the event so the editor does not also handle
                // it.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    commentAction();
                    return true;
                }
                return false;
            }
        });
        // array and commentArray are still null here because no load has run yet; showVideo later
        // gives the adapter the real lists through refresh.
        adapter = new ExpendableAdapter(mContext, array, commentArray);
        exListView.setAdapter(adapter);
        exListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView v, View view, int groupPosition, int childPosition, long id) {
                // Only group 0, the related videos, reacts to taps. A tapped child loads that
                // video through the same detail request, so the whole screen switches to it.
                // Returning false leaves the click unconsumed.
                if (groupPosition == 0) {
                    VideoModel model = array.get(childPosition);
                    reqVideoDetail(model.id);
                }
                return false;
            }
        });
    }

    private void initData() {
        reqVideoDetail(videoId);
    }

    /**
     * The parameter shadows the field: it is the id to fetch, and the field is updated only after
     * the server answers with a video. An empty id shows a server-error message and sends no
     * request.
     */
    private void reqVideoDetail(String videoId) {
        if (TextUtils.isEmpty(videoId)) {
            MyApplication.showMsg(R.string.server_err);
            return;
        }
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(playlistId)) {
            params.put("playlist", playlistId);
        }
        // A failed request is ignored silently, so the screen keeps whatever it showed before.
        MyApplication.netEngine.get(mContext, "/video/" + videoId, params, false, new MyAsyncHandler() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (response != null) {
                    try {
                        // The response must hold "video", "videos", "comments" and "files". A
                        // JSONException on any of them skips showVideo, and fields already
                        // assigned by then keep their new values.
                        videoModel = GsonUtil.GsonToBean(response.getString("video"), VideoModel.class);
                        array = GsonUtil.gson.fromJson(response.getJSONArray("videos").toString(), new TypeToken<List<VideoModel>>() {
                        }.getType());
                        commentArray = GsonUtil.gson.fromJson(response.getJSONArray("comments").toString(), new TypeToken<List<CommentModel>>() {
                        }.getType());
                        fileArray = GsonUtil.gson.fromJson(response.getJSONArray("files").toString(), new TypeToken<List<FileModel>>() {
                        }.getType());
                        if (videoModel != null) {
                            // Syncs the field with the video actually returned, because like,
                            // dislike, comment, share and playlist build their URLs from this
                            // field.
                            VideoDetailActivity.this.videoId = videoModel.id;
                            // The files are parsed a second time, so videoModel.files and
                            // fileArray are separate lists. The player and the download menu use
                            // videoModel.files.
                            videoModel.files = GsonUtil.gson.fromJson(response.getJSONArray("files").toString(), new TypeToken<List<FileModel>>() {
                            }.getType());
                        }
                        showVideo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reloads only the comment list after a new comment is posted. The related-video list is
     * passed back unchanged so the adapter keeps group 0.
     */
    private void reqVideoComment(String videoId) {
        if (!TextUtils.isEmpty(videoId)) {
            MyApplication.netEngine.get(mContext, "/video/comment/" + videoId, null, false, new MyAsyncHandler() {
                @Override
                public void onFailure(int statusCode, String errorMsg) {
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        commentArray = GsonUtil.gson.fromJson(response.getJSONArray("comments").toString(), new TypeToken<List<CommentModel>>() {
                        }.getType());
                        adapter.refresh(array, commentArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Draws the loaded video into the header, starts playback and refreshes both list groups. The
     * list refresh and group expansion run even when videoModel is null.
     */
    private void showVideo() {
        if (videoModel != null) {
            tv_title.setText(videoModel.title);
            if (videoModel.cover != null) {
                Glide.with(mContext).load(videoModel.cover).into(iv_video.thumbImageView);
            }
            // With several files the player gets a quality-to-URL map, so the user can switch
            // quality. A LinkedHashMap keeps the server's file order, so the map position matches
            // the file index.
            if (videoModel.files != null && videoModel.files.size() > 0) {
                LinkedHashMap map = new LinkedHashMap();
                int currentIndex = 0;
                for (int i = 0; i < videoModel.files.size(); i++) {
                    map.put(videoModel.files.get(i).quality, videoModel.files.get(i).file);
                    // currentIndex marks the file whose quality equals the video's current
                    // quality. For files ["480p","720p"] with quality "720p", currentIndex becomes
                    // 1 and the player starts on the second entry.
                    if (videoModel.quality.equals(videoModel.files.get(i).quality)) {
                        if (videoModel.file != null) {
                            videoModel.files.get(i).file = videoModel.file;
                        }
                        currentIndex = i;
                    }
                }
//	             视频
                JZDataSource jzDataSource = new JZDataSource(map, videoModel.title);
                jzDataSource.looping = false;
                jzDataSource.currentUrlIndex = currentIndex;
                jzDataSource.headerMap.put("key", "value");//header
                iv_video.setUp(jzDataSource, Jzvd.SCREEN_NORMAL);
                iv_video.titleTextView.setVisibility(View.GONE);
                iv_video.startVideo();
            } else if (videoModel.file != null) {
                iv_video.setUp(videoModel.file, videoModel.title, Jzvd.SCREEN_NORMAL);
                iv_video.titleTextView.setVisibility(View.GONE);
                iv_video.startVideo();
            }

            if (videoModel.user != null) {
                if (videoModel.user.avatar != null) {
                    RequestOptions options = new RequestOptions();
                    options.error(R.mipmap.avatar);
                    options.placeholder(R.mipmap.avatar);
                    Glide.with(mContext).load(videoModel.user.avatar).apply(options).into(civ_avatar);
                } else {
                    civ_avatar.setImageResource(R.mipmap.avatar);
                }
                tv_author.setText(videoModel.user.name);
                if (videoModel.user.count != null) {
                    // The follower count is formatted by Utils.formatIntValue and given a text
                    // suffix. Without a count object the label is cleared instead of keeping the
                    // previous video's value.
                    tv_subscribe_count.setText(Utils.formatIntValue(videoModel.user.count.fans) + "位订阅者");
                } else {
                    tv_subscribe_count.setText("");
                }
                // A non-null follow object means the signed-in user already follows the author, so
                // the button offers to unsubscribe.
                if (videoModel.user.follow != null) {
                    btn_subscribe.setText(R.string.cancel_subscribe);
                } else {
                    btn_subscribe.setText(R.string.subscribe);
                }
                // The follow button is hidden only when the signed-in user is the author.
                // Logged-out users still see it, and tapping it sends them to login.
                if (MyApplication.mainUser == null || !MyApplication.mainUser.id.equals(videoModel.user.id)) {
                    btn_subscribe.setVisibility(View.VISIBLE);
                } else {
                    btn_subscribe.setVisibility(View.GONE);
                }
            }
            if (videoModel.count != null) {
                tv_desc.setText(Utils.formatIntValue(videoModel.count.views) + "次观看·" + Utils.formateUploadDateForNickname(videoModel.created));
                btn_thumb.setText(Utils.formatIntValue(videoModel.count.likes));
                btn_stamp.setText(Utils.formatIntValue(videoModel.count.dislikes));
                // The comment badge is hidden at zero but still gets its text, so it is correct if
                // it becomes visible later.
                if (videoModel.count.comments == 0) {
                    tv_commentcount.setVisibility(View.GONE);
                } else {
                    tv_commentcount.setVisibility(View.VISIBLE);
                }
                tv_commentcount.setText(Utils.formatIntValue(videoModel.count.comments));
            }
            showLikeView();
        }

        // The comment bar shows the signed-in user's avatar. When logged out or without an avatar,
        // the view keeps whatever image it already had.
        if (MyApplication.mainUser != null && MyApplication.mainUser.avatar != null) {
            RequestOptions options = new RequestOptions();
            options.error(R.mipmap.avatar);
            options.placeholder(R.mipmap.avatar);
            Glide.with(mContext).load(MyApplication.mainUser.avatar).apply(options).into(civ_comment_avatar);
        }

        adapter.refresh(array, commentArray);
        // Both groups are expanded after every refresh so related videos and comments show without
        // a tap.
        exListView.expandGroup(0);
        exListView.expandGroup(1);
    }

    /**
     * Draws the like and dislike buttons from videoModel. The chosen attitude is red with a filled
     * icon and the other is gray; with no attitude both are gray. An attitude other than "like" or
     * "dislike" leaves the colors as they were.
     */
    private void showLikeView() {
        if (videoModel != null) {
            if (videoModel.count != null) {
                btn_thumb.setText(Utils.formatIntValue(videoModel.count.likes));
                btn_stamp.setText(Utils.formatIntValue(videoModel.count.dislikes));
            }
            if (videoModel.like != null) {
                if ("like".equals(videoModel.like.attitude)) {
                    btn_thumb.setTextColor(getResources().getColor(R.color.red_color));
                    Utils.setDrawableLeft(btn_thumb, R.mipmap.thumb, 20);
                    btn_stamp.setTextColor(getResources().getColor(R.color.gray_color));
                    Utils.setDrawableLeft(btn_stamp, R.mipmap.stamp_gray, 20);
                } else if ("dislike".equals(videoModel.like.attitude)) {
                    btn_stamp.setTextColor(getResources().getColor(R.color.red_color));
                    Utils.setDrawableLeft(btn_stamp, R.mipmap.stamp, 20);
                    btn_thumb.setTextColor(getResources().getColor(R.color.gray_color));
                    Utils.setDrawableLeft(btn_thumb, R.mipmap.thumb_gray, 20);
                }
            } else {
                btn_stamp.setTextColor(getResources().getColor(R.color.gray_color));
                Utils.setDrawableLeft(btn_stamp, R.mipmap.stamp_gray, 20);
                btn_thumb.setTextColor(getResources().getColor(R.color.gray_color));
                Utils.setDrawableLeft(btn_thumb, R.mipmap.thumb_gray, 20);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_vip:
                buyVipAction();
                break;
            case R.id.btn_thumb:
                thumbAction();
                break;
            case R.id.btn_stamp:
                stampAction();
                break;
            case R.id.btn_share:
                showShare();
                break;
            case R.id.btn_download:
                // Downloading requires, in order, a login, a valid VIP membership, the loaded
                // video, no earlier record for this video, and at least one file.
                if (MyApplication.mainUser == null) {
                    MyApplication.showLoginActivity(mContext);
                    return;
                }
                if (!MyApplication.mainUser.isVipAndValid()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.vip_first);
                    builder.setMessage(R.string.vip_only);
                    builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyApplication.buyAction(VideoDetailActivity.this);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                    return;
                }
                if (videoModel == null) {
                    MyApplication.showMsg(getString(R.string.video_cannot_be_empty));
                    return;
                }
                // A saved local record for this user and video means the video was downloaded or
                // queued before, so nothing more is requested.
                VideoObject savedRecord = VideoObject.getItem(MyApplication.mainUser.id, videoModel.id);
                if (savedRecord != null) {
                    MyApplication.showMsg(R.string.downloaded);
                    return;
                }

                if (videoModel.files == null || videoModel.files.size() == 0) {
                    MyApplication.showMsg(R.string.no_download_available);
                    return;
                }
                // The record carries the metadata the download list shows. The URL and size are
                // filled in later, after the user picks a quality.
                final VideoObject videoObject = new VideoObject();
                videoObject.videoId = videoModel.id;
                videoObject.userId = MyApplication.mainUser.id;
                videoObject.title = videoModel.title;
                videoObject.duration = videoModel.duration;
                videoObject.cover = videoModel.cover;
                videoObject.created = videoModel.created;
                if (videoModel.user != null) {
                    videoObject.autherName = videoModel.user.name;
                }
                if (videoModel.files.size() == 0) {
                    videoObject.url = videoModel.file;
                    videoObject.size = videoModel.files.get(0).length;
                    downloadAction(videoObject);
                } else {
                    // The user picks a quality from a sheet listing every file's quality. The
                    // choice asks the server for the download URL and length of that quality, and
                    // the record is saved and queued only when the response holds a video.
                    List<String> items = new ArrayList<>();
                    for (int i = 0; i < videoModel.files.size(); i++) {
                        items.add(videoModel.files.get(i).quality);
                    }
                    ActionSheetDialog.getInstance(mContext, items, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int position) {
                            RequestParams params = new RequestParams();
                            params.put("quality", videoModel.files.get(position).quality);
                            MyApplication.netEngine.get(mContext, "/video/download/" + videoModel.id, params, false, new MyAsyncHandler() {
                                @Override
                                public void onFailure(int statusCode, String errorMsg) {
                                    MyApplication.showMsg(errorMsg);
                                }

                                @Override
                                public void onSuccess(int statusCode, JSONObject response) {
                                    if (response != null) {
                                        try {
                                            VideoModel model = GsonUtil.GsonToBean(response.getString("video"), VideoModel.class);
                                            if (model != null) {
                                                videoObject.url = model.file;
                                                videoObject.size = model.length;
                                                downloadAction(videoObject);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }).show();
                }
                break;
            case R.id.btn_playlist:
                // Uses the synced videoId field, so it adds the video now shown, which is not
                // always the one the screen was opened with.
                MyApplication.addToPlaylist(mContext, videoId);
                break;
            case R.id.btn_subscribe:
                subscribeAction();
                break;
            case R.id.civ_avatar:
                // Opens the author's page only after a video with a user has loaded.
                if (videoModel != null && videoModel.user != null) {
                    intent = new Intent(mContext, UserActivity.class);
                    intent.putExtra("userId", videoModel.user.id);
                    startActivity(intent);
                }
                break;
            case R.id.rl_allcomment:
                // Swaps the collapsed all-comments row for the comment input bar.
                rl_allcomment.setVisibility(View.GONE);
                ll_comment.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Likes the video, or only shows a message when it is already liked. The server call uses the
     * videoId field kept in sync by reqVideoDetail.
     */
    private void thumbAction() {
        if (MyApplication.mainUser == null) {
            MyApplication.showLoginActivity(mContext);
            return;
        }
        if (videoModel == null) {
            MyApplication.showMsg(getString(R.string.video_cannot_be_empty));
            return;
        }
        if (videoModel.like != null && "like".equals(videoModel.like.attitude)) {
            MyApplication.showMsg(getString(R.string.thumbed_alread));
        } else {
            MyApplication.netEngine.post(mContext, "/video/like/" + videoId, null, true, new MyAsyncHandler() {

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    // The counts are updated locally instead of reloading the video. Switching
                    // from a dislike moves one vote over: with likes 10 and dislikes 3, the result
                    // is likes 11 and dislikes 2. The dislike count is clamped at zero.
                    if (videoModel.like == null) {
                        LikeModel model = new LikeModel();
                        model.attitude = "like";
                        videoModel.like = model;
                    } else {
                        if ("dislike".equals(videoModel.like.attitude)) {
                            videoModel.count.dislikes--;
                            if (videoModel.count.dislikes < 0) {
                                videoModel.count.dislikes = 0;
                            }
                        }
                        videoModel.like.attitude = "like";
                    }
                    if (videoModel.count != null) {
                        videoModel.count.likes++;
                    }
                    MyApplication.showMsg(getString(R.string.thumb_success));
                    showLikeView();
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    MyApplication.showMsg(errorMsg);
                }
            });
        }
    }

    /**
     * Mirror of thumbAction for dislikes: the same guards and the same local count update with the
     * roles of the two counts swapped.
     */
    private void stampAction() {
        if (MyApplication.mainUser == null) {
            MyApplication.showLoginActivity(mContext);
            return;
        }
        if (videoModel == null) {
            MyApplication.showMsg(getString(R.string.video_cannot_be_empty));
            return;
        }
        if (videoModel.like != null && "dislike".equals(videoModel.like.attitude)) {
            MyApplication.showMsg(getString(R.string.stamped_alread));
        } else {
            MyApplication.netEngine.post(mContext, "/video/dislike/" + videoId, null, true, new MyAsyncHandler() {

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    if (videoModel.like == null) {
                        LikeModel model = new LikeModel();
                        model.attitude = "dislike";
                        videoModel.like = model;
                    } else {
                        // Switching from a like takes one like away, clamped at zero, before the
                        // dislike count is raised.
                        if ("like".equals(videoModel.like.attitude)) {
                            videoModel.count.likes--;
                            if (videoModel.count.likes < 0) {
                                videoModel.count.likes = 0;
                            }
                        }
                        videoModel.like.attitude = "dislike";
                    }
                    if (videoModel.count != null) {
                        videoModel.count.dislikes++;
                    }
                    MyApplication.showMsg(getString(R.string.stamp_success));
                    showLikeView();
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    MyApplication.showMsg(errorMsg);
                }
            });
        }
    }

    /**
     * Toggles following the author. A POST to the follow endpoint follows, a DELETE to the same
     * path unfollows, and the choice depends on whether videoModel.user.follow is null.
     */
    private void subscribeAction() {
        if (MyApplication.mainUser == null) {
            MyApplication.showLoginActivity(mContext);
            return;
        }
        if (videoModel == null || videoModel.user == null) {
            return;
        }
        if (videoModel.user.follow == null) {
            MyApplication.netEngine.post(mContext, "/home/follow/" + videoModel.user.id, null, true, new MyAsyncHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    MyApplication.showMsg(getString(R.string.subscribe_success));
                    // An empty FollowModel is enough to mark the followed state, because showVideo
                    // and this method only test follow for null. The follower count label is not
                    // updated here.
                    videoModel.user.follow = new FollowModel();
                    btn_subscribe.setText(R.string.cancel_subscribe);
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    MyApplication.showMsg(errorMsg);
                }
            });
        } else {
            MyApplication.netEngine.delete(mContext, "/home/follow/" + videoModel.user.id, true, new MyAsyncHandler() {

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    MyApplication.showMsg(getString(R.string.cancel_subscribe_success));
                    videoModel.user.follow = null;
                    btn_subscribe.setText(R.string.subscribe);
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    MyApplication.showMsg(errorMsg);
                }
            });
        }
    }

    /**
     * Posts the comment box text as "content" for the current video. It needs a login, non-empty
     * text and a loaded video, checked in that order.
     */
    private void commentAction() {
        if (MyApplication.mainUser == null) {
            MyApplication.showLoginActivity(mContext);
            return;
        }
        if (TextUtils.isEmpty(et_comment.getText())) {
            MyApplication.showMsg(getString(R.string.comment_content_cannot_be_empty));
            return;
        }
        if (videoModel == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("content", et_comment.getText());
        MyApplication.netEngine.post(mContext, "/video/comment/" + videoId, params, false, new MyAsyncHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // On success the input is cleared and the comments are fetched again, so the new
                // comment comes from the server and is not added locally.
                MyApplication.showMsg(getString(R.string.comment_success));
                if (videoModel.count != null) {
                    videoModel.count.comments++;
                }
                et_comment.setText("");
                reqVideoComment(videoId);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                MyApplication.showMsg(errorMsg);
            }
        });
    }

    /**
     * Asks the server for share data for the current video and opens the share panel only after it
     * answers. A failure shows nothing.
     */
    private void showShare() {
        if (videoModel == null) {
            return;
        }
        MyApplication.netEngine.post(mContext, "/video/share/" + videoId, null, false, new MyAsyncHandler() {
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
                            // The title gets a fixed prefix. An intro that is empty or the text
                            // "null", which JSONObject.getString returns for a JSON null, is
                            // replaced with a default description.
                            paramsToShare.setTitle(getString(R.string.share_video) + response.getString("title"));
                            String intro = response.getString("intro");
                            paramsToShare.setText(TextUtils.isEmpty(intro) || "null".equals(intro) ? getString(R.string.share_detail) : intro);
                            paramsToShare.setImageUrl(response.getString("cover"));
                            paramsToShare.setUrl(response.getString("url"));
                            // WeChat chat and Moments share as a web page, and QQ and QZone need
                            // the link set as the title URL. Other platforms use the common fields
                            // only.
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

    /**
     * Fullscreen is forced to landscape on every resume, and playback paused by goOnPlayOnPause is
     * resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Jzvd.goOnPlayOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only leaving the app matters here; moving to another screen of the app skips this block.
        // The player plays on only for a valid VIP whose "playInBack" setting is the string "true";
        // it is paused for everyone else. The setting is stored as a string and defaults to "false".
        if (!Utils.isAppOnForeground()) {
            if (MyApplication.mainUser != null && MyApplication.mainUser.isVipAndValid()
                    && "true".equals(SPUtil.get(mContext, "playInBack", "false"))) {
                L.i("后台播放模式");
            } else {
                Jzvd.goOnPlayOnPause();
            }
        }
    }

    /**
     * The Jzvd display type and orientations are static and shared with other screens, so they are
     * reset here and every player is released when this screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Jzvd.setVideoImageDisplayType(Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Jzvd.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // A fullscreen player only leaves fullscreen.
        if (Jzvd.backPress()) {
            return;
        }
        // When this screen is the task's root, as when it is opened from a link, or the parent
        // belongs to another task, the parent stack is rebuilt. Otherwise the existing parent is
        // brought back by clearing the screens above it.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        } else {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, upIntent);
        }
        super.onBackPressed();
    }

    /**
     * VIP button: a login is required first, then a dialog offers buying to non-members or renewal
     * to valid members. Both choices call MyApplication.buyAction.
     */
    private void buyVipAction() {
        if (MyApplication.mainUser == null) {
            MyApplication.showLoginActivity(mContext);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (!MyApplication.mainUser.isVipAndValid()) {
            builder.setTitle(R.string.vip_first);
            builder.setMessage(R.string.vip_only);
            builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MyApplication.buyAction(VideoDetailActivity.this);
                }
            });
        } else {
            builder.setTitle(R.string.vip_renew);
            builder.setMessage(R.string.is_vip_renew);
            builder.setPositiveButton(R.string.renew, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MyApplication.buyAction(VideoDetailActivity.this);
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * The record is saved before it is queued, so the download check in onClick finds it next time
     * even while the download is still running.
     */
    private void downloadAction(VideoObject videoObject) {
        if (videoObject == null) {
            return;
        }
        videoObject.save();
        DownloadQueue.getInstance().addTask(videoObject);
    }
}
