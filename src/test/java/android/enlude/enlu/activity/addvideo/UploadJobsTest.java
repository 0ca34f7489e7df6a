/*
 * Tests the video flow: choosing one of the device's videos or recording one, uploading it with
 * its title, intro, cover and original flag, and managing it under My videos. Device videos are
 * added as MediaStoreProvider rows of path, duration in milliseconds and name. Camera apps are
 * played by writing the expected file into the external cache dir and returning RESULT_OK with no
 * data; takePhoto does this for photos and is also used elsewhere. The uploads are checked through
 * server.state.videos and the bytes the server serves back.
 */
package android.enlude.enlu.activity.addvideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.MainActivity;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.library.MyVideoActivity;
import android.enlude.enlu.db.VideoModel;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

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

    @Before
    public void setUpDevice() throws Exception {
        device();
    }

    /** Takes a photo with the camera app, which writes it to the screen's EXTRA_OUTPUT (request 101). */
    public static byte[] takePhoto(Activity activity) throws Exception {
        // The caller must already have opened the photo sheet, here by clicking ibtn_pic.
        clickSheetItem(activity.getString(R.string.camera));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        byte[] photo = "photo from the camera".getBytes("UTF-8");
        // Although EXTRA_OUTPUT is only checked to be set, the photo is written to
        // output_image.jpg in the external cache dir, the file the screen reads after the capture.
        Files.write(new File(activity.getExternalCacheDir(), "output_image.jpg").toPath(), photo);
        // No data intent is returned, since the camera app writes the file it was given; the
        // returned bytes let callers compare them with the served cover.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return photo;
    }

    @Test
    public void chooseVideoShowsTheDeviceVideosThreeARowOrRecordsOne() throws Exception {
        signUp(newMobile(), "secret1");
        for (int i = 0; i < 4; i++) {
            File clip = deviceFile("clip" + i + ".mp4", "clip " + i);
            // Durations 61000 to 64000 ms give the labels "1:01" to "1:04".
            MediaStoreProvider.videos.add(new Object[]{clip.getPath(), 61000L + i * 1000, clip.getName()});
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.header_rl_camera);
        ChooseVideoActivity choose = follow(main, ChooseVideoActivity.class);

        ListView list = choose.findViewById(R.id.listView);
        // Four videos at three a row make two rows; the last row holds only the fourth video, so
        // its other two cells are hidden.
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        View second = row(list, 1);
        assertEquals("1:01", text(first, R.id.tv_duration));
        assertEquals("1:03", text(first, R.id.tv_duration2));
        assertEquals("1:04", text(second, R.id.tv_duration));
        assertEquals(View.GONE, second.findViewById(R.id.cl_item1).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.cl_item2).getVisibility());

        // The second row's first cell is the fourth video, MediaStoreProvider row 3.
        second.findViewById(R.id.cl_item).performClick();
        PreviewActivity preview = follow(choose, PreviewActivity.class);
        String chosen = (String) MediaStoreProvider.videos.get(3)[0];
        assertEquals(chosen, ((JzvdStd) preview.findViewById(R.id.videoplayer)).jzDataSource.getCurrentUrl());
        click(preview, R.id.right_nav_tv);
        VideoEditActivity edit = follow(preview, VideoEditActivity.class);
        assertEquals(chosen, ((VideoModel) edit.getIntent().getSerializableExtra("video")).path);
        assertEquals(edit.getString(R.string.upload_video), edit.getTitle().toString());
        // Until a cover is picked, a frame from the video is written to cover.jpg in the external
        // cache dir.
        assertTrue(new File(edit.getExternalCacheDir(), "cover.jpg").exists()); // a frame is the cover until one is picked

        // or one recorded with the camera app, which writes the file it was given and returns no data
        click(choose, R.id.btn_record);
        // Recording writes output_video.mp4 in the external cache dir and returns no data, after
        // which the preview opens with that path.
        Intent record = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        File recorded = new File(choose.getExternalCacheDir(), "output_video.mp4");
        Files.write(recorded.toPath(), "recorded".getBytes("UTF-8"));
        shadowOf(choose).receiveResult(record, Activity.RESULT_OK, null);
        preview = follow(choose, PreviewActivity.class);
        assertEquals(recorded.getPath(), ((VideoModel) preview.getIntent().getSerializableExtra("video")).path);
        // Releases the players the previews started, so none keep playing after the test.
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

        type(edit, R.id.et_title, "我的上传");
        type(edit, R.id.et_desc, "简介");
        // Three picks in turn: from downloads, then an album image, then a cancelled one; the
        // album image stays the cover, so it is the file compared with the served cover.
        click(edit, R.id.ibtn_pic);
        pickFromDownloads(edit);
        click(edit, R.id.ibtn_pic);
        File cover = pickFromAlbum(edit, "cover.png");
        click(edit, R.id.ibtn_pic);
        cancelPhoto(edit);
        click(edit, R.id.btn_origianl);
        click(edit, R.id.btn_confirm);
        // The dialog taken right after confirming is the upload progress; once dismissed it still
        // reads "进度100%".
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> edit.getString(R.string.add_success).equals(lastToast()));

        assertFalse(progress.isShowing());
        assertNotNull(findText(progress.getWindow().getDecorView(), "进度100%"));
        State.Video video = null;
        // The loop keeps the last video of this user; only one was uploaded.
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
        assertArrayEquals(Files.readAllBytes(cover.toPath()), served(video.cover));
        assertArrayEquals("the video to upload".getBytes("UTF-8"), served(video.file));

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
        // uploadVideo returns the new video's id; it is uploaded as original, so the edit screen
        // starts with the original button selected.
        String id = uploadVideo("旧标题"); // an original one
        MyVideoActivity mine = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("旧标题", text(row(list, 0), R.id.tv_title));
        assertEquals("上线中", text(row(list, 0), R.id.tv_state));

        row(list, 0).findViewById(R.id.iv_more).performClick();
        clickSheetItem(mine.getString(R.string.edit));
        VideoEditActivity edit = follow(mine, VideoEditActivity.class);
        assertEquals(edit.getString(R.string.edit_video), edit.getTitle().toString());
        EditText title = edit.findViewById(R.id.et_title);
        assertEquals("旧标题", title.getText().toString());
        assertTrue(edit.findViewById(R.id.btn_origianl).isSelected());
        title.setText("新标题");
        click(edit, R.id.ibtn_pic);
        byte[] photo = takePhoto(edit);
        click(edit, R.id.ibtn_pic);
        // Cancelling the second pick leaves the photo just taken as the cover.
        cancelPhoto(edit); // the photo taken stays the cover
        click(edit, R.id.btn_not_origianl);
        click(edit, R.id.btn_confirm);
        waitFor(edit::isFinishing);
        State.Video video = server.state.videos.get(id);
        assertEquals("新标题", video.title);
        assertFalse(video.original); // the stored true is replaced only when the flag arrives
        assertArrayEquals(photo, served(video.cover));
        waitFor(() -> "新标题".equals(text(row(list, 0), R.id.tv_title)));

        row(list, 0).findViewById(R.id.iv_more).performClick();
        clickSheetItem(mine.getString(R.string.delete));
        clickSheetItem(mine.getString(R.string.confirm_delete));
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
        // A cancelled recording starts no preview.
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
        // Built with no "video" extra, the editor accepts a title but refuses to upload.
        edit = Robolectric.buildActivity(VideoEditActivity.class).setup().get();
        type(edit, R.id.et_title, "没有视频");
        click(edit, R.id.btn_confirm);
        assertEquals(edit.getString(R.string.video_cannot_be_empty), lastToast());
        // Runs any tasks queued on the main looper, so an upload that had started would reach the
        // server before the check that this user has none.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (State.Video v : server.state.videos.values()) {
            assertFalse(v.userId.equals(userId));
        }
    }
}
