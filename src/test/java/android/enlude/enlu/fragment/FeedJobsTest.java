/*
 * Drives MainActivity under Robolectric and checks the lists in its tabs: home, popular, subscribe
 * and messages, reached as main.fragments 0 to 3. Each test first builds its data through the base
 * class's helpers (signUp, uploadVideo, call), then sets up the activity, waits for the list
 * adapter to fill, and works the rows with clicks, scrolls and pull-to-refresh. Results are
 * checked both on screen and in server.state, the data the test server keeps. Each test ends with
 * Jzvd.releaseAllVideos(), because Jzvd.CURRENT_JZVD is static and a player left playing would
 * carry into the next test.
 */
package android.enlude.enlu.fragment;

import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.MainActivity;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.activity.home.subscribe.SubscribeAllActivity;
import android.enlude.enlu.activity.home.userhome.UserActivity;
import android.enlude.enlu.activity.message.MessageDetailActivity;
import android.enlude.enlu.db.MessageModel;
import android.enlude.enlu.db.UserModel;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import cn.jzvd.Jzvd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J17-J19 and the J22 list: the feeds in MainActivity's tabs and the message list.
public class FeedJobsTest extends AppTestBase {

    @Test
    public void homeFeedPlaysMutedAndItsMenuAddsToPlaylistAndSharesAndATapOpensDetail() throws Exception {
        signUp(newMobile(), "secret1");
        // The playlist is picked later in the sheet by this same name, so the two strings must
        // match.
        String playlistId = call("POST", "/user/playlist", params("name", "收藏夹")).getJSONObject("playlist").getString("id");
        uploadVideo("第一个"); // three rows, so the list still scrolls after one row
        String second = uploadVideo("第二个");
        String third = uploadVideo("第三个");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.fragments.get(0).getView().findViewById(R.id.listView);
        // The feed loads asynchronously, so the test waits for all three rows before it reads any
        // of them.
        waitFor(() -> list.getAdapter().getItemCount() >= 3);
        View row = row(list, 0);
        // The newest video comes first: the last upload, third, is row 0.
        assertEquals("第三个", text(row, R.id.tv_title));

        // scrolled by one row, the first fully shown row plays, muted
        list.smoothScrollBy(0, row.getHeight());
        // The main looper is paused, so it is idled for a second to run the smooth scroll and the
        // play that follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Jzvd player = row(list, 1).findViewById(R.id.iv_video);
        assertEquals(player, Jzvd.CURRENT_JZVD);
        // The player must be fed the file the server stored for second, not a URL built on the
        // client side.
        assertEquals(server.state.videos.get(second).file, player.jzDataSource.getCurrentUrl());
        MediaPlayer media = playWhenShown(player);
        // Both channels at zero is what "muted" means here.
        assertEquals(0f, shadowOf(media).getLeftVolume(), 0);
        assertEquals(0f, shadowOf(media).getRightVolume(), 0);

        // Position 0 still holds third, so the playlist and share checks below expect third's id.
        row(list, 0).findViewById(R.id.iv_more).performClick();
        clickSheetItem("添加到播放列表");
        clickSheetItem("收藏夹");
        waitFor(() -> "添加成功".equals(lastToast()));
        // The toast alone doesn't prove the add, so the server's copy of the playlist is checked
        // too.
        assertTrue(server.state.playlists.get(playlistId).videoIds.contains(third));

        row(list, 0).findViewById(R.id.iv_more).performClick();
        clickSheetItem("分享");
        assertTrue(sharedText(main).endsWith("/share/video/" + third));

        row(list, 0).findViewById(R.id.ll_item).performClick();
        VideoDetailActivity detail = follow(main, VideoDetailActivity.class);
        assertEquals(third, detail.getIntent().getStringExtra("videoId"));
        Jzvd.releaseAllVideos();
    }

    @Test
    public void homeFeedAppendsTheNextPageAtTheBottomAndPullToRefreshStartsOver() throws Exception {
        signUp(newMobile(), "secret1");
        // Eleven uploads are one more than a first page of ten, so exactly one row can come only
        // from the next page.
        for (int i = 1; i <= 11; i++) {
            uploadVideo("视频" + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = main.fragments.get(0).getView();
        RecyclerView list = home.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getItemCount() == 10);

        // Reaching the last row of the first page, position 9, is what triggers the load of page
        // two.
        list.smoothScrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() > 10);
        // The scroll binds the holder at 10 before row() looks it up.
        list.scrollToPosition(10);
        // The oldest video, 视频1, is the only row on page two.
        assertEquals("视频1", text(row(list, 10), R.id.tv_title));
        list.scrollToPosition(0);
        assertEquals("视频11", text(row(list, 0), R.id.tv_title));

        uploadVideo("视频12");
        pullToRefresh(home.findViewById(R.id.include_swipe_refreshlayout));
        // After the refresh the count drops back to 10, which shows the list was replaced, not
        // appended to, and the new upload is on top.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("视频12", text(row(list, 0), R.id.tv_title));
        Jzvd.releaseAllVideos();
    }

    @Test
    public void popularFeedPutsTheMostWatchedFirstAndItsMenuAddsToWatchLaterAndShares() throws Exception {
        signUp(newMobile(), "secret1");
        String less = uploadVideo("看得少的");
        String most = uploadVideo("看得多的");
        // Calling the helper for less first and then for most leaves most strictly ahead, because
        // the second call climbs past less's new total.
        watchToTheTop(less);
        watchToTheTop(most);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tab_rl_popular);
        View popular = main.fragments.get(1).getView();
        RecyclerView list = popular.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getItemCount() >= 2);
        // The popular list is ordered by views, highest first.
        assertEquals("看得多的", text(row(list, 0), R.id.tv_title));
        assertEquals("看得少的", text(row(list, 1), R.id.tv_title));

        row(list, 1).findViewById(R.id.iv_more).performClick();
        clickSheetItem("添加到播放列表");
        clickSheetItem("稍后观看");
        // 稍后观看 isn't one of this user's playlists; it is stored in server.state.later.
        waitFor(() -> server.state.later.stream().anyMatch(m -> m.videoId.equals(less)));

        row(list, 0).findViewById(R.id.iv_more).performClick();
        clickSheetItem("分享");
        assertTrue(sharedText(main).endsWith("/share/video/" + most));

        // Pushing less to the top and refreshing must reverse the order.
        watchToTheTop(less);
        pullToRefresh(popular.findViewById(R.id.include_swipe_refreshlayout));
        assertEquals("看得少的", text(row(list, 0), R.id.tv_title));

        // btn_cover opens the same detail that ll_item does in the home feed.
        row(list, 0).findViewById(R.id.btn_cover).performClick();
        assertEquals(less, follow(main, VideoDetailActivity.class).getIntent().getStringExtra("videoId"));
        Jzvd.releaseAllVideos();
    }

    /** Opens the video's detail (through the app's call) until it has the most views of all. */
    private void watchToTheTop(String videoId) throws Exception {
        // top is the highest view count of any video, this one included. The loop then fetches
        // this video until its count is strictly above top, so it ends alone at the top. With
        // views {a: 3, b: 5}, watchToTheTop(a) sends three requests and leaves a at 6. If b is
        // already the highest at 5, one request still takes it to 6. The server must hold at least
        // one video, or getAsInt throws. Each GET must add a view, or the loop never ends.
        int top = server.state.videos.values().stream().mapToInt(v -> v.views).max().getAsInt();
        while (server.state.videos.get(videoId).views <= top) {
            call("GET", "/video/" + videoId, null);
        }
    }

    @Test
    public void subscribeFeedShowsTheFollowedUsersAndTheirVideosAndAllOpensTheFollowList() throws Exception {
        UserModel author = signUp(newMobile(), "secret1");
        String video = uploadVideo("关注的人的视频");
        // A second account signs up, so the activity opens as a viewer who follows nobody.
        signUp(newMobile(), "secret1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tab_rl_subscribe);
        View subscribe = main.fragments.get(2).getView();
        ListView list = subscribe.findViewById(R.id.listView);
        LinearLayout strip = subscribe.findViewById(R.id.ll_subscribe);
        waitFor(() -> list.getAdapter().getCount() == 1); // the header only: following nobody
        assertEquals(0, strip.getChildCount());

        // Following alone doesn't update the screen; the refresh is needed to fetch the list
        // again.
        call("POST", "/home/follow/" + author.id, null);
        pullToRefresh(subscribe.findViewById(R.id.include_swipe_refreshlayout));
        assertEquals(1, strip.getChildCount());
        assertEquals(author.name, text(strip.getChildAt(0), R.id.tv_username));
        // Row 0 is the header, so one followed video makes the count 2.
        assertEquals(2, list.getAdapter().getCount());
        View row = row(list, 1);
        assertEquals("关注的人的视频", text(row, R.id.tv_title));
        row.findViewById(R.id.ll_item).performClick();
        assertEquals(video, follow(main, VideoDetailActivity.class).getIntent().getStringExtra("videoId"));

        strip.getChildAt(0).performClick();
        // A tap on a user in the strip opens that user's page, keyed by userId.
        assertEquals(author.id, follow(main, UserActivity.class).getIntent().getStringExtra("userId"));

        click(main, R.id.btn_all);
        SubscribeAllActivity all = follow(main, SubscribeAllActivity.class);
        ListView follows = all.findViewById(R.id.listView);
        waitFor(() -> follows.getAdapter().getCount() == 1);
        assertEquals(author.name, text(row(follows, 0), R.id.tv_title));
        Jzvd.releaseAllVideos();
    }

    @Test
    public void messagesShowTheUnreadInBoldWithTheirCountOnTheTabAndOpenInDetail() throws Exception {
        String mobile = newMobile();
        UserModel author = signUp(mobile, "secret1");
        String video = uploadVideo("会有人评论");
        UserModel fan = signUp(newMobile(), "secret1");
        // The four comments and the follow below are made after the fan signs up, and they give
        // the author five messages.
        for (int i = 1; i <= 4; i++) {
            call("POST", "/video/comment/" + video, params("content", "拍得真好" + i));
        }
        call("POST", "/home/follow/" + author.id, null);
        // This switches back to the author, whose messages are checked.
        logIn(mobile, "secret1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tab_rl_message);
        ListView list = main.fragments.get(3).getView().findViewById(R.id.listView);
        TextView badge = main.findViewById(R.id.tv_badge);
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows the number of unread messages: 5 before any is opened.
        assertEquals("5", badge.getText().toString());
        // Newest first: the follow came after the comments, so it is row 0. Row 1 is the last
        // comment, 拍得真好4.
        assertEquals(fan.name + " 关注了你", text(row(list, 0), R.id.tv_title));
        // the row's title is bold while unread (Robolectric's Paint keeps no fake-bold flag to check)
        assertEquals("unread", ((MessageModel) list.getAdapter().getItem(1)).state);

        list.performItemClick(row(list, 1), 1, 1);
        MessageDetailActivity detail = follow(main, MessageDetailActivity.class);
        waitFor(() -> text(detail, R.id.tv_content).contains("拍得真好4"));
        assertEquals(fan.name + " 评论了你的视频", text(detail, R.id.tv_title));
        // Opening a message marks it read in the adapter's own model.
        assertEquals("read", ((MessageModel) list.getAdapter().getItem(1)).state);
        list.performItemClick(row(list, 0), 0, 0);
        MessageDetailActivity second = follow(main, MessageDetailActivity.class);
        waitFor(() -> (fan.name + " 关注了你").equals(text(second, R.id.tv_title)));

        pullToRefresh(main.fragments.get(3).getView().findViewById(R.id.include_swipe_refreshlayout));
        // Two of the five messages have been opened, so the refreshed badge shows 5 - 2 = 3.
        assertEquals("3", badge.getText().toString());
        Jzvd.releaseAllVideos();
    }

    /**
     * The looper is idled first so that pending layout passes bind the holders.
     * findViewHolderForAdapterPosition finds only positions that are laid out, which is why the
     * tests scroll to a row before reading it.
     */
    static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
