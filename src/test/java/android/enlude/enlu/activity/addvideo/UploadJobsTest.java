package android.enlude.enlu.activity.addvideo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.MainActivity;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.library.MyVideoActivity;
import android.enlude.enlu.db.VideoModel;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import stubserver.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J24 choose a video, J25 upload it, J26 my videos.
public class UploadJobsTest extends AppTestBase {

    /** The device's MediaStore: video rows for ChooseVideoActivity, image rows for the album's answers. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<Object[]> videos = new ArrayList<>(); // {DATA, DURATION, DISPLAY_NAME}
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

    @Before
    public void setUpDevice() throws Exception {
        device();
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

    /** Row views as the list shows them; position counts header rows. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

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

    /** Taps the item of the action sheet shown last. */
    public static void clickSheet(String item) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        findText(sheet.getWindow().getDecorView(), item).performClick();
    }

    /** Picks a picture in the album app for the screen that asked (request 102). */
    public static File pickFromAlbum(Activity activity, String name) throws Exception {
        File picture = deviceFile(name, "picture " + name);
        Uri uri = Uri.parse("content://media/external/images/media/" + Math.abs(name.hashCode()));
        MediaStoreProvider.images.put(uri.toString(), picture.getPath());
        clickSheet(activity.getString(R.string.album));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return picture;
    }

    /** Takes a photo with the camera app, which writes it to the screen's EXTRA_OUTPUT (request 101). */
    public static byte[] takePhoto(Activity activity) throws Exception {
        clickSheet(activity.getString(R.string.camera));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        byte[] photo = "photo from the camera".getBytes("UTF-8");
        Files.write(new File(activity.getExternalCacheDir(), "output_image.jpg").toPath(), photo);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return photo;
    }

    /** The bytes the server stored for one of its file URLs. */
    public static byte[] served(State state, String url) throws Exception {
        return Files.readAllBytes(state.filesDir.resolve(url.substring(url.lastIndexOf('/') + 1)));
    }

    @Test
    public void chooseVideoShowsTheDeviceVideosThreeARowOrRecordsOne() throws Exception {
        signUp(newMobile(), "secret1");
        for (int i = 0; i < 4; i++) {
            File clip = deviceFile("clip" + i + ".mp4", "clip " + i);
            MediaStoreProvider.videos.add(new Object[]{clip.getPath(), 61000L + i * 1000, clip.getName()});
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.header_rl_camera);
        ChooseVideoActivity choose = follow(main, ChooseVideoActivity.class);

        ListView list = choose.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        View second = row(list, 1);
        assertEquals("1:01", text(first, R.id.tv_duration));
        assertEquals("1:03", text(first, R.id.tv_duration2));
        assertEquals("1:04", text(second, R.id.tv_duration));
        assertEquals(View.GONE, second.findViewById(R.id.cl_item1).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.cl_item2).getVisibility());

        second.findViewById(R.id.cl_item).performClick();
        PreviewActivity preview = follow(choose, PreviewActivity.class);
        String chosen = (String) MediaStoreProvider.videos.get(3)[0];
        assertEquals(chosen, ((JzvdStd) preview.findViewById(R.id.videoplayer)).jzDataSource.getCurrentUrl());
        click(preview, R.id.right_nav_tv);
        VideoEditActivity edit = follow(preview, VideoEditActivity.class);
        assertEquals(chosen, ((VideoModel) edit.getIntent().getSerializableExtra("video")).path);
        assertEquals(edit.getString(R.string.upload_video), edit.getTitle().toString());
        assertTrue(new File(edit.getExternalCacheDir(), "cover.jpg").exists()); // a frame is the cover until one is picked

        // or one recorded with the camera app, which writes the file it was given
        click(choose, R.id.btn_record);
        Intent record = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        File recorded = new File(choose.getExternalCacheDir(), "output_video.mp4");
        Files.write(recorded.toPath(), "recorded".getBytes("UTF-8"));
        shadowOf(choose).receiveResult(record, Activity.RESULT_OK, new Intent().setData((Uri) record.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        preview = follow(choose, PreviewActivity.class);
        assertEquals(recorded.getPath(), ((VideoModel) preview.getIntent().getSerializableExtra("video")).path);
        Jzvd.releaseAllVideos();
    }

    @Test
    public void uploadSendsTitleIntroCoverAndOriginalThenShowsMyVideos() throws Exception {
        String userId = signUp(newMobile(), "secret1").id;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoModel chosen = new VideoModel();
        chosen.path = deviceFile("upload.mp4", "the video to upload").getPath();
        chosen.duration = 75000;
        VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent(main, VideoEditActivity.class).putExtra("video", chosen)).setup().get();

        ((EditText) edit.findViewById(R.id.et_title)).setText("我的上传");
        ((EditText) edit.findViewById(R.id.et_desc)).setText("简介");
        click(edit, R.id.ibtn_pic);
        File cover = pickFromAlbum(edit, "cover.png");
        click(edit, R.id.btn_origianl);
        click(edit, R.id.btn_confirm);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> edit.getString(R.string.add_success).equals(lastToast()));

        assertFalse(progress.isShowing());
        assertNotNull(findText(progress.getWindow().getDecorView(), "进度100%"));
        State.Video video = null;
        for (State.Video v : server.state.videos.values()) {
            if (v.userId.equals(userId)) {
                video = v;
            }
        }
        assertEquals("我的上传", video.title);
        assertEquals("简介", video.intro);
        assertTrue(video.original);
        assertEquals(75000, video.duration);
        assertEquals(1280, (int) video.width);
        assertArrayEquals(Files.readAllBytes(cover.toPath()), served(server.state, video.cover));
        assertArrayEquals("the video to upload".getBytes("UTF-8"), served(server.state, video.file));

        // Main goes to the Library tab and opens My videos over it
        MyVideoActivity mine = follow(main, MyVideoActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, ((ViewPager) main.findViewById(R.id.vp_main)).getCurrentItem());
        waitFor(() -> ((ListView) mine.findViewById(R.id.listView)).getAdapter().getCount() == 1);
        View row = row(mine.findViewById(R.id.listView), 0);
        assertEquals("我的上传", text(row, R.id.tv_title));
        assertEquals("上线中", text(row, R.id.tv_state));
    }

    @Test
    public void myVideosShowTheirStateAndAreEditedAndDeleted() throws Exception {
        signUp(newMobile(), "secret1");
        String id = uploadVideo("旧标题"); // an original one
        MyVideoActivity mine = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("旧标题", text(row(list, 0), R.id.tv_title));
        assertEquals("上线中", text(row(list, 0), R.id.tv_state));

        row(list, 0).findViewById(R.id.iv_more).performClick();
        clickSheet(mine.getString(R.string.edit));
        VideoEditActivity edit = follow(mine, VideoEditActivity.class);
        assertEquals(edit.getString(R.string.edit_video), edit.getTitle().toString());
        EditText title = edit.findViewById(R.id.et_title);
        assertEquals("旧标题", title.getText().toString());
        assertTrue(edit.findViewById(R.id.btn_origianl).isSelected());
        title.setText("新标题");
        click(edit, R.id.ibtn_pic);
        byte[] photo = takePhoto(edit);
        click(edit, R.id.btn_not_origianl);
        click(edit, R.id.btn_confirm);
        waitFor(edit::isFinishing);
        State.Video video = server.state.videos.get(id);
        assertEquals("新标题", video.title);
        assertFalse(video.original); // the stored true is replaced only when the flag arrives
        assertArrayEquals(photo, served(server.state, video.cover));
        waitFor(() -> "新标题".equals(text(row(list, 0), R.id.tv_title)));

        row(list, 0).findViewById(R.id.iv_more).performClick();
        clickSheet(mine.getString(R.string.delete));
        clickSheet(mine.getString(R.string.confirm_delete));
        waitFor(() -> mine.getString(R.string.delete_success).equals(lastToast()));
        assertNull(server.state.videos.get(id));
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void nothingGoesOnWithoutAVideoOrATitle() throws Exception {
        String userId = signUp(newMobile(), "secret1").id;
        // the camera app cancelled: no preview
        ChooseVideoActivity choose = Robolectric.buildActivity(ChooseVideoActivity.class).setup().get();
        click(choose, R.id.btn_record);
        shadowOf(choose).receiveResult(shadowOf(choose).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(choose).getNextStartedActivity());
        // a preview without a video goes no further
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        click(preview, R.id.right_nav_tv);
        assertEquals(preview.getString(R.string.video_cannot_be_empty), lastToast());
        assertNull(shadowOf(preview).getNextStartedActivity());

        VideoModel chosen = new VideoModel();
        chosen.path = deviceFile("untitled.mp4", "untitled").getPath();
        VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent().putExtra("video", chosen)).setup().get();
        click(edit, R.id.btn_confirm);
        assertEquals(edit.getString(R.string.please_input_title), lastToast());
        edit = Robolectric.buildActivity(VideoEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.et_title)).setText("没有视频");
        click(edit, R.id.btn_confirm);
        assertEquals(edit.getString(R.string.video_cannot_be_empty), lastToast());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (State.Video v : server.state.videos.values()) {
            assertFalse(v.userId.equals(userId));
        }
    }
}
