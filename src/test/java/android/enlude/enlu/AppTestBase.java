package android.enlude.enlu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.enlude.enlu.activity.account.AccountActivity;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.lib.net.NetEngine;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import billing.BillingService;
import cn.jzvd.JZMediaInterface;
import cn.jzvd.JZMediaSystem;
import cn.jzvd.Jzvd;
import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

    /** Waits until every call the screen made is answered and the answers have reached it. */
    @SuppressWarnings("unchecked")
    public static void waitForAnswers(Context screen) throws Exception {
        Field client = NetEngine.class.getDeclaredField("client");
        client.setAccessible(true);
        Field requests = AsyncHttpClient.class.getDeclaredField("requestMap");
        requests.setAccessible(true);
        List<RequestHandle> calls = ((Map<Context, List<RequestHandle>>) requests.get(client.get(MyApplication.netEngine))).get(screen);
        waitFor(() -> calls.stream().allMatch(RequestHandle::isFinished));
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Clicks and waits for the toast the click ends with. */
    public static void clickFor(Activity activity, int id, String toast) throws Exception {
        ShadowToast.reset();
        click(activity, id);
        waitFor(() -> toast.equals(lastToast()));
    }

    /** Types the text into the activity's EditText. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of a view on the activity's screen. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The first TextView below root that shows exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the latest bottom sheet (ActionSheetDialog) that shows the text, once it is shown. */
    public static void clickSheetItem(String item) throws Exception {
        View[] row = new View[1];
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            row[0] = dialog instanceof ActionSheetDialog && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), item) : null;
            return row[0] != null;
        });
        row[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row views as the list shows them; position counts header rows. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Drags the list down from its top and lets go, as a user pulls to refresh. The layout calls its
     * listener when the spinner's animation ends on a drawn frame, which Robolectric does not draw,
     * so the listener is called here then.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        int x = layout.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        waitFor(() -> !layout.isRefreshing());
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The app's string resource. */
    public static String str(int id) {
        return MyApplication.mContext.getString(id);
    }

    /** A verification code that is not the one sent. */
    public static String wrongCode(String code) {
        return "000000".equals(code) ? "111111" : "000000";
    }

    /** Request parameters from name, value pairs. */
    public static RequestParams params(String... kv) {
        RequestParams p = new RequestParams();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    /** Logs in again as a user made before, as LoginActivity does. */
    public static UserModel logIn(String mobile, String password) throws Exception {
        MyApplication.mainUser = GsonUtil.GsonToBean(call("POST", "/login", params("mobile", mobile, "password", password)).getString("user"), UserModel.class);
        return MyApplication.mainUser;
    }

    /** Makes the logged-in user a VIP as the app does: a month bought on the account page. */
    public static void buyVip() throws Exception {
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        click(account.get(), R.id.btn_buy);
        payForAMonth();
        account.pause().stop().destroy();
    }

    /**
     * Picks a month in the VIP products sheet once it shows and pays, the billing stand-in set paid by
     * this test for that purchase only; returns when the user is a VIP.
     */
    public static void payForAMonth() throws Exception {
        BillingService.setPaidForTest(true);
        try {
            clickSheetItem("VIP月卡 15.00");
            waitFor(() -> MyApplication.mainUser.isVipAndValid());
        } finally {
            BillingService.setPaidForTest(false);
        }
    }

    /** The logged-in user as the server now sees them. */
    public static void reloadUser() throws Exception {
        MyApplication.mainUser = GsonUtil.GsonToBean(call("GET", "/user", null).getString("user"), UserModel.class);
    }

    /** The items of one of the server's lists that pass the test, read under the state's lock. */
    public <T> List<T> select(List<T> items, Predicate<T> test) {
        synchronized (server.state) {
            return items.stream().filter(test).collect(Collectors.toList());
        }
    }

    /** The bytes the server stored for one of its file URLs. */
    public byte[] served(String url) throws Exception {
        return Files.readAllBytes(server.state.filesDir.resolve(url.substring(url.lastIndexOf('/') + 1)));
    }

    /** The text handed to the share chooser the activity started (the ShareSDK stand-in's ACTION_SEND). */
    public static String sharedText(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The screen hands the player its surface, as the device's display does; the player then starts. */
    public static MediaPlayer playWhenShown(Jzvd player) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        JZMediaInterface.SAVED_SURFACE = null;
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        JZMediaSystem media = (JZMediaSystem) player.mediaInterface;
        waitFor(() -> media.mediaPlayer != null && media.mediaPlayer.isPlaying());
        return media.mediaPlayer;
    }

    /** Registers the device's MediaStore and grants the storage permissions the screens ask for. */
    public static void device() throws Exception {
        MediaStoreProvider.videos.clear();
        MediaStoreProvider.images.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A real small file on the device, with the frame and size its media decoder reports. */
    public static File deviceFile(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        return file;
    }

    /** Picks a picture in the album app for the screen that asked (request 102). */
    public static File pickFromAlbum(Activity activity, String name) throws Exception {
        File picture = deviceFile(name, "picture " + name);
        Uri uri = Uri.parse("content://media/external/images/media/" + Math.abs(name.hashCode()));
        MediaStoreProvider.images.put(uri.toString(), picture.getPath());
        clickSheetItem(activity.getString(R.string.album));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return picture;
    }

    /**
     * Picks a picture that the Downloads app offers under a document id that is not a number, as
     * newer systems give; the screen says it could not get the picture.
     */
    public static void pickFromDownloads(Activity activity) throws Exception {
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        downloads.providerInfo.packageName = "com.android.providers.downloads";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        clickSheetItem(activity.getString(R.string.album));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.providers.downloads.documents/document/msf:42")));
        assertEquals("获取相册图片失败", lastToast());
    }

    /** Opens the camera app from the picture sheet and comes back without a photo. */
    public static void cancelPhoto(Activity activity) throws Exception {
        clickSheetItem(activity.getString(R.string.camera));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Whether Glide has loaded its picture into the view (its request sits in the view's tag). */
    public static boolean loaded(ImageView view) {
        return view.getTag() instanceof Request && ((Request) view.getTag()).isComplete();
    }

    /** The device's MediaStore (see device()): video rows for ChooseVideoActivity, image rows for the album's answers. */
    public static class MediaStoreProvider extends ContentProvider {
        public static final List<Object[]> videos = new ArrayList<>(); // {DATA, DURATION, DISPLAY_NAME}
        static final Map<String, String> images = new HashMap<>(); // content uri -> DATA

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/external/video")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DISPLAY_NAME});
                for (Object[] video : videos) {
                    cursor.addRow(video);
                }
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (images.containsKey(uri.toString())) {
                cursor.addRow(new Object[]{images.get(uri.toString())});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
