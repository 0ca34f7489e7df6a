/*
 * Opens SearchActivity with a search word and WebActivity with a title and URL, and checks what
 * they show against content created through the server's API. Each test signs up first and builds
 * its word from newMobile, so the matches are the videos and playlist it made itself. Results are
 * read as SearchModel titles from the ListView's adapter by shown, while paging, pull-to-refresh
 * and row clicks are driven through the list itself.
 */
package android.enlude.enlu.activity;

import android.content.Intent;
import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.activity.library.PlaylistDetailActivity;
import android.enlude.enlu.db.SearchModel;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// J3 search results, J5 web page.
public class SearchJobsTest extends AppTestBase {

    @Test
    public void resultsShowVideosAndPlaylistsPagedAndRefreshedAndOpenTheirDetail() throws Exception {
        signUp(newMobile(), "secret1");
        String word = "山" + newMobile();
        Set<String> titles = new HashSet<>();
        // Ten videos and one playlist make eleven matches: the first load shows ten, and the
        // eleventh arrives only with the next page.
        for (int i = 1; i <= 10; i++) {
            titles.add(word + "视频" + i);
            uploadVideo(word + "视频" + i);
        }
        String playlistId = call("POST", "/user/playlist", params("name", word + "列表")).getJSONObject("playlist").getString("id");
        titles.add(word + "列表");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("key", word);
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals(results.getString(R.string.search_result), text(results, R.id.tv_nav_title));
        ListView list = results.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 10);

        // scrolled to the bottom: the next page
        list.setSelection(9);
        waitFor(() -> list.getCount() == 11);
        // Compared as sets, since only membership is checked, not order.
        assertEquals(titles, new HashSet<>(shown(list)));

        // pulled down: the first page again, with what came since
        String newest = word + "新视频";
        // Uploaded after the first load, so only a refresh can show it; the refresh brings back
        // ten rows whose first is this newest video.
        uploadVideo(newest);
        list.setSelection(0);
        shadowOf(getMainLooper()).idle();
        pullToRefresh(results.findViewById(R.id.include_swipe_refreshlayout));
        waitFor(() -> list.getCount() == 10 && shown(list).get(0).equals(newest));
        assertEquals(newest, text(list.getChildAt(0), R.id.tv_title));
        assertFalse(((SwipeRefreshLayout) results.findViewById(R.id.include_swipe_refreshlayout)).isRefreshing());

        // each row opens its detail
        for (int i = 0; i < list.getCount(); i++) {
            SearchModel item = (SearchModel) list.getItemAtPosition(i);
            // The item's type chooses the target: video rows open VideoDetailActivity with their
            // videoId, the others PlaylistDetailActivity with the playlist's id.
            list.performItemClick(row(list, i), i, i);
            Intent detail = shadowOf(results).getNextStartedActivity();
            if ("video".equals(item.type)) {
                assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
                assertEquals(item.id, detail.getStringExtra("videoId"));
            } else {
                assertEquals(PlaylistDetailActivity.class.getName(), detail.getComponent().getClassName());
                assertEquals(playlistId, detail.getStringExtra("playlistId"));
            }
        }
    }

    @Test
    public void aRefreshThatFindsNothingEmptiesTheResults() throws Exception {
        signUp(newMobile(), "secret1");
        String word = "海" + newMobile();
        String id = uploadVideo(word);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("key", word);
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView list = results.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 1);

        // Deleting the only match leaves the refresh nothing to find, which shows a toast and
        // empties the list rather than keeping the old row.
        call("DELETE", "/user/video/" + id, null);
        pullToRefresh(results.findViewById(R.id.include_swipe_refreshlayout));
        assertEquals("没有找到相关内容", lastToast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void webPageShowsThePageAndTitleItIsGiven() throws Exception {
        signUp(newMobile(), "secret1");
        String url = RuntimeEnvironment.getApplication().getString(R.string.base_url) + "/share/video/" + uploadVideo("网页视频");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.TITLE, WebActivity.USER_PROTOCOL).putExtra(WebActivity.URL, url);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(WebActivity.USER_PROTOCOL, text(web, R.id.tv_nav_title));
        // Robolectric's WebView shadow records the last URL loaded, showing that the page given in
        // the intent is the one opened.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.mr_wv_webview)).getLastLoadedUrl());
    }

    /**
     * Reads titles from the adapter, not from row views, so rows that are not laid out are counted
     * too.
     */
    private static List<String> shown(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((SearchModel) list.getItemAtPosition(i)).title);
        }
        return titles;
    }
}
