/*
 * Shows one playlist: a header view with its title, author, counts and share, edit and delete
 * buttons, then a list of its videos. The playlist id comes from the "playlistId" extra, or from
 * the intent data URI path when one is present. reqPlaylist fetches "/playlist/{id}", stores
 * playlistModel and videoArray, and showPlaylist fills the header and the adapter from them. Edit
 * and delete are shown only when the signed-in user owns the playlist. Removing a video or
 * deleting the playlist posts RefreshPlaylistEvent, which this activity also handles by reloading.
 * Back press moves to the parent activity and rebuilds the back stack when needed.
 */
package android.enlude.enlu.activity.library;

import android.app.TaskStackBuilder;
import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.PlaylistModel;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.db.event.RefreshPlaylistEvent;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放列表详情
 */
public class PlaylistDetailActivity extends BaseActivity implements View.OnClickListener{

    private View headerView;
    private ListView listView;
    private CommonAdapter<VideoModel> adapter;
    private Button btn_share,btn_edit,btn_delete;
    private TextView tv_title,tv_author,tv_desc,tv_count;
    private ImageButton ibtn_playall;
    private LinearLayout ll_operate;
    /**
     * Id used in every request URL. It must be non-empty, or reqPlaylist closes the activity.
     */
    private String playlistId;
    /**
     * Replaced by each successful reqPlaylist response. The header, share, edit and delete actions
     * read from it.
     */
    private PlaylistModel playlistModel;
    /**
     * Videos in list order. Because of the header view, ListView position i maps to index i-1.
     */
    private List<VideoModel> videoArray;
    /**
     * Set only to true, in showPlaylist, when the owner ids match. It decides whether ll_operate
     * is visible.
     */
    private boolean isMyPlaylist = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_playlist_detail);
        super.onCreate(savedInstanceState);
        setTitle(R.string.playlist_detail);
        playlistId = getIntent().getStringExtra("playlistId");
        Uri data = getIntent().getData();
        if (data!=null){
            // getPath keeps the leading slash, and replaceAll strips every "/". So "/p1" becomes
            // "p1", and "/a/b" becomes "ab".
            playlistId = data.getPath();
            if (playlistId.contains("/")){
                playlistId = playlistId.replaceAll("/", "");
            }
        }
        initView();
        initData();
    }

    private void initView(){
        headerView = LayoutInflater.from(mContext).inflate(R.layout.include_playlist_detail_header, null);
        listView = findViewById(R.id.listView);
        // The header is added before setAdapter is called further down, which older Android
        // versions require.
        listView.addHeaderView(headerView);

        btn_share = headerView.findViewById(R.id.btn_share);
        btn_edit = headerView.findViewById(R.id.btn_edit);
        btn_delete = headerView.findViewById(R.id.btn_delete);
        ibtn_playall = headerView.findViewById(R.id.ibtn_playall);
        tv_title = headerView.findViewById(R.id.tv_title);
        tv_author = headerView.findViewById(R.id.tv_author);
        tv_desc = headerView.findViewById(R.id.tv_desc);
        tv_count = headerView.findViewById(R.id.tv_count);
        ll_operate = headerView.findViewById(R.id.ll_operate);

        ibtn_playall.setOnClickListener(this);
        btn_share.setOnClickListener(this);
        btn_edit.setOnClickListener(this);
        btn_delete.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header view, which has no video.
                if (i < 1) {
                    return;
                }
                VideoModel videoModel = videoArray.get(i-1);
                Intent intent = new Intent(PlaylistDetailActivity.this, VideoDetailActivity.class);
                intent.putExtra("videoId", videoModel.id);
                // The playlist id is passed on so the detail screen knows which playlist the video
                // was opened from.
                if (!TextUtils.isEmpty(playlistId)){
                    intent.putExtra("playlistId", playlistId);
                }
                startActivity(intent);
            }
        });

        // Shared by every row's more button, and it acts only for a signed-in user. Sheet position
        // 0 adds the video to a playlist and position 1 removes it from this playlist.
        final View.OnClickListener moreClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (MyApplication.mainUser!=null){
                    final VideoModel videoModel = (VideoModel)view.getTag();
                    final List<String> contentList = new ArrayList<>();
                    contentList.add(getString(R.string.add_to_playlist));
                    contentList.add(getString(R.string.delete));
                    final ActionSheetDialog sheetDialog = ActionSheetDialog.getInstance(mContext, contentList, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int position) {
                            if (position==0){
                                MyApplication.addToPlaylist(mContext, videoModel.id);
                            }else if (position==1){
                                List<String> confirmList = new ArrayList<>();
                                confirmList.add(getString(R.string.confirm_delete));
                                ActionSheetDialog confirmSheetDialog = ActionSheetDialog.getInstance(mContext, confirmList, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        RequestParams params = new RequestParams();
                                        // The video id goes as a parameter, while the playlist id
                                        // is in the path.
                                        params.put("video", videoModel.id);
                                        MyApplication.netEngine.delete(mContext, "/user/playlist/video/"+playlistModel.id, params, false, new MyAsyncHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, JSONObject response) {
                                                reqPlaylist();
                                                // Other subscribers get this event, and so does this
                                                // activity's own onEvent, which triggers another
                                                // reqPlaylist.
                                                EventBus.getDefault().post(new RefreshPlaylistEvent(true));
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
        adapter = new CommonAdapter<VideoModel>(mContext, videoArray, R.layout.item_video) {
            @Override
            public void convert(CommonViewHolder viewHolder, final VideoModel item, int position) {
                ImageView iv_video = viewHolder.getView(R.id.iv_video);
                CircleImageView civ_avatar = viewHolder.getView(R.id.civ_avatar);
                TextView tv_duration = viewHolder.getView(R.id.tv_duration);
                TextView tv_title = viewHolder.getView(R.id.tv_title);
                TextView tv_desc = viewHolder.getView(R.id.tv_desc);
                ImageView iv_more = viewHolder.getView(R.id.iv_more);

                tv_title.setText(item.title);
                // The cover is loaded with no null check on item.cover.
                Glide.with(mContext).load(item.cover).into(iv_video);

                if (item.user!=null){
                    RequestOptions options = new RequestOptions();
                    // The bundled avatar image is shown while loading and when loading fails.
                    options.error(R.mipmap.avatar);
                    options.placeholder(R.mipmap.avatar);
                    Glide.with(mContext).load(item.user.avatar).apply(options).into(civ_avatar);
                }

                // This layout hides the duration for every row.
                tv_duration.setVisibility(View.GONE);
                if (item.count!=null){
                    // The uploader's name and "·" come first only when the item carries a user.
                    // Otherwise the text starts with the view count.
                    if (item.user==null){
                        tv_desc.setText(Utils.formatIntValue(item.count.views)+"次观看, "+Utils.formateUploadDateForNickname(item.created));
                    }else {
                        tv_desc.setText(item.user.name+"·"+Utils.formatIntValue(item.count.views)+"次观看, "+Utils.formateUploadDateForNickname(item.created));
                    }
                }

                iv_more.setTag(item);
                iv_more.setOnClickListener(moreClickedListener);
            }
        };
        listView.setAdapter(adapter);
    }

    private void  initData(){
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        reqPlaylist();
    }

    private void reqPlaylist(){
        // An empty id shows a message and closes the activity. The return stops a request to
        // "/playlist/".
        if (TextUtils.isEmpty(playlistId)){
            MyApplication.showMsg("播放列表数据异常");
            finish();
            return;
        }
        // null params sends the GET with no query parameters.
        MyApplication.netEngine.get(mContext, "/playlist/"+playlistId, null, true, new MyAsyncHandler() {
            @Override
            public void onFailure(int statusCode, String errString) {
                MyApplication.showMsg(errString);
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (response!=null){
                    try {
                        // Both keys are parsed before showPlaylist runs. If "videos" is missing,
                        // playlistModel is already updated but nothing is redrawn.
                        playlistModel =  GsonUtil.GsonToBean(response.getString("playlist"), PlaylistModel.class);
                        videoArray = GsonUtil.gson.fromJson(response.getJSONArray("videos").toString(), new TypeToken<List<VideoModel>>(){}.getType());
                        showPlaylist();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showPlaylist(){
        if (playlistModel!=null){
            tv_title.setText(playlistModel.name);
            if (playlistModel.user!=null){
                tv_author.setText(playlistModel.user.name);
            }
            if (playlistModel.count!=null){
                // Views then subscribers, for example "1.2万次观看·30位订阅者", depending on
                // Utils.formatIntValue.
                tv_desc.setText(Utils.formatIntValue(playlistModel.count.views)+"次观看"+"·"+Utils.formatIntValue(playlistModel.count.fans)+"位订阅者");
                tv_count.setText("共"+playlistModel.count.videos+"个视频");
            }
            // Ownership means the signed-in user's id equals the playlist owner's id. A missing
            // user on either side leaves isMyPlaylist unchanged.
            if (MyApplication.mainUser!=null&&playlistModel.user!=null&&MyApplication.mainUser.id.equals(playlistModel.user.id)){
                isMyPlaylist = true;
            }
            if (isMyPlaylist){
                ll_operate.setVisibility(View.VISIBLE);
            }else {
                ll_operate.setVisibility(View.GONE);
            }
        }

        // The adapter is refreshed even when playlistModel is null, so the video rows still
        // update.
        adapter.refresh(videoArray);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ibtn_playall:
                // Play-all starts the first video with the playlist id, and does nothing when the
                // list is empty.
                if (videoArray!=null&&videoArray.size()>0){
                    Intent intent = new Intent(mContext, VideoDetailActivity.class);
                    intent.putExtra("videoId", videoArray.get(0).id);
                    intent.putExtra("playlistId", playlistModel.id);
                    startActivity(intent);
                }
                break;
            case R.id.btn_share:
                showShare();
                break;
            case R.id.btn_edit:
                Intent intent = new Intent(mContext, PlaylistEditActivity.class);
                Bundle bundle = new Bundle();
                // The whole PlaylistModel is passed as a Serializable under "playlist".
                bundle.putSerializable("playlist", playlistModel);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.btn_delete:
                List<String> contentList = new ArrayList<>();
                contentList.add(getString(R.string.confirm_delete));
                ActionSheetDialog sheetDialog = ActionSheetDialog.getInstance(mContext, contentList, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        // The single confirm item triggers the delete. On success the event tells
                        // other screens to refresh, and this activity closes.
                        MyApplication.netEngine.delete(mContext, "/user/playlist/"+playlistModel.id,true, new MyAsyncHandler() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                                MyApplication.showMsg(R.string.delete_success);
                                EventBus.getDefault().post(new RefreshPlaylistEvent(true));
                                finish();
                            }

                            @Override
                            public void onFailure(int statusCode, String errString) {
                                MyApplication.showMsg(errString);
                            }
                        });
                    }
                });
                sheetDialog.show();
                break;
        }
    }

    private void showShare(){
        if (playlistModel!=null){
            // The server's share response supplies the title, intro, cover and url that the
            // callback below reads for every platform.
            MyApplication.netEngine.post(mContext, "/playlist/share/"+playlistModel.id, null, false, new MyAsyncHandler() {
                @Override
                public void onSuccess(int statusCode, final JSONObject response) {
                    OnekeyShare oks = new OnekeyShare();
                    oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                        @Override
                        public void onShare(Platform platform, Platform.ShareParams shareParams) {
                            try {
                                shareParams.setTitle(getString(R.string.share_playlist)+response.getString("title"));
                                String intro = response.getString("intro");
                                // An intro that is empty or the literal text "null" is replaced by
                                // the default share text.
                                shareParams.setText(TextUtils.isEmpty(intro)||"null".equals(intro)?getString(R.string.share_detail):intro);
                                shareParams.setImageUrl(response.getString("cover"));
                                shareParams.setUrl(response.getString("url"));

                                // Two platform names are sent as web-page shares, and two others
                                // also get a title link set to the share url.
                                if ("Wechat".equals(platform.getName())) {
                                    shareParams.setShareType(Platform.SHARE_WEBPAGE);
                                }
                                if ("WechatMoments".equals(platform.getName())) {
                                    shareParams.setShareType(Platform.SHARE_WEBPAGE);
                                }
                                if ("QQ".equals(platform.getName())) {
                                    shareParams.setTitleUrl(response.getString("url"));
                                }
                                if ("QZone".equals(platform.getName())) {
                                    shareParams.setTitleUrl(response.getString("url"));
                                }
                            } catch (JSONException e) {
                                // A missing key stops the remaining fields from being set for that
                                // platform only.
                                e.printStackTrace();
                            }
                        }
                    });
                    oks.show(mContext);
                }

                @Override
                public void onFailure(int statusCode, String errString) {
                    MyApplication.showMsg(errString);
                }
            });
        }
    }

    @Subscribe
    public void onEvent(RefreshPlaylistEvent event) {
        if (event!=null&&event.isRefresh()){
            reqPlaylist();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the guarded register call in initData.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Parent intent is read from the manifest's declared parent activity.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // isTaskRoot covers the case where this activity is the only one in its task, so there is
        // nothing beneath it to return to.
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                    // Navigate up to the closest parent
                    .startActivities();
        } else {
            // This activity is part of this app's task, so simply
            // navigate up to the logical parent activity.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, upIntent);
        }
        super.onBackPressed();
    }
}
