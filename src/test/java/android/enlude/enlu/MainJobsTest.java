/*
 * Exercises the main screen's tab bar, its camera and account buttons, the terms dialog, the
 * search overlay and the update prompt against the replacement server started by the base class.
 * Touches are synthesized as MotionEvents, and pager scrolling is run by hand because Robolectric
 * draws no frames. Searches are checked both in the app's stored history and in the server's
 * recorded searches. The server's latest version is set per test and put back after each one.
 */
package android.enlude.enlu;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.enlude.enlu.activity.LoginActivity;
import android.enlude.enlu.activity.SearchActivity;
import android.enlude.enlu.activity.account.AccountActivity;
import android.enlude.enlu.activity.addvideo.ChooseVideoActivity;
import android.enlude.enlu.lib.update.DownloadIntentService;
import android.enlude.enlu.util.SPUtil;
import android.enlude.enlu.widget.DialogFragment2;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J2 main screen, J3 search overlay, J4 update prompt.
public class MainJobsTest extends AppTestBase {
    /**
     * Index i of TABS is pager page i: clicking the library tab leaves the pager on item 4.
     * RED_ICONS is parallel to it.
     */
    private static final int[] TABS = {R.id.tab_rl_home, R.id.tab_rl_popular, R.id.tab_rl_subscribe,
            R.id.tab_rl_message, R.id.tab_rl_library};
    private static final int[] RED_ICONS = {R.mipmap.tab_home_red, R.mipmap.tab_fire_red, R.mipmap.tab_sub_red,
            R.mipmap.tab_message_red, R.mipmap.tab_library_red};

    @After
    public void restoreVersion() {
        // Puts the server back to version 122. With that version the app shows no update prompt,
        // so a newer version set by one test does not prompt in the next.
        server.setLatestVersion(122, "1.2.2", null, "", false); // as in data.json
    }

    @Test
    public void tabsFollowTheirButtonsAndSwipesWithTheCurrentOneHighlighted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.vp_main);
        assertHighlighted(main, 0);

        // The tab click starts a smooth scroll, so the pager has to be settled before its current
        // item is read.
        click(main, R.id.tab_rl_library);
        settle(pager);
        assertEquals(4, pager.getCurrentItem());
        assertHighlighted(main, 4);

        // Moving the finger rightwards takes the pager from page 4 back to page 3. The opposite
        // swipe returns it to 4.
        swipe(pager, 0.1f, 0.9f); // finger to the right: the page before
        assertEquals(3, pager.getCurrentItem());
        assertHighlighted(main, 3);
        swipe(pager, 0.9f, 0.1f);
        assertEquals(4, pager.getCurrentItem());
        assertHighlighted(main, 4);
    }

    @Test
    public void cameraAsksForStorageThenLogsInOrChoosesAVideoAndAccountLogsInOrOpensTheAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.header_rl_camera);
        // Without the storage permission, the camera button only requests it.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity with this action. The
        // next check shows that nothing else, such as the login screen, was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the permission granted but no user logged in, both buttons lead to the login
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(main, R.id.header_rl_camera);
        assertStarted(main, LoginActivity.class);
        click(main, R.id.header_rl_account);
        assertStarted(main, LoginActivity.class);

        // `signUp` sets `mainUser`, so the same buttons now open the video chooser and the account
        // page.
        signUp(newMobile(), "secret1");
        click(main, R.id.header_rl_camera);
        assertStarted(main, ChooseVideoActivity.class);
        click(main, R.id.header_rl_account);
        assertStarted(main, AccountActivity.class);
    }

    @Test
    public void termsDialogComesBackUntilAgreedTo() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.service_privacy),
                shadowOf(terms).getTitle().toString());
        // Refusing leaves the stored flag false, so the next start builds a new terms dialog.
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 不使用
        shadowOf(getMainLooper()).idle();
        assertFalse((boolean) SPUtil.get(MyApplication.mContext, "service_privacxy", false));

        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(terms, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 同意
        shadowOf(getMainLooper()).idle();
        assertTrue((boolean) SPUtil.get(MyApplication.mContext, "service_privacxy", false));

        // After agreeing, a further start shows no dialog, so the latest alert dialog is still the
        // one that was accepted.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void searchOverlayShowsSuggestionsHistoryAndHotKeywordsAndOpensResults() throws Exception {
        signUp(newMobile(), "secret1");
        // The mobile-number suffix makes the word unique, so the server's suggestions match only
        // the video uploaded here.
        String word = "海" + newMobile();
        String title = "看" + word + "的视频";
        uploadVideo(title);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.header_rl_search);
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_body_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.vp_main).getVisibility());

        // typing asks the server for suggestions; one of them searches
        type(main, R.id.search_src_text, word);
        ViewGroup suggest = main.findViewById(R.id.ll_suggest);
        // Suggestions arrive from the server asynchronously, so this waits until the suggestion
        // list has rows. Meanwhile the hot-and-history panel is hidden.
        waitFor(() -> suggest.getChildCount() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.ll_hot_and_history).getVisibility());
        assertEquals(Arrays.asList(title), texts(suggest));
        suggest.getChildAt(0).performClick();
        follow(main, SearchActivity.class);
        waitFor(() -> searched(title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_hot_and_history).getVisibility());

        // the keyboard's search key
        submit(main, word);
        SearchActivity results = follow(main, SearchActivity.class);
        assertEquals(word, results.getIntent().getStringExtra("key"));
        waitFor(() -> searched(word));
        // Pausing and resuming makes the overlay show the stored history again. The newest search
        // comes first: the word, then the earlier title.
        controller.pause().resume(); // back from the results
        assertEquals(Arrays.asList(word, title), texts(main.findViewById(R.id.ll_history)));

        // the next start keeps the history and shows what was searched as hot
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The recommend list is loaded from the server at start. The title searched above appears
        // in it once the answer lands.
        waitFor(() -> MyApplication.searchRecommendList != null && MyApplication.searchRecommendList.contains(title));
        click(next, R.id.header_rl_search);
        assertTrue(texts(next.findViewById(R.id.wl_hot)).containsAll(Arrays.asList(word, title)));
        ViewGroup history = next.findViewById(R.id.ll_history);
        assertEquals(Arrays.asList(word, title), texts(history));

        click(next, R.id.btn_clear_history);
        assertEquals(0, history.getChildCount());
        assertEquals("", SPUtil.get(next, "searchHistory", ""));
    }

    @Test
    public void emptyQueryIsRefusedAndARepeatedQueryIsKeptOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.header_rl_search);

        // An empty query starts no activity and adds nothing to the stored history.
        submit(main, "");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", SPUtil.get(main, "searchHistory", ""));

        for (String query : new String[]{"猫", "狗", "猫"}) {
            submit(main, query);
            assertEquals(query, shadowOf(main).getNextStartedActivity().getStringExtra("key"));
        }
        controller.pause().resume();
        // The repeated 猫 is not moved to the front: it keeps its first place behind the newer 狗,
        // giving [狗, 猫] rather than [猫, 狗].
        assertEquals(Arrays.asList("狗", "猫"), texts(main.findViewById(R.id.ll_history)));
    }

    @Test
    public void newerVersionPromptsAndConfirmDownloadsItForTheInstaller() throws Exception {
        // Version 123 is above the installed 122, and the change is not forced, so the prompt
        // keeps its cancel button.
        server.setLatestVersion(123, "1.2.3", null, "修复了一些问题", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment2 prompt = waitForPrompt(main);
        Dialog dialog = prompt.getDialog();
        assertEquals("发现新版本1.2.3", text(dialog.getWindow().getDecorView(), R.id.title));
        assertEquals("修复了一些问题", text(dialog.getWindow().getDecorView(), R.id.message));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.negative).getVisibility());

        // Confirming dismisses the dialog and starts DownloadIntentService. The service is then
        // run directly, since Robolectric only records started services.
        dialog.findViewById(R.id.positive).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadIntentService.class.getName(), download.getComponent().getClassName());

        Robolectric.buildIntentService(DownloadIntentService.class, download).create().handleIntent();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(main.getExternalCacheDir(), "update.apk");
        // The installer gets the downloaded apk through the FileProvider URI, and its bytes must
        // equal the server's `enlu-123.apk`.
        assertEquals(FileProvider.getUriForFile(main, "com.feige.pickphoto.fileprovider", apk), install.getData());
        assertArrayEquals(Files.readAllBytes(server.state.filesDir.resolve("enlu-123.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void forcedUpdateHasNoCancelAndCannotBeDismissed() throws Exception {
        server.setLatestVersion(124, "1.2.4", null, "必须更新", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = waitForPrompt(main).getDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.negative).getVisibility());
        // A forced update hides the cancel button, and the back key leaves the dialog showing.
        dialog.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theInstalledVersionPromptsNothing() throws Exception {
        server.setLatestVersion(122, "1.2.2", server.state.baseUrl + "/files/old.apk", "", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for every answer makes sure the version check has come back before asserting
        // that no prompt fragment exists. Checking any earlier would pass trivially.
        waitForAnswers(main);
        assertNull(main.getFragmentManager().findFragmentByTag(main.getLocalClassName()));
    }

    private static void assertHighlighted(MainActivity main, int index) {
        // Each tab finds its label and icon by the tags "tv" and "iv". Only the tab at `index` may
        // be red and use its red icon; every other tab is gray.
        int red = main.getResources().getColor(R.color.red_color);
        int gray = main.getResources().getColor(R.color.gray_color);
        for (int i = 0; i < TABS.length; i++) {
            View tab = main.findViewById(TABS[i]);
            assertEquals(i == index ? red : gray, ((TextView) tab.findViewWithTag("tv")).getCurrentTextColor());
            int icon = shadowOf(((ImageView) tab.findViewWithTag("iv")).getDrawable()).getCreatedFromResId();
            assertEquals(i == index, icon == RED_ICONS[i]);
        }
    }

    /** A finger drawn across the pager from one fraction of its width to another. */
    private static void swipe(ViewPager pager, float from, float to) {
        // Each of the ten moves is 10 ms apart, and the finger lifts at 110 ms. For a 1000-px
        // pager going from 0.1 to 0.9, x runs 180, 260, … 900.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = pager.getWidth() * (from + (to - from) * i / 10);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, pager.getWidth() * to, y, 0));
        settle(pager);
    }

    /** Lets the pager's scroll run to its end; the frames it draws call computeScroll on a device. */
    private static void settle(ViewPager pager) {
        // Sixty 20 ms steps give the scroll 1.2 s of looper time, and each step calls
        // `computeScroll` in place of a drawn frame.
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.computeScroll();
        }
    }

    /**
     * This consumes the next started intent, so two calls in a row check two different starts.
     */
    private static void assertStarted(MainActivity main, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Types the query and presses the keyboard's search key. */
    private static void submit(MainActivity main, String text) {
        // The text is typed first because the editor action submits whatever the field holds.
        type(main, R.id.search_src_text, text);
        ((EditText) main.findViewById(R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Each child of the group is assumed to be a TextView, as the history, hot-keyword and
     * suggestion rows are here.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private boolean searched(String keyword) {
        // The server's searches are read under its state lock, as the base class's `select` does.
        synchronized (server.state) {
            return server.state.searches.containsKey(keyword);
        }
    }

    private static DialogFragment2 waitForPrompt(MainActivity main) throws Exception {
        // The update prompt is a DialogFragment tagged with the activity's local class name. The
        // wait lasts until the version answer has added it.
        waitFor(() -> main.getFragmentManager().findFragmentByTag(main.getLocalClassName()) != null);
        DialogFragment2 prompt = (DialogFragment2) main.getFragmentManager().findFragmentByTag(main.getLocalClassName());
        assertTrue(prompt.getDialog().isShowing());
        return prompt;
    }
}
