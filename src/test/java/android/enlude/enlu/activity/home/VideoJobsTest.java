/*
 * Robolectric tests drive the video detail, user home, follow and fan lists and share screens
 * against a stub server, then check both what the screens show and what the server state records.
 * The assertions rely on the most recent sign-up being the acting user, so an author signs up and
 * uploads before the viewer signs up. Screens load asynchronously, so each step waits on a visible
 * result before asserting. Tests that start the player end with releaseAllVideos, because the
 * playing player is kept in the static Jzvd.CURRENT_JZVD and would otherwise carry into the next
 * test.
 */
package android.enlude.enlu.activity.home;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.subscribe.SubscribeAllActivity;
import android.enlude.enlu.activity.home.userhome.UserActivity;
import android.enlude.enlu.activity.library.PlaylistDetailActivity;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.db.dbobject.VideoObject;
import android.enlude.enlu.util.SPUtil;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;

import cn.jzvd.Jzvd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J20 video detail, J21 user home and the follow and fan lists, J23 sharing.
public class VideoJobsTest extends AppTestBase {

    /**
     * Opens the detail screen for one video id and returns only once the title is filled in, which
     * is the sign that the video's answer has arrived.
     */
    private VideoDetailActivity openDetail(String videoId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("videoId", videoId);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        // The title starts empty, so a non-empty title means the answer was applied; asserting
        // before this would read blank views.
        waitFor(() -> !text(detail, R.id.tv_title).isEmpty());
        return detail;
    }

    @Test
    public void videoDetailPlaysTheVideoShowsItsInfoAndRelatedVideosAndPostsAComment() throws Exception {
        // The author uploads both videos, so the second one has a related video to list; the
        // viewer signs up last and becomes the one who comments.
        UserModel author = signUp(newMobile(), "secret1");
        String related = uploadVideo("相关视频");
        String video = uploadVideo("详情视频");
        UserModel viewer = signUp(newMobile(), "secret1");

        VideoDetailActivity detail = openDetail(video);
        assertEquals("详情视频", text(detail, R.id.tv_title));
        // Opening the screen counts as a view, so a fresh upload already shows one view here.
        assertTrue(text(detail, R.id.tv_desc).startsWith("1次观看"));
        assertEquals(author.name, text(detail, R.id.tv_author));
        assertEquals("0位订阅者", text(detail, R.id.tv_subscribe_count));
        Jzvd player = detail.findViewById(R.id.iv_video);
        // Setup alone starts the player, so the header player becomes the current one without any
        // tap.
        assertEquals(player, Jzvd.CURRENT_JZVD);
        assertEquals("原画", player.jzDataSource.getCurrentKey());
        assertEquals(server.state.videos.get(video).file, player.jzDataSource.getCurrentUrl());

        ExpandableListView list = detail.findViewById(R.id.exListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 0 of the expandable list holds the related videos and group 1 the comments, which
        // is why the comment checks below read group 1.
        View relatedRow = adapter.getChildView(0, 0, false, null, list);
        assertEquals("相关视频", text(relatedRow, R.id.tv_title));

        click(detail, R.id.rl_allcomment);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_comment).getVisibility());
        EditText comment = detail.findViewById(R.id.et_comment);
        comment.setText("拍得真好 👍");
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The comment only appears after the server answers, so the test waits for group 1 to hold
        // exactly one child before checking the toast and the cleared input.
        waitFor(() -> adapter.getChildrenCount(1) == 1);
        assertEquals("评论成功", lastToast());
        assertEquals("", comment.getText().toString());
        assertEquals("拍得真好 👍", text(adapter.getChildView(1, 0, true, null, list), R.id.tv_content));
        // The server record must carry the viewer's id, not the author's, because the viewer
        // signed up last.
        assertTrue(server.state.comments.stream().anyMatch(c -> c.videoId.equals(video)
                && c.userId.equals(viewer.id) && c.content.equals("拍得真好 👍")));

        // a related video tapped plays in the same screen
        list.performItemClick(relatedRow, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // Tapping the related row reloads this same activity rather than opening a new one, so the
        // title and the player's URL both switch to the related video.
        waitFor(() -> text(detail, R.id.tv_title).equals("相关视频"));
        assertEquals(server.state.videos.get(related).file, ((Jzvd) detail.findViewById(R.id.iv_video)).jzDataSource.getCurrentUrl());

        // back in fullscreen leaves fullscreen, the player back in the header
        player.fullscreenButton.performClick();
        // The fullscreen button is pressed on the header player obtained before the switch, so
        // this also checks that the header keeps the same player across videos.
        assertEquals(Jzvd.SCREEN_FULLSCREEN, player.screen);
        // Back while in fullscreen only leaves fullscreen; the title check after it shows the
        // activity was not closed.
        detail.onBackPressed();
        assertEquals(Jzvd.SCREEN_NORMAL, player.screen);
        assertEquals("相关视频", text(detail, R.id.tv_title));
        Jzvd.releaseAllVideos();
    }

    @Test
    public void anEmptyCommentIsRefused() throws Exception {
        signUp(newMobile(), "secret1");
        String video = uploadVideo("没人评论");
        VideoDetailActivity detail = openDetail(video);
        // Opens the comment panel first so the input exists and is visible before the send action.
        click(detail, R.id.rl_allcomment);
        ((EditText) detail.findViewById(R.id.et_comment)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The refusal happens without a server round trip, so draining the main looper is enough
        // to post the toast and no waitFor is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("评论内容不能为空", lastToast());
        // No comment for this video may reach the server.
        assertFalse(server.state.comments.stream().anyMatch(c -> c.videoId.equals(video)));
        Jzvd.releaseAllVideos();
    }

    @Test
    public void aLikeAfterADislikeMovesTheVoteAndASecondLikeIsRefused() throws Exception {
        signUp(newMobile(), "secret1");
        String video = uploadVideo("有人踩");
        UserModel viewer = signUp(newMobile(), "secret1");
        VideoDetailActivity detail = openDetail(video);

        // The dislike button's text is its count, so "1" means the server accepted the dislike.
        click(detail, R.id.btn_stamp);
        waitFor(() -> "1".equals(text(detail, R.id.btn_stamp)));
        assertEquals("dislike", server.state.likes.stream().filter(l -> l.videoId.equals(video)).findFirst().get().attitude);

        click(detail, R.id.btn_thumb);
        waitFor(() -> "1".equals(text(detail, R.id.btn_thumb)));
        // Liking after disliking moves the single vote: the dislike count drops back to 0 and the
        // same server record changes its attitude to like.
        assertEquals("0", text(detail, R.id.btn_stamp));
        assertEquals("点赞成功", lastToast());
        assertEquals("like", server.state.likes.stream().filter(l -> l.videoId.equals(video) && l.userId.equals(viewer.id)).findFirst().get().attitude);

        // The second like is checked without waiting, so the refusal must be shown at once, and
        // the like count stays at 1.
        click(detail, R.id.btn_thumb);
        assertEquals("您已经赞过了", lastToast());
        assertEquals("1", text(detail, R.id.btn_thumb));
        Jzvd.releaseAllVideos();
    }

    @Test
    public void videoDetailFollowsAndUnfollowsTheAuthorAndAddsToWatchLater() throws Exception {
        UserModel author = signUp(newMobile(), "secret1");
        String video = uploadVideo("作者的视频");
        UserModel viewer = signUp(newMobile(), "secret1");
        VideoDetailActivity detail = openDetail(video);

        assertEquals("订阅", text(detail, R.id.btn_subscribe));
        click(detail, R.id.btn_subscribe);
        // The button text flips between subscribe and unsubscribe only after the server answers,
        // which is why both directions wait on it.
        waitFor(() -> "取消订阅".equals(text(detail, R.id.btn_subscribe)));
        assertTrue(server.state.follows.stream().anyMatch(f -> f.followerId.equals(viewer.id) && f.followeeId.equals(author.id)));
        click(detail, R.id.btn_subscribe);
        waitFor(() -> "订阅".equals(text(detail, R.id.btn_subscribe)));
        assertFalse(server.state.follows.stream().anyMatch(f -> f.followerId.equals(viewer.id) && f.followeeId.equals(author.id)));

        click(detail, R.id.btn_playlist);
        // Watch later is picked from the sheet that the playlist button opens; the server list may
        // lag the tap, so the test waits on it.
        clickSheetItem("稍后观看");
        waitFor(() -> server.state.later.stream().anyMatch(m -> m.userId.equals(viewer.id) && m.videoId.equals(video)));
        Jzvd.releaseAllVideos();
    }

    @Test
    public void downloadOffersTheBuyPromptAndThenDownloadsForAVip() throws Exception {
        signUp(newMobile(), "secret1");
        String video = uploadVideo("要下载的");
        UserModel viewer = signUp(newMobile(), "secret1");
        VideoDetailActivity detail = openDetail(video);

        click(detail, R.id.btn_download);
        // A viewer without membership gets a dialog instead of the quality sheet, and no download
        // record exists yet.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该功能仅对VIP会员开放", shadowOf(prompt).getMessage().toString());
        assertNull(VideoObject.getItem(viewer.id, video));
        // The positive button leads to the purchase flow, which payForAMonth completes so the next
        // download tap is taken as a member's.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        payForAMonth();

        click(detail, R.id.btn_download);
        clickSheetItem("原画");
        // The local record is written asynchronously, so the test waits for it before comparing
        // its URL with the server's file.
        waitFor(() -> VideoObject.getItem(viewer.id, video) != null);
        assertEquals(server.state.videos.get(video).file, VideoObject.getItem(viewer.id, video).url);
        click(detail, R.id.btn_download);
        // A third tap on an already downloaded video only shows a toast.
        assertEquals("已下载", lastToast());
        Jzvd.releaseAllVideos();

        // a video that could not be loaded has nothing to download
        VideoDetailActivity gone = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent().putExtra("videoId", "gone")).setup().get();
        // The id has no matching video, so the screen stays without a loaded video; waiting for
        // the answers ensures the failure is applied before the tap.
        waitForAnswers(gone);
        click(gone, R.id.btn_download);
        assertEquals(str(R.string.video_cannot_be_empty), lastToast());
    }

    @Test
    public void theVideoPausesInTheBackgroundUnlessAVipHasSetItToPlayOn() throws Exception {
        signUp(newMobile(), "secret1");
        String video = uploadVideo("后台播放");
        signUp(newMobile(), "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("videoId", video);
        // The controller is kept so the test can pause and resume the activity by hand.
        ActivityController<VideoDetailActivity> controller = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        VideoDetailActivity detail = controller.get();
        waitFor(() -> !text(detail, R.id.tv_title).isEmpty());
        // Returns the media player behind the header player once it is shown, so playback can be
        // checked directly.
        MediaPlayer media = playWhenShown(detail.findViewById(R.id.iv_video));

        // the app goes to the background (another app comes to the front): a non-VIP's video
        // pauses, even with the setting left on from an earlier membership
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                detail.getPackageName(), 1, null);
        // Reporting this package's process as background importance makes the activity see the app
        // as behind another app when it is paused.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) detail.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // The play-in-background setting is left on, yet a non-member's video must still pause, so
        // the setting alone is not enough.
        SPUtil.put(detail, "playInBack", "true");
        controller.pause();
        waitFor(() -> !media.isPlaying());
        assertEquals(Jzvd.STATE_PAUSE, Jzvd.CURRENT_JZVD.state);

        controller.resume();
        waitFor(media::isPlaying);
        // Buying membership goes through the VIP button's dialog and then payment, the same path
        // as a real member.
        click(detail, R.id.btn_vip);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        payForAMonth();
        controller.pause();
        // Here the expected result is that nothing changes, so the looper is drained once instead
        // of waiting for a state.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Jzvd.STATE_PAUSE, Jzvd.CURRENT_JZVD.state);
        assertTrue(media.isPlaying());
        Jzvd.releaseAllVideos();
    }

    @Test
    public void userHomeShowsTheProfileFollowsAndListsTheirVideosPlaylistsAndFans() throws Exception {
        UserModel author = signUp(newMobile(), "secret1");
        String video = uploadVideo("主页视频");
        // The author, still the acting user, creates a playlist and adds the video so the author's
        // home has one of each to list.
        String playlist = call("POST", "/user/playlist", params("name", "主页列表")).getJSONObject("playlist").getString("id");
        call("POST", "/user/playlist/video/" + playlist, params("video", video));
        UserModel viewer = signUp(newMobile(), "secret1");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("userId", author.id);
        // a profile left before its answer comes takes the answer quietly
        UserActivity left;
        // Holding the lock keeps the server from answering until the block ends, by which time the
        // activity has been destroyed.
        synchronized (server.state) { // the server answers once the profile is left
            left = Robolectric.buildActivity(UserActivity.class, intent).setup().pause().stop().destroy().get();
        }
        // The answer is delivered to the destroyed activity here; the test passes only if that
        // does not throw.
        waitForAnswers(left);

        UserActivity home = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        // Fragment 0 is the profile page; fragments 1 and 2 hold the videos and playlists pages
        // used further down.
        View page = home.fragments.get(0).getView();
        waitFor(() -> text(page, R.id.tv_username).equals(author.name));
        assertEquals("0", text(page, R.id.tv_fannum));
        ListView videos = page.findViewById(R.id.listView);
        // On the profile page the video shows in row 1 of the list, not row 0.
        assertEquals("主页视频", text(row(videos, 1), R.id.tv_title));

        assertEquals("订阅", text(page, R.id.btn_subscribe));
        page.findViewById(R.id.btn_subscribe).performClick();
        waitFor(() -> "取消订阅".equals(text(page, R.id.btn_subscribe)));
        assertTrue(server.state.follows.stream().anyMatch(f -> f.followerId.equals(viewer.id) && f.followeeId.equals(author.id)));
        // The fan count is not updated by the subscribe answer itself; it reads "1" only after the
        // page is pulled to refresh.
        pullToRefresh(page.findViewById(R.id.include_swipe_refreshlayout));
        assertEquals("1", text(page, R.id.tv_fannum));

        page.findViewById(R.id.ll_fan).performClick();
        // Tapping the fan count opens the fan list, where the viewer is the only fan.
        SubscribeAllActivity fans = follow(home, SubscribeAllActivity.class);
        ListView fanList = fans.findViewById(R.id.listView);
        waitFor(() -> fanList.getAdapter().getCount() == 1);
        assertEquals(viewer.name, text(row(fanList, 0), R.id.tv_title));

        click(home, R.id.btn_video);
        // The videos button moves the pager to page 1, whose fragment then loads the author's
        // videos.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.vp_main)).getCurrentItem());
        ListView videoList = home.fragments.get(1).getView().findViewById(R.id.listView);
        waitFor(() -> videoList.getAdapter().getCount() == 1);
        View cell = row(videoList, 0);
        assertEquals("主页视频", text(cell, R.id.tv_title));
        cell.findViewById(R.id.cl_item).performClick();
        // Tapping a video cell starts the detail screen with that video's id as the "videoId"
        // extra.
        assertEquals(video, follow(home, VideoDetailActivity.class).getIntent().getStringExtra("videoId"));

        click(home, R.id.btn_playlist);
        ListView playlists = home.fragments.get(2).getView().findViewById(R.id.listView);
        waitFor(() -> playlists.getAdapter().getCount() == 1);
        cell = row(playlists, 0);
        assertEquals("主页列表", text(cell, R.id.tv_title));
        // The count cell shows the one video added to the playlist at the start.
        assertEquals("1", text(cell, R.id.tv_count));
        cell.findViewById(R.id.cl_item).performClick();
        assertEquals(playlist, follow(home, PlaylistDetailActivity.class).getIntent().getStringExtra("playlistId"));

        // Unsubscribing from the profile page removes the follow record again.
        page.findViewById(R.id.btn_subscribe).performClick();
        waitFor(() -> "订阅".equals(text(page, R.id.btn_subscribe)));
        assertFalse(server.state.follows.stream().anyMatch(f -> f.followerId.equals(viewer.id) && f.followeeId.equals(author.id)));
        Jzvd.releaseAllVideos();
    }

    @Test
    public void followAndFanListsShowMineAndAnotherUsers() throws Exception {
        String mobile = newMobile();
        UserModel followed = signUp(mobile, "secret1");
        UserModel fan = signUp(newMobile(), "secret1");
        // The fan, signed in last, follows the first user.
        call("POST", "/home/follow/" + followed.id, null);

        // my own follow list, from my own home
        assertEquals(followed.name, firstOfList(fan.id, R.id.ll_subscribe));
        // Before this login the fan is acting, so the first check reads the fan's own list; after
        // it the followed user is acting, so the fan list is their own and the follow list belongs
        // to someone else.
        logIn(mobile, "secret1");
        // my own fan list, and another user's follow list
        assertEquals(fan.name, firstOfList(followed.id, R.id.ll_fan));
        assertEquals(followed.name, firstOfList(fan.id, R.id.ll_subscribe));
    }

    @Test
    public void aFollowListRowReusedForSomeoneWithoutAvatarShowsTheDefaultOne() throws Exception {
        UserModel plain = signUp(newMobile(), "secret1");
        UserModel pictured = signUp(newMobile(), "secret1");
        File picture = File.createTempFile("avatar", ".png");
        // The second user, still the acting one, uploads an avatar; the first user keeps none.
        Files.write(picture.toPath(), png(40, 30));
        RequestParams avatar = new RequestParams();
        avatar.put("avatar", picture);
        call("POST", "/user/avatar", avatar);
        // A third user signs up and follows both, so the follow list opened below is theirs and
        // holds two rows.
        signUp(newMobile(), "secret1");
        call("POST", "/home/follow/" + plain.id, null);
        call("POST", "/home/follow/" + pictured.id, null);

        SubscribeAllActivity all = Robolectric.buildActivity(SubscribeAllActivity.class,
                new Intent().putExtra("from", "follow")).setup().get();
        ListView list = all.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = row(list, 0);
        ImageView image = row.findViewById(R.id.civ_avatar);
        // Row 0's image must finish loading before the row is reused, otherwise a late load could
        // overwrite the default afterwards.
        waitFor(() -> loaded(image));
        // Passing row 0 as the recycled view for position 1 rebinds it to the user without an
        // avatar.
        assertEquals(plain.name, text(list.getAdapter().getView(1, row, list), R.id.tv_title));
        // The reused image must switch to the default avatar resource instead of keeping the
        // picture row 0 showed.
        assertEquals(R.mipmap.avatar, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Opens the user's home, taps the follow or fan count and answers the first name listed. */
    private String firstOfList(String userId, int count) throws Exception {
        // The count argument is the view id to tap on the profile page: the follow count or the
        // fan count.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("userId", userId);
        UserActivity home = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        home.fragments.get(0).getView().findViewById(count).performClick();
        SubscribeAllActivity all = follow(home, SubscribeAllActivity.class);
        ListView list = all.findViewById(R.id.listView);
        // Waits for at least one row, because the list arrives after the server answers.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return text(row(list, 0), R.id.tv_title);
    }

    @Test
    public void aVideoAndAPlaylistAreSharedThroughTheShareSheetWithTheirLinks() throws Exception {
        signUp(newMobile(), "secret1");
        String video = uploadVideo("分享的视频");
        String playlist = call("POST", "/user/playlist", params("name", "分享的列表", "intro", "好看的合集")).getJSONObject("playlist").getString("id");
        call("POST", "/user/playlist/video/" + playlist, params("video", video));

        VideoDetailActivity detail = openDetail(video);
        click(detail, R.id.btn_share);
        // The shared text is a caption line followed by the link after the first newline.
        String text = sharedText(detail);
        assertTrue(text.startsWith("快来看看这个精彩的视频吧\n"));
        // The link is fetched and its page must name the shared video.
        assertTrue(page(text.substring(text.indexOf('\n') + 1)).contains("分享的视频"));
        Jzvd.releaseAllVideos();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistDetailActivity.class).putExtra("playlistId", playlist);
        PlaylistDetailActivity detailOfList = Robolectric.buildActivity(PlaylistDetailActivity.class, intent).setup().get();
        // The operate row turns visible once the playlist has loaded, so sharing waits for it.
        waitFor(() -> detailOfList.findViewById(R.id.ll_operate).getVisibility() == View.VISIBLE);
        click(detailOfList, R.id.btn_share);
        text = sharedText(detailOfList);
        // For a playlist the caption line is the playlist's intro, and the linked page names both
        // the playlist and its video.
        assertTrue(text.startsWith("好看的合集\n"));
        String linked = page(text.substring(text.indexOf('\n') + 1));
        assertTrue(linked.contains("分享的列表") && linked.contains("分享的视频"));
    }

    /** The page behind a shared link, as the one it is sent to would open it. */
    private static String page(String link) throws Exception {
        // The "\\A" delimiter makes the whole stream one token, so next returns the full page; an
        // empty page makes next throw NoSuchElementException.
        try (InputStream in = new URL(link).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }
}
