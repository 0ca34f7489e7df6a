package android.enlude.enlu;

import android.app.Activity;
import android.content.Intent;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the replacement server at base_url. The app's statics and the
 * default EventBus (and FileProvider's roots) outlive one test in the sandbox, so each test starts from a clean state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final AtomicInteger numbers = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000) * 10);

    protected Backend server;

    @Before
    public void startClean() throws Exception {
        server = Backend.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
        MyApplication.mainUser = null;
        MyApplication.mMainActivity = null;
        MyApplication.searchRecommendList = null;
        MyApplication.badge = 0;
        MyApplication.shouldSyncVipInfo = false;
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // FileProvider keeps the roots of the first test's directories in a static cache
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper until the condition holds; the HTTP client answers from its own threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** A mobile number that no earlier test has used. */
    public static String newMobile() {
        return String.format("139%08d", numbers.incrementAndGet());
    }

    /** Registers a user through the app's own calls and logs in as it, as RegisterActivity does. */
    public UserModel signUp(String mobile, String password) throws Exception {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        final JSONObject[] answer = new JSONObject[1];
        MyApplication.netEngine.put(MyApplication.mContext, "/register", params, false, handler(answer));
        waitFor(() -> answer[0] != null);
        params = new RequestParams();
        params.put("mobile", mobile);
        params.put("verify", server.lastCode(mobile));
        params.put("password", password);
        answer[0] = null;
        MyApplication.netEngine.post(MyApplication.mContext, "/register", params, false, handler(answer));
        waitFor(() -> answer[0] != null);
        MyApplication.mainUser = GsonUtil.GsonToBean(answer[0].getString("user"), UserModel.class);
        return MyApplication.mainUser;
    }

    /** Uploads a small video file as the logged-in user, as VideoEditActivity does; returns the new video's id. */
    public static String uploadVideo(String title) throws Exception {
        File file = File.createTempFile("video", ".mp4");
        Files.write(file.toPath(), ("video " + title).getBytes("UTF-8"));
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("original", "true");
        params.put("duration", 61000L);
        params.put("video", file);
        return call("POST", "/video/upload", params).getJSONObject("video").getString("id");
    }

    /** Calls the server through the app's NetEngine and returns the answer; a failure fails the test. */
    public static JSONObject call(String method, String path, RequestParams params) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        MyAsyncHandler handler = handler(answer);
        if ("GET".equals(method)) {
            MyApplication.netEngine.get(MyApplication.mContext, path, params, false, handler);
        } else if ("POST".equals(method)) {
            MyApplication.netEngine.post(MyApplication.mContext, path, params, false, handler);
        } else {
            MyApplication.netEngine.delete(MyApplication.mContext, path, false, handler);
        }
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static MyAsyncHandler handler(final JSONObject[] answer) {
        return new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
                fail(errMsg);
            }
        };
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
