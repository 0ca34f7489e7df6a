/*
 * Robolectric tests cover the library screens: history, watch later and liked lists, member
 * downloads with offline play and delete, and playlists created, edited, filled, shared and
 * deleted. Each test signs up a user against the stub server, drives the screens by taps and sheet
 * choices, and then checks both the lists shown and the server state or the local VideoObject
 * records. Lists fill asynchronously, so steps wait on row counts or toasts before asserting. The
 * helpers open a detail screen, buy membership, start a download and look up marks, and several
 * tests share them.
 */
package android.enlude.enlu.activity.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.MainActivity;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.db.dbobject.VideoObject;
import android.enlude.enlu.fragment.LibraryFragment;
import android.enlude.enlu.util.SPUtil;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import cn.jzvd.Jzvd;
import stubserver.State;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J27 history, watch later and liked videos; J28 downloads; J29 playlists.
public class LibraryJobsTest extends AppTestBase {

    @Before
    public void setUpDevice() throws Exception {
        // Runs before every test in this class, ahead of any sign-up.
        device();
    }

    private static int count(ListView list) {
        // Assumes the list already has an adapter; a list without one would throw.
        return list.getAdapter().getCount();
    }

    private boolean marked(java.util.List<State.Mark> marks, String userId, String videoId) {
        // Linear scan for a user and video pair; an empty list gives false.
        for (State.Mark m : marks) {
            if (m.userId.equals(userId) && m.videoId.equals(videoId)) {
                return true;
            }
        }
        return false;
    }

    private VideoDetailActivity openDetail(String videoId, String title) throws Exception {
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent().putExtra("videoId", videoId)).setup().get();
        // Here the video's title sits in row 0 of the detail screen's list, so waiting on it means
        // the video's answer has arrived.
        waitFor(() -> title.equals(text(row(detail.findViewById(R.id.exListView), 0), R.id.tv_title)));
        return detail;
    }

    /** A logged-in user who has bought VIP through the app; login keeps the user id. */
    private UserModel vip() throws Exception {
        UserModel me = signUp(newMobile(), "secret1");
        // Membership is bought through the app after sign-up, so the returned user carries the
        // member state.
        buyVip();
        // Stores the signed-up id as the saved user id so the download records below are keyed by
        // this same id.
        SPUtil.put(MyApplication.mContext, "userid", me.id);
        return MyApplication.mainUser;
    }

    private void download(VideoDetailActivity detail) throws Exception {
        // The download button is in row 0 of the detail list; picking the quality entry on the
        // sheet starts the download.
        row(detail.findViewById(R.id.exListView), 0).findViewById(R.id.btn_download).performClick();
        clickSheetItem("原画");
    }

    @Test
    public void historyWatchLaterAndLikedVideosAreListed() throws Exception {
        String me = signUp(newMobile(), "secret1").id;
        String watched = uploadVideo("看过的视频");
        String liked = uploadVideo("赞过的视频");
        // Opening the detail screen records a history entry on the server.
        openDetail(watched, "看过的视频");
        assertTrue(marked(server.state.history, me, watched));

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.listView);
        waitFor(() -> count(list) == 1);
        assertEquals("看过的视频", text(row(list, 0), R.id.tv_title));
        // to watch later through the first entry of the add-to-playlist sheet
        row(list, 0).findViewById(R.id.iv_more).performClick();
        // The watch later entry is the first item on the sheet opened from a row's more button.
        clickSheetItem(history.getString(R.string.watch_later));
        waitFor(() -> history.getString(R.string.add_success).equals(lastToast()));
        assertTrue(marked(server.state.later, me, watched));
        LaterActivity later = Robolectric.buildActivity(LaterActivity.class).setup().get();
        waitFor(() -> count(later.findViewById(R.id.listView)) == 1);
        assertEquals("看过的视频", text(row(later.findViewById(R.id.listView), 0), R.id.tv_title));

        // The right-hand nav text clears the whole history; the wait needs both the toast and an
        // empty list.
        click(history, R.id.right_nav_tv);
        waitFor(() -> history.getString(R.string.clear_success).equals(lastToast()) && count(list) == 0);
        assertFalse(marked(server.state.history, me, watched));

        // The like is placed through the API while the same user is acting, so the liked list has
        // one row.
        call("POST", "/video/like/" + liked, null);
        ThumbActivity thumbs = Robolectric.buildActivity(ThumbActivity.class).setup().get();
        ListView likedList = thumbs.findViewById(R.id.listView);
        waitFor(() -> count(likedList) == 1);
        assertEquals("赞过的视频", text(row(likedList, 0), R.id.tv_title));
        row(likedList, 0).findViewById(R.id.iv_more).performClick();
        clickSheetItem(thumbs.getString(R.string.cancel_thumb));
        waitFor(() -> thumbs.getString(R.string.canceled).equals(lastToast()) && count(likedList) == 0);
        // After cancelling, no like by this user may remain on the server.
        for (State.Like l : server.state.likes) {
            assertFalse(l.userId.equals(me));
        }
    }

    @Test
    public void aVipDownloadsAVideoPlaysItOfflineAndDeletesIt() throws Exception {
        UserModel me = vip();
        String id = uploadVideo("下载的视频");
        download(openDetail(id, "下载的视频"));
        // The record can exist before any bytes arrive, so the wait also requires downloaded to be
        // above zero.
        waitFor(() -> VideoObject.getItem(me.id, id) != null && VideoObject.getItem(me.id, id).downloaded > 0);
        VideoObject saved = VideoObject.getItem(me.id, id);
        assertEquals(1f, saved.progress, 0);
        // The saved file must equal, byte for byte, what the server serves for the video.
        assertArrayEquals(served(server.state.videos.get(id).file), Files.readAllBytes(new File(saved.path).toPath()));

        MyDownloadActivity downloads = Robolectric.buildActivity(MyDownloadActivity.class).setup().get();
        ListView list = downloads.findViewById(R.id.listView);
        // The pull reloads the list from local records, and the count is asserted without waiting
        // after it.
        pullToRefresh(downloads.findViewById(R.id.include_swipe_refreshlayout));
        assertEquals(1, count(list));
        View row = row(list, 0);
        assertEquals("下载的视频", text(row, R.id.tv_title));
        // A finished download hides its percentage label.
        assertEquals(View.GONE, row.findViewById(R.id.tv_percent).getVisibility());

        list.performItemClick(row, 0, 0);
        // A downloaded row plays its local path, not the server URL, and opens in fullscreen.
        assertEquals(saved.path, Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl());
        assertEquals(Jzvd.SCREEN_FULLSCREEN, Jzvd.CURRENT_JZVD.screen);
        // Leaves fullscreen so the more button on the row can be tapped next.
        Jzvd.backPress();

        row.findViewById(R.id.iv_more).performClick();
        // Confirming deletes the local record, the file on disk and the row; draining the looper
        // lets all three show before checking.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(VideoObject.getItem(me.id, id));
        assertFalse(new File(saved.path).exists());
        assertEquals(0, count(list));
    }

    @Test
    public void aDownloadThatFailsIsShownAsFailed() throws Exception {
        UserModel me = vip();
        String id = uploadVideo("下载失败的视频");
        String url = server.state.videos.get(id).file;
        // Removing the served file, named by the last path segment of its URL, makes the download
        // fail.
        Files.delete(server.state.filesDir.resolve(url.substring(url.lastIndexOf('/') + 1)));
        download(openDetail(id, "下载失败的视频"));
        waitFor(() -> VideoObject.getItem(me.id, id) != null);

        MyDownloadActivity downloads = Robolectric.buildActivity(MyDownloadActivity.class).setup().get();
        ListView list = downloads.findViewById(R.id.listView);
        // A failed download keeps its record but shows the failed label, with nothing downloaded
        // and no path.
        waitFor(() -> "下载失败".equals(text(row(list, 0), R.id.tv_percent)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_percent).getVisibility());
        assertEquals(0, VideoObject.getItem(me.id, id).downloaded);
        assertNull(VideoObject.getItem(me.id, id).path);
    }

    @Test
    public void playlistsAreCreatedEditedAndDeletedFromTheLibraryTab() throws Exception {
        String me = signUp(newMobile(), "secret1").id;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 4 of the main pager is the library tab.
        main.setViewPagerSelected(4);
        LibraryFragment library = (LibraryFragment) main.fragments.get(4);
        waitFor(() -> library.getView() != null);
        ListView list = library.getView().findViewById(R.id.listView);

        // Row 0 of the library list holds the add-playlist button; a created playlist shows as row
        // 1.
        row(list, 0).findViewById(R.id.btn_add_playlist).performClick();
        PlaylistEditActivity add = follow(main, PlaylistEditActivity.class);
        type(add, R.id.et_title, "我的列表");
        type(add, R.id.et_desc, "列表简介");
        // The cover is picked three times: from downloads, from the album, then a cancelled pick;
        // the saved cover equals the album file, so the later pick replaces the earlier one and a
        // cancel keeps the last choice.
        click(add, R.id.ibtn_pic);
        pickFromDownloads(add);
        click(add, R.id.ibtn_pic);
        File cover = pickFromAlbum(add, "playlist.png");
        click(add, R.id.ibtn_pic);
        cancelPhoto(add);
        click(add, R.id.btn_confirm);
        waitFor(add::isFinishing);
        // Takes the last playlist owned by this user; a fresh sign-up has only the one just
        // created.
        State.Playlist playlist = null;
        for (State.Playlist p : server.state.playlists.values()) {
            if (p.userId.equals(me)) {
                playlist = p;
            }
        }
        assertEquals("列表简介", playlist.intro);
        assertArrayEquals(Files.readAllBytes(cover.toPath()), served(playlist.cover));
        waitFor(() -> count(list) == 2 && "我的列表".equals(text(row(list, 1), R.id.tv_title)));

        list.performItemClick(row(list, 1), 1, 0);
        PlaylistDetailActivity detail = follow(main, PlaylistDetailActivity.class);
        ListView videos = detail.findViewById(R.id.listView);
        waitFor(() -> "我的列表".equals(text(row(videos, 0), R.id.tv_title)));
        // The first row of the detail list is the playlist header, with edit and delete buttons
        // visible to its owner.
        assertEquals(View.VISIBLE, row(videos, 0).findViewById(R.id.ll_operate).getVisibility());

        row(videos, 0).findViewById(R.id.btn_edit).performClick();
        PlaylistEditActivity edit = follow(detail, PlaylistEditActivity.class);
        EditText name = edit.findViewById(R.id.et_title);
        assertEquals("我的列表", name.getText().toString());
        name.setText("改过的列表");
        click(edit, R.id.btn_confirm);
        waitFor(edit::isFinishing);
        assertEquals("改过的列表", server.state.playlists.get(playlist.id).name);
        waitFor(() -> "改过的列表".equals(text(row(videos, 0), R.id.tv_title)));
        // The new name shows both in the detail header and in the library list behind it.
        waitFor(() -> "改过的列表".equals(text(row(list, 1), R.id.tv_title)));

        row(videos, 0).findViewById(R.id.btn_delete).performClick();
        clickSheetItem(detail.getString(R.string.confirm_delete));
        // Confirming the delete closes the detail screen, and the library list drops back to its
        // button row alone.
        waitFor(detail::isFinishing);
        assertNull(server.state.playlists.get(playlist.id));
        waitFor(() -> count(list) == 1);
    }

    @Test
    public void aPullOnTheLibraryTabEndsWhenNobodyIsLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setViewPagerSelected(4);
        LibraryFragment library = (LibraryFragment) main.fragments.get(4);
        waitFor(() -> library.getView() != null);
        // No one signs up here, so the test passes only if the pull finishes while nobody is
        // logged in.
        pullToRefresh(library.getView().findViewById(R.id.include_swipe_refreshlayout));
    }

    @Test
    public void aPlaylistGetsVideosFromAListPlaysThemRemovesOneAndIsShared() throws Exception {
        signUp(newMobile(), "secret1");
        String first = uploadVideo("第一个");
        String second = uploadVideo("第二个");
        String id = call("POST", "/user/playlist", params("name", "收藏")).getJSONObject("playlist").getString("id");

        MyVideoActivity mine = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        ListView mineList = mine.findViewById(R.id.listView);
        waitFor(() -> count(mineList) == 2);
        for (int i = 1; i >= 0; i--) { // newest first: the first video is in row 1
            row(mineList, i).findViewById(R.id.iv_more).performClick();
            clickSheetItem(mine.getString(R.string.add_to_playlist));
            clickSheetItem("收藏");
            // Gives 1 on the first pass, where i is 1, and 2 on the second; the final copy lets
            // the lambda use it.
            int added = 2 - i;
            waitFor(() -> server.state.playlists.get(id).videoIds.size() == added);
        }

        PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class,
                new Intent().putExtra("playlistId", id)).setup().get();
        ListView list = detail.findViewById(R.id.listView);
        // Three rows: the header plus the two videos.
        waitFor(() -> count(list) == 3);
        assertEquals("共2个视频", text(row(list, 0), R.id.tv_count));
        list.performItemClick(row(list, 0), 0, 0); // the header opens nothing
        // Tapping the header must start no activity.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals("第一个", text(row(list, 1), R.id.tv_title));

        // Play all starts the detail screen on the first video and passes the playlist id with it.
        row(list, 0).findViewById(R.id.ibtn_playall).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(first, play.getStringExtra("videoId"));
        assertEquals(id, play.getStringExtra("playlistId"));

        row(list, 1).findViewById(R.id.iv_more).performClick();
        clickSheetItem(detail.getString(R.string.delete));
        clickSheetItem(detail.getString(R.string.confirm_delete));
        // Deleting asks twice, delete then confirm; the second video then moves up to row 1 and
        // stays on the server as the only entry.
        waitFor(() -> count(list) == 2 && "第二个".equals(text(row(list, 1), R.id.tv_title)));
        assertEquals(1, server.state.playlists.get(id).videoIds.size());
        assertEquals(second, server.state.playlists.get(id).videoIds.get(0));

        row(list, 0).findViewById(R.id.btn_share).performClick();
        // The header's share button shares a link that ends with the playlist's share path and id.
        assertTrue(sharedText(detail).endsWith("/share/playlist/" + id));
    }
}
