/*
 * Lists videos downloaded by the current user from local storage, not the network, and plays a
 * stored file full screen with the Jzvd player when its row is tapped. reqVideos reads the user id
 * from shared preferences, loads all stored VideoObject records for it and hands them to the
 * adapter. It runs on start, on pull-to-refresh and after a deletion. Rows with no positive
 * downloaded value show a percent label registered with DownloadQueue, and each row's more button
 * asks for confirmation before removing the record and its file. Lifecycle overrides set the
 * player's orientations and release playback when the screen pauses.
 */
package android.enlude.enlu.activity.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.dbobject.VideoObject;
import android.enlude.enlu.lib.DownloadQueue;
import android.enlude.enlu.util.SPUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.mob.tools.utils.FileUtils;

import java.util.List;

public class MyDownloadActivity extends BaseActivity {
    /**
     * Stored downloads for the current user, replaced wholesale by each reqVideos call.
     */
    private List<VideoObject> array;
    private CommonAdapter<VideoObject> adapter;
    private ListView listView;

    private MySwipeRefreshLayout include_swipe_refreshlayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mydownload);
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_download);

        // initView also performs the first load at its end, after the adapter exists.
        initView();
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoObject item = array.get(position);
                if (item == null)
                    return;

                // Looks the record up again by user and video id, then plays its path only when
                // one is stored. A record without a path is not played.
                VideoObject videoObject = VideoObject.getItem(item.userId, item.videoId);

                if (!TextUtils.isEmpty(videoObject.path)) {
                    JzvdStd.startFullscreenDirectly(mContext, JzvdStd.class, videoObject.path, videoObject.title);
                }
            }
        });

        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the whole list from local storage; there is no paging here.
                reqVideos();
            }
        });

        // array is still null at this point; reqVideos fills it after the adapter is set.
        adapter = new CommonAdapter<VideoObject>(mContext, array, R.layout.item_video_download) {
            @Override
            public void convert(CommonViewHolder helper, VideoObject item, int position) {
                ImageView iv_video = helper.getView(R.id.iv_video);
                TextView tv_title = helper.getView(R.id.tv_title);
                TextView tv_author = helper.getView(R.id.tv_author);
                TextView tv_desc = helper.getView(R.id.tv_desc);
                ImageView iv_more = helper.getView(R.id.iv_more);
                TextView tv_percent = helper.getView(R.id.tv_percent);

                // Tags the percent label with this row's video id before it is registered with the
                // queue below.
                tv_percent.setTag(item.videoId);

                // Joins the formatted creation date and the formatted file size with a dash.
                tv_desc.setText(Utils.formateDateForNickname(item.created) + " - " + Utils.formatFileSizeValue(item.size));

                // A positive downloaded value counts as finished, so no progress label is shown.
                if (item.downloaded > 0) {
                    tv_percent.setVisibility(View.GONE);
                } else {
                    // unfinished downloads get progress updates from the queue
                    DownloadQueue.getInstance().addObserver(tv_percent);

                    tv_percent.setVisibility(View.VISIBLE);
                }

                if (item.cover != null)
                    Glide.with(mContext).load(item.cover).into(iv_video);

                tv_title.setText(item.title);
                tv_author.setText(item.autherName);

                iv_more.setTag(item);
                iv_more.setOnClickListener(moreOnClickedListener);
            }
        };
        listView.setAdapter(adapter);

        reqVideos();
    }

    private View.OnClickListener moreOnClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores the tap when no main user is set.
            if (MyApplication.mainUser == null)
                return;

            // The tapped row's record, stored on the button's tag in convert.
            final VideoObject item = (VideoObject) v.getTag();

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.delete);
            builder.setMessage(R.string.sure_confirm_delete);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Removes the stored record first, then the file if a path exists, then
                    // reloads so the row disappears.
                    item.delete();

                    if (!TextUtils.isEmpty(item.path)) {
                        FileUtils.deleteFile(item.path);
                    }

                    reqVideos();
                }
            });
            // Cancel only closes the dialog.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
    };


    private void reqVideos() {
        // The user id comes from shared preferences, with an empty default when none is stored.
        String userid = (String) SPUtil.get(mContext, "userid", "");

        if (TextUtils.isEmpty(userid)) {
            // Without a user id, the login screen opens and the method returns before the list is
            // touched.
            MyApplication.showLoginActivity(mContext);
            return;
        }

        array = VideoObject.getAll(userid);
        adapter.refresh(array);
        // Stops the pull-to-refresh spinner. getAll returns its list directly, so the spinner can
        // stop right after the refresh.
        include_swipe_refreshlayout.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        // When the player consumes the back press, the activity stays open.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the player to landscape in full screen and portrait otherwise whenever this screen
        // resumes.
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases every player so playback does not continue after the screen pauses, then resets
        // the image display type and the orientations.
        Jzvd.releaseAllVideos();
        Jzvd.setVideoImageDisplayType(Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_ADAPTER);

        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
