/*
 * Collects a title, description, originality choice and cover image for a video, then either
 * uploads a new video file or updates an existing one on the server. The VideoModel passed in the
 * intent sets the mode: with an id, its saved fields fill the form for editing; without one, a
 * frame grabbed from the local video becomes the default cover. The cover can be replaced from the
 * gallery or the camera. Each source that succeeds writes its file path into the shared path
 * field, which confirmAction attaches as the cover. That field and the camera URI survive
 * recreation through the saved-instance bundle, while the originality choice lives only in the
 * selected state of the two buttons.
 */
package android.enlude.enlu.activity.addvideo;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.enlude.enlu.MainActivity;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.db.event.RefreshVideolistEvent;
import android.enlude.enlu.db.event.ToMyVideoActivityEvent;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.lib.net.MyAsyncWithProgressHandler;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.enlude.enlu.widget.CustomLoadingDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.RequestParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * [视频编辑]
 */
public class VideoEditActivity extends BaseActivity implements View.OnClickListener {

    private CircleImageView civ_avatar;
    private ImageButton ibtn_pic;
    private TextView tv_title;
    private EditText et_title;
    private EditText et_desc;
    private Button btn_origianl;
    private Button btn_not_origianl;
    private Button btn_confirm;
    /**
     * URI the camera writes its photo to. onActivityResult reads the photo back from it, so it is
     * kept across recreation.
     */
    private Uri imageUri;
    /**
     * Taken from the intent's "video" extra. A non-null id means an existing video is being
     * edited; a null id means a local file waiting to be uploaded.
     */
    private VideoModel videoModel;
    /**
     * Local file of the cover to send. While it is null or empty, no cover field is added to
     * either request.
     */
    private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_videoedit);
        super.onCreate(savedInstanceState);
        setTitle(R.string.upload_video);
        // the chosen cover and a capture in progress outlive the system recreating this screen
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        // Views are bound before the intent is read, because the edit case changes btn_confirm's
        // text.
        initView();

        // Without the extra, videoModel stays null, the screen keeps the upload title and
        // confirmAction later refuses with the empty-video message.
        if (getIntent().getSerializableExtra("video") != null) {
            videoModel = (VideoModel) getIntent().getSerializableExtra("video");
            if (videoModel.id != null) {
                setTitle(R.string.edit_video);
                btn_confirm.setText(R.string.modify);
            } else {
                setTitle(R.string.upload_video);
            }
        }

        // Runs after videoModel is assigned, because it fills the form from it.
        initData();

    }

    private void initView() {
        civ_avatar = findViewById(R.id.civ_avatar);
        ibtn_pic = findViewById(R.id.ibtn_pic);
        tv_title = findViewById(R.id.tv_title);
        et_title = findViewById(R.id.et_title);
        et_desc = findViewById(R.id.et_desc);
        btn_origianl = findViewById(R.id.btn_origianl);
        btn_not_origianl = findViewById(R.id.btn_not_origianl);
        btn_confirm = findViewById(R.id.btn_confirm);
        ibtn_pic.setOnClickListener(this);
        btn_origianl.setOnClickListener(this);
        btn_not_origianl.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }

    private void initData() {
        // The author header is filled only when a user is logged in. Glide falls back to the
        // default avatar while loading and on error.
        if (MyApplication.mainUser != null) {
            if (MyApplication.mainUser.avatar != null) {
                RequestOptions options = new RequestOptions();
                options.error(R.mipmap.avatar);
                options.placeholder(R.mipmap.avatar);
                Glide.with(mContext).load(MyApplication.mainUser.avatar).apply(options).into(civ_avatar);
            }
            tv_title.setText(MyApplication.mainUser.name);
        }

        if (videoModel != null) {
            // Editing: the form shows the server's cover, title, intro and originality flag, and
            // path stays as restored (null on a fresh start), so no cover is re-sent unless a new
            // one is picked.
            if (videoModel.id != null) {
                if (videoModel.cover != null) {
                    Glide.with(mContext).load(videoModel.cover).into(ibtn_pic);
                }
                et_title.setText(videoModel.title);
                et_desc.setText(videoModel.intro);
                setOrigianl(videoModel.original);
            } else {
                if (videoModel.path != null) {
                    // getFrameAtTime with no time argument returns a representative frame, which
                    // is shown as the proposed cover.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoModel.path);
                    Bitmap bitmap = retriever.getFrameAtTime();
                    ibtn_pic.setImageBitmap(bitmap);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] mPermissionList = new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        };

                        // The list holds a single permission. Without the grant, a request is
                        // raised and path stays unset, so the frame is only displayed and not
                        // uploaded unless a cover is picked later. With the grant, the frame is
                        // saved as cover.jpg and the returned path is kept.
                        for (int i = 0; i < mPermissionList.length; i++) {
                            if (checkSelfPermission(mPermissionList[i]) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(mPermissionList, 101);
                            } else {
                                path = Utils.saveMyBitmap(bitmap, "cover.jpg");
                            }
                        }
                    } else {
                        path = Utils.saveMyBitmap(bitmap, "cover.jpg");
                    }
                    // A new upload starts out marked as original.
                    setOrigianl(true);

                    // The metadata gives width and height as decimal strings. They are stored on
                    // the model, which confirmAction sends with the upload.
                    videoModel.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    videoModel.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } else {
                    MyApplication.showMsg(R.string.video_cannot_be_empty);
                }
            }
        }
    }

    @Override
    public void funcAction() {
        super.funcAction();
    }

    @Override
    public void onClick(View v) {
        // The cover button opens a source chooser; the two originality buttons and the confirm
        // button act directly.
        switch (v.getId()) {
            case R.id.ibtn_pic:
                List<String> names = new ArrayList<>();
                names.add(getString(R.string.album));
                names.add(getString(R.string.camera));
                ActionSheetDialog.getInstance(mContext, names, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        // Position 0 is the album entry and any other position is the camera,
                        // matching the order names was filled in.
                        if (position == 0) {
                            // Without storage permission, only the request (code 103) is made and
                            // the picker is not opened, so the user has to tap again after
                            // granting.
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(VideoEditActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
                            } else {
                                // Lets any app that offers images return one. The result comes
                                // back under request code 102.
                                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                                intent.setType("image/*");
                                startActivityForResult(intent, 102);
                            }
                        } else {
                            // Every capture uses the same file in the external cache. An earlier
                            // capture is deleted first so an old photo is not left in its place,
                            // unless it is still the cover, which stays until a new photo replaces
                            // it.
                            File outputImage = new File(getExternalCacheDir(), "output_image.jpg");
                            try {
                                if (outputImage.exists() && !outputImage.getAbsolutePath().equals(path)) {
                                    outputImage.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the old file cannot be cleared, no capture is started and
                                // imageUri keeps its previous value.
                                return;
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                imageUri = FileProvider.getUriForFile(mContext, "com.feige.pickphoto.fileprovider", outputImage);
                            } else {
                                imageUri = Uri.fromFile(outputImage);
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With EXTRA_OUTPUT the camera writes the full image to imageUri
                            // rather than returning it in the result intent, which is why
                            // onActivityResult ignores data for code 101.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(intent, 101);
                        }
                    }
                }).show();
                break;
            case R.id.btn_origianl:
                setOrigianl(true);
                break;
            case R.id.btn_not_origianl:
                setOrigianl(false);
                break;
            case R.id.btn_confirm:
                confirmAction();
                break;
        }
    }

    /**
     * [设置是否原创]
     */
    private void setOrigianl(boolean original) {
        // Exactly one button is selected after any call. confirmAction reads only isSelected, so
        // colours and icons are display only. Before the first call neither button is selected.
        if (original) {
            btn_origianl.setTextColor(getResources().getColor(R.color.red_color));
            Utils.setDrawableLeft(btn_origianl, R.mipmap.checked, 20);
            btn_not_origianl.setTextColor(getResources().getColor(R.color.gray_color));
            Utils.setDrawableLeft(btn_not_origianl, R.mipmap.uncheck_gray, 20);
            btn_origianl.setSelected(true);
            btn_not_origianl.setSelected(false);
        } else {
            btn_not_origianl.setTextColor(getResources().getColor(R.color.red_color));
            Utils.setDrawableLeft(btn_not_origianl, R.mipmap.checked, 20);
            btn_origianl.setTextColor(getResources().getColor(R.color.gray_color));
            Utils.setDrawableLeft(btn_origianl, R.mipmap.uncheck_gray, 20);
            btn_not_origianl.setSelected(true);
            btn_origianl.setSelected(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putString("path", path);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the camera capture and 102 the gallery pick. A cancelled result leaves the
        // current cover and path untouched.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    try {
                        // Reading through the content resolver works both for the FileProvider URI
                        // and for the plain file URI used on older systems.
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        ibtn_pic.setImageBitmap(bitmap);
                        // the photo becomes the cover, which confirmAction uploads, only once the
                        // camera has taken it
                        path = new File(getExternalCacheDir(), "output_image.jpg").getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        //4.4及以上系统使用这个方法
                        handleImageOnKitKat(data);
                    } else {
                        //4.4以下系统使用这个方法
                        handleImageBeforeKitKat(data);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns whatever URI the picker returned into a file path and shows it. A null path from any
     * branch ends in the failure toast inside displayImage.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            //如果是document类型的uri，则通过document id来处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // A media document id has the form type:number, so "image:42" gives id "42" and
                // the selection "_id=42" against external images.
                String id = docId.split(":")[1];//解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A downloads document id is either "raw:" followed by a file path, which is used
                // as it is, or a number that is appended to the public downloads URI; any other id
                // (as newer systems give) leaves imagePath null.
                if (docId.startsWith("raw:")) {
                    imagePath = docId.replaceFirst("raw:", "");
                } else if (TextUtils.isDigitsOnly(docId)) {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的uri，则使用普通方式处理
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            //如果是file类型的uri，直接获取图片路径即可
            imagePath = uri.getPath();
        }
        //根据图片路径显示图片
        displayImage(imagePath);
    }

    /**
     * Before KitKat the picker returns a URI that can be queried for its data column directly.
     */
    private void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
        displayImage(imagePath);
    }

    /**
     * 通过uri和selection来获取真实的图片路径
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // Returns null when the provider gives no cursor or no rows. Only the DATA column of the
        // first row is read.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * On success the picked file becomes the cover that confirmAction uploads. On failure the
     * previous cover and path remain.
     */
    private void displayImage(String imagePath) {
        if (imagePath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            ibtn_pic.setImageBitmap(bitmap);
            path = imagePath;
        } else {
            Toast.makeText(this, "获取相册图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * [添加或修改视频]
     */
    private void confirmAction() {
        // Nothing is sent without a logged-in user; the login screen is shown instead.
        if (MyApplication.mainUser == null) {
            MyApplication.showLoginActivity(mContext);
            return;
        }

        String title = et_title.getText().toString();
        String intro = et_desc.getText().toString();

        // An empty title stops both the edit and the upload before any request.
        if (TextUtils.isEmpty(title)) {
            MyApplication.showMsg(R.string.please_input_title);
            et_title.requestFocus();
            return;
        }

        // Edit request: the title and intro are sent only when they differ from the loaded values,
        // so editing just the intro of a video titled "A" sends intro but not title.
        if (videoModel != null && videoModel.id != null) {
            RequestParams params = new RequestParams();

            if (!title.equals(videoModel.title)) {
                params.put("title", title);
            }

            if (!intro.equals(videoModel.intro)) {
                params.put("intro", intro);
            }

            // Sends a cover only if one was picked during this session (or restored with the
            // screen).
            if (!TextUtils.isEmpty(path)) {
                try {
                    params.put("cover", new File(path));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The originality flag is always sent, as false when the original button is not
            // selected.
            if (btn_origianl.isSelected()) {
                params.put("original", true);
            } else {
                params.put("original", false);
            }

            // Updates the video with this id. On success the video list is told to refresh and the
            // screen closes; on failure the server message is shown and the form stays open.
            MyApplication.netEngine.post(mContext, "/user/video/" + videoModel.id, params, true, new MyAsyncHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject responseJson) {
                    MyApplication.showMsg(R.string.modify_success);
                    EventBus.getDefault().post(new RefreshVideolistEvent(true));
                    finish();
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    MyApplication.showMsg(errorMsg);
                }
            });
        } else {
            // New upload: the title is always sent and the intro only when it is non-empty.
            RequestParams params = new RequestParams();

            params.put("title", title);

            if (!TextUtils.isEmpty(intro)) {
                params.put("intro", intro);
            }

            // The flag is omitted when neither button is selected, which happens only if
            // setOrigianl never ran.
            if (btn_origianl.isSelected()) {
                params.put("original", true);
            } else if (btn_not_origianl.isSelected()) {
                params.put("original", false);
            }

            // The video file is checked only after the text fields are collected; when it is
            // missing, nothing is sent.
            if (videoModel == null || videoModel.path == null) {
                MyApplication.showMsg(R.string.video_cannot_be_empty);
                return;
            }

            // The dimensions are cast to int before being sent. duration is passed through as it
            // came with the model, since this screen never sets it.
            params.put("width", (int) videoModel.width);
            params.put("height", (int) videoModel.height);
            params.put("duration", videoModel.duration);

            // A cover or video file that cannot be opened ends the method before the dialog
            // appears or any request is made.
            try {
                if (!TextUtils.isEmpty(path)) {
                    params.put("cover", new File(path));
                }
                params.put("video", new File(videoModel.path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }

            // The dialog cannot be dismissed by an outside touch, so it stays up until the request
            // succeeds or fails.
            final CustomLoadingDialog dialog;
            dialog = new CustomLoadingDialog(mContext);
            dialog.setMessage("上传中...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // Unlike the edit request, this post goes through a handler that reports upload
            // progress.
            MyApplication.netEngine.post(mContext, "/video/upload", params, false, new MyAsyncWithProgressHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject responseJson) {
                    MyApplication.showMsg(R.string.add_success);
                    EventBus.getDefault().post(new RefreshVideolistEvent(true));
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // After a successful upload, MainActivity is started and
                    // ToMyVideoActivityEvent is posted to its subscribers. This screen itself is
                    // not finished here.
                    Intent intent = new Intent(mContext, MainActivity.class);
                    startActivity(intent);
                    EventBus.getDefault().post(new ToMyVideoActivityEvent());
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    MyApplication.showMsg(errorMsg);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onProgress(float progress) {
                    if (dialog != null && dialog.isShowing()) {
                        // progress is treated as a fraction and truncated to a whole percent, so
                        // 0.374 shows as 37%.
                        dialog.setMessage("进度" + (int) (progress * 100) + "%");
                    }
                }
            });
        }

    }


    /**
     * Adds nothing beyond the base class behaviour; an upload in progress keeps running after the
     * screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

    }

}
