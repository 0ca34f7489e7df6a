/*
 * Lets a signed-in user create a playlist, or edit one passed in as the "playlist" extra, with a
 * title, an optional description and an optional cover image. The cover comes from the gallery or
 * the camera. onClick launches the picker or the capture, and onActivityResult decodes the result
 * into the image button and records its filesystem path in the path field. confirmAction later
 * uploads that file as part of the request. After a successful post it sends a
 * RefreshPlaylistEvent on the EventBus and the screen finishes.
 */
package android.enlude.enlu.activity.library;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.PlaylistModel;
import android.enlude.enlu.db.event.RefreshPlaylistEvent;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Request codes used here: 101 for the camera capture, 102 for the gallery pick and 103 for the
 * storage permission request.
 */
public class PlaylistEditActivity extends BaseActivity implements View.OnClickListener {
    private Button btn_confirm;
    private ImageButton ibtn_pic;
    private EditText et_title,et_desc;

    /**
     * Absolute path of the chosen cover file. It stays null until a gallery pick or a camera
     * capture succeeds, and only a non-empty value is uploaded as "cover".
     */
    private String path;
    /**
     * Location the camera writes its photo to. It is set just before the capture intent is sent
     * and read back for request 101.
     */
    private Uri imageUri;
    /**
     * Non-null only in edit mode; it decides the title, the button text, the request URL and which
     * fields are sent.
     */
    private PlaylistModel playlistModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_playlist_edit);
        super.onCreate(savedInstanceState);
        // the chosen cover and a capture in progress outlive the system recreating this screen
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        // The presence of the serializable "playlist" extra selects edit mode; without it the
        // screen adds a new playlist.
        if(getIntent().getSerializableExtra("playlist")!=null){
            playlistModel = (PlaylistModel)getIntent().getSerializableExtra("playlist");
            setTitle(R.string.edit_playlist);
        }else{
            setTitle(R.string.add_playlist);
        }

        initView();
        initData();
    }

    // 初始化视图
    private void initView() {
        btn_confirm = findViewById(R.id.btn_confirm);
        ibtn_pic = findViewById(R.id.ibtn_pic);
        et_title = findViewById(R.id.et_title);
        et_desc = findViewById(R.id.et_desc);

        btn_confirm.setOnClickListener(this);
        ibtn_pic.setOnClickListener(this);
    }

    // 初始化数据
    private void initData() {
        // In edit mode the fields are filled from the model, but path stays null, so an unchanged
        // cover shown from its URL is never re-uploaded.
        if(playlistModel!=null){
            et_title.setText(playlistModel.name);
            if(playlistModel.intro!=null){
                et_desc.setText(playlistModel.intro);
            }
            if(!TextUtils.isEmpty(playlistModel.cover)){
                Glide.with(mContext).load(playlistModel.cover).into(ibtn_pic);
            }
            btn_confirm.setText(R.string.modify);
        }else{
            btn_confirm.setText(R.string.add);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_pic:
                final List<String> array = new ArrayList<>();
                array.add(getString(R.string.album));
                array.add(getString(R.string.camera));
                ActionSheetDialog.getInstance(mContext, array, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        // Sheet position 0 is the gallery and any other position is the camera.
                        if (position == 0) {
                            // 相册
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Without write-storage permission, this tap only asks for it with
                                // code 103 and does not open the picker.
                                ActivityCompat.requestPermissions(PlaylistEditActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },103);
                            } else {
                                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                                intent.setType("image/*");
                                startActivityForResult(intent,102);
                            }
                        } else {
                            // 相机
                            File outputImage = new File(getExternalCacheDir(), "output_image.jpg");
                            // Every capture targets the same file in the app's external cache
                            // directory, so a new photo overwrites the previous one.
                            try {
                                // An earlier capture that is still the cover stays until a new
                                // photo replaces it.
                                if (outputImage.exists() && !outputImage.getAbsolutePath().equals(path)) {
                                    outputImage.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the existence check or the delete throws, the capture is
                                // abandoned and the camera is not launched.
                                return;
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                imageUri = FileProvider.getUriForFile(mContext, "com.feige.pickphoto.fileprovider", outputImage);
                            } else {
                                imageUri = Uri.fromFile(outputImage);
                            }

                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(intent, 101);
                        }

                    }
                   }).show();
                break;
            case R.id.btn_confirm:
                confirmAction();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones read back in onCreate.
        outState.putString("path", path);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any resultCode other than RESULT_OK, such as a cancel, leaves path and the shown image
        // unchanged.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    try {
                        // The photo is read through the URI given to the camera rather than from
                        // data, because a capture with EXTRA_OUTPUT writes to that location. The
                        // image is decoded at full size.
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        ibtn_pic.setImageBitmap(bitmap);
                        // the photo becomes the cover only once the camera has taken it
                        path = new File(getExternalCacheDir(), "output_image.jpg").getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // 4.4及以上系统使用这个方法处理图片
                        handleImageOnKitKat(data);
                    } else {
                        // 4.4以下系统使用这个方法处理图片
                        handleImageBeforeKitKat(data);
                    }
                }
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        // Gallery results arrive as system-picker document URIs, plain content URIs or file URIs,
        // and each branch reduces its form to a filesystem path.
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的Uri，则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // A media document id has the form "type:number". For example, "image:42" splits
                // to "42", and the selection becomes "_id=42" on the external images table.
                String id = docId.split(":")[1];
                // 解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A "raw:" id carries a filesystem path after the prefix. A numeric id is a
                // download row; any other id (as newer systems give) leaves imagePath null.
                if(docId.startsWith("raw:")){
                    imagePath = docId.replaceFirst("raw:","");
                }else if(TextUtils.isDigitsOnly(docId)){
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // 如果是content类型的Uri，则使用普通方式处理
                imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // 如果是file类型的Uri，直接获取图片路径即可
                imagePath = uri.getPath();
        }
        // Leaves imagePath null for other document authorities and ids, which ends in the failure
        // toast.
        displayImage(imagePath); // 根据图片路径显示图片
        }

    /**
     * Before KitKat the returned URI is queried directly for its data column.
     */
    private void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
        displayImage(imagePath);
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query yields no cursor
     * or no rows. A non-null cursor is always closed.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // 通过Uri和selection来获取真实的图片路径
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
     * path is replaced only when a path was resolved; on null the previous cover choice stays and
     * a toast reports the failure.
     */
    private void displayImage(String imagePath) {
        if (imagePath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            ibtn_pic.setImageBitmap(bitmap);
            path = imagePath;   // 记录用户选择的图片path
        } else {
            Toast.makeText(this, "获取相册图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    // 确定操作
    private void confirmAction() {
        // Without a signed-in user the login screen opens and nothing is sent.
        if(MyApplication.mainUser==null){
            MyApplication.showLoginActivity(mContext);
            return;
        }

        String title = et_title.getText().toString();
        String desc = et_desc.getText().toString();

        // Only the title is required; the description may be empty.
        if(TextUtils.isEmpty(title)){
            MyApplication.showMsg(R.string.please_input_title);
            et_title.requestFocus();
            return;
        }

        // Add mode always sends name, sends intro only when it is non-empty and sends cover only
        // when a file was chosen.
        if(playlistModel==null) {
            RequestParams params = new RequestParams();

            params.put("name", title);
            if (!TextUtils.isEmpty(desc)) {
                params.put("intro", desc);
            }
            if (!TextUtils.isEmpty(path)) {
                try {
                    // If the file no longer exists, the exception is logged and the request goes
                    // without a cover.
                    params.put("cover", new File(path));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // On success, listeners are told to reload playlists and the screen closes. On
            // failure, the server message is shown and the screen stays open for another try.
            MyApplication.netEngine.post(mContext, "/user/playlist", params, true, new MyAsyncHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject resObj) {
                    MyApplication.showMsg(R.string.add_success);
                    EventBus.getDefault().post(new RefreshPlaylistEvent(true));

                    finish();
                }

                @Override
                public void onFailure(int statusCode, String error_msg) {
                    MyApplication.showMsg(error_msg);
                }
            });
        }else{
            // Edit mode sends only the fields that changed, and a chosen cover always.
            RequestParams params = new RequestParams();

            if(!title.equals(playlistModel.name)){
                params.put("name", title);
            }
            // A stored intro of null with an empty box gives "".equals(null), which is false, so
            // intro "" is sent.
            if (!desc.equals(playlistModel.intro)) {
                params.put("intro", desc);
            }
            if (!TextUtils.isEmpty(path)) {
                try {
                    params.put("cover", new File(path));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The URL carries the playlist id, for example "/user/playlist/7". If nothing changed
            // and no cover was chosen, the params are empty but still posted.
            MyApplication.netEngine.post(mContext, "/user/playlist/" + playlistModel.id, params, true, new MyAsyncHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject resObj) {
                    MyApplication.showMsg(R.string.modify_success);
                    EventBus.getDefault().post(new RefreshPlaylistEvent(true));

                    finish();
                }

                @Override
                public void onFailure(int statusCode, String error_msg) {
                    MyApplication.showMsg(error_msg);
                }
            });
        }

    }
}
