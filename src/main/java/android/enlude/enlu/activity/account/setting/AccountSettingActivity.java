/*
 * Lets the logged-in user edit their profile: the name and avatar, links to the password, phone
 * and email screens, and logout. The fields are filled from MyApplication.mainUser. A changed name
 * is posted to /user/name when the keyboard's send or enter key is used, and again when leaving
 * through backAction, which waits for that request before going back. A new avatar comes from the
 * album (request 102) or the camera (request 101); both paths preview the bitmap and upload the
 * file, after which the server's user object replaces mainUser. The capture file's path and Uri
 * are kept in fields and saved with the instance state so they survive recreation.
 */
package android.enlude.enlu.activity.account.setting;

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
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.SPUtil;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人设置
 */
public class AccountSettingActivity extends BaseActivity implements View.OnClickListener{

    private RelativeLayout rl_avatar;
    private CircleImageView civ_avatar;
    private Button btn_password;
    private TextView tv_mobile;
    private TextView tv_email;
    private LinearLayout ll_mobile;
    private LinearLayout ll_email;
    private Button btn_logout;
    private EditText et_username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_account_setting);
        super.onCreate(savedInstanceState);

        setTitle(R.string.account_setting);
        // a capture started before the system recreated this screen still finds its file
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        initView();
        initData();
    }

    private void initView(){
        rl_avatar = findViewById(R.id.rl_avatar);
        civ_avatar = findViewById(R.id.civ_avatar);
        btn_password = findViewById(R.id.btn_password);
        tv_mobile = findViewById(R.id.tv_mobile);
        tv_email = findViewById(R.id.tv_email);
        et_username = findViewById(R.id.et_username);
        ll_mobile = findViewById(R.id.ll_mobile);
        ll_email = findViewById(R.id.ll_email);
        btn_logout = findViewById(R.id.btn_logout);

        rl_avatar.setOnClickListener(this);
        btn_password.setOnClickListener(this);
        ll_mobile.setOnClickListener(this);
        ll_email.setOnClickListener(this);
        btn_logout.setOnClickListener(this);

        et_username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send comes from the keyboard's action button, while an enter key arrives as a
                // key event instead. The event can be null for action callbacks, which is why it
                // is checked for null.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    // A null callback commits the name without leaving the screen. Returning true
                    // consumes the key so the editor does not handle it further.
                    commitModifyName(null);
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void backAction() {
        // Going back is deferred until commitModifyName has finished, so the name edit is sent
        // first. super.backAction runs from the callback whichever way the request ends.
        commitModifyName(new BackCallback() {
            @Override
            public void goback() {
                AccountSettingActivity.super.backAction();
            }
        });
    }

    private void commitModifyName(final BackCallback callback){
        // Only a changed name is sent. With no logged-in user, or with text equal to
        // mainUser.name, the callback runs at once. An empty field differs from a non-empty stored
        // name and is posted as an empty string.
        if (MyApplication.mainUser != null && !et_username.getText().toString().equals(MyApplication.mainUser.name)){
            RequestParams params = new RequestParams();
            // The name is captured before the request, so the value stored on success is exactly
            // the one that was sent, even if the field is edited meanwhile.
            final String name = et_username.getText().toString();
            params.put("name",name);
            MyApplication.netEngine.post(mContext, "/user/name",params,false,new MyAsyncHandler(){

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    // mainUser is updated only after the server accepts the name. A failed post
                    // leaves it unchanged, so the next send or back press tries again.
                    MyApplication.mainUser.name = name;
                    MyApplication.showMsg(getString(R.string.modify_success));

                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(et_username.getWindowToken(),0);

                    if (callback != null){
                        callback.goback();
                    }
                }

                @Override
                public void onFailure(int statusCode, String msg) {
                    MyApplication.showMsg(msg);

                    // The callback runs on failure too, so a failed rename does not keep the user
                    // on this screen; the message is the only sign of the failure.
                    if (callback != null){
                        callback.goback();
                    }
                }
            });
        }else {
            if (callback != null){
                callback.goback();
            }
        }
    }

    private void initData() {

        // With no logged-in user, every view keeps its layout default.
        if (MyApplication.mainUser != null){
            if (MyApplication.mainUser.avatar != null){
                // The bundled avatar shows while loading and also if the load fails. A null avatar
                // URL skips Glide entirely and leaves the layout's image.
                RequestOptions options = new RequestOptions();
                options.error(R.mipmap.avatar);
                options.placeholder(R.mipmap.avatar);
                Glide.with(mContext).load(MyApplication.mainUser.avatar).apply(options).into(civ_avatar);
            }

            et_username.setText(MyApplication.mainUser.name);

            if (MyApplication.mainUser.mobile != null){
                tv_mobile.setText(MyApplication.mainUser.mobile);
            }
            if (MyApplication.mainUser.email != null){
                tv_email.setText(MyApplication.mainUser.email);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_avatar:
                List<String> actions = new ArrayList<>();
                actions.add(getString(R.string.album));
                actions.add(getString(R.string.camera));

                ActionSheetDialog actionSheetdlg =  ActionSheetDialog.getInstance(mContext, actions, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {

                        // Item 0 is the album. Any other index, which here can only be 1, is the
                        // camera.
                        if (which == 0){
                            // Without the storage permission, only the permission request (code
                            // 103) is made and the picker is not opened.
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                                ActivityCompat.requestPermissions(AccountSettingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},103);
                            }else {
                                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                                intent.setType("image/*");
                                startActivityForResult(intent, 102);
                            }
                        }else {
                            // The capture always goes to the same file in the external cache, and
                            // any earlier copy is deleted first so the camera writes a fresh
                            // image. If deletion throws, the camera is not started.
                            File outputImage = new File(getExternalCacheDir(), "output_image.jpg");
                            try {
                                if (outputImage.exists()){
                                    outputImage.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            // path is set before the camera starts because onActivityResult
                            // uploads from it; it is also saved with the instance state.
                            path = outputImage.getAbsolutePath();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                imageUri = FileProvider.getUriForFile(mContext, "com.feige.pickphoto.fileprovider", outputImage);
                            } else {
                                imageUri = Uri.fromFile(outputImage);
                            }
                            // 启动相机程序
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // EXTRA_OUTPUT makes the camera write the full image to imageUri
                            // instead of returning a thumbnail in the result Intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(intent, 101);
                        }
                    }
                });
                actionSheetdlg.show();
                break;
            case R.id.btn_password:
                startActivity(new Intent(AccountSettingActivity.this, ChangePasswordActivity.class));
                break;
            case R.id.ll_mobile:
                startActivity(new Intent(AccountSettingActivity.this, BindPhoneActivity.class));
                break;
            case R.id.ll_email:
                startActivity(new Intent(AccountSettingActivity.this, BindEmailActivity.class));
                break;
            case R.id.btn_logout:
                reqLogout();
                break;
        }
    }

    private void reqLogout(){
        // With no logged-in user the logout button does nothing.
        if (MyApplication.mainUser != null) {
            MyApplication.netEngine.post(mContext, "/logout", null, true, new MyAsyncHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    // The local logout (clearing mainUser and the stored "pwd" and "userid" keys)
                    // happens only once the server has accepted /logout. On failure the user stays
                    // logged in.
                    MyApplication.mainUser = null;
                    SPUtil.remove(mContext,"pwd");
                    SPUtil.remove(mContext,"userid");

                    MyApplication.showMsg(getString(R.string.logout_success));
                    startActivity(new Intent(mContext, MainActivity.class));
                }

                @Override
                public void onFailure(int statusCode, String msg) {
                    MyApplication.showMsg(msg);
                }
            });
        }
    }


    /**
     * Absolute path of the image to upload. It is set to the capture file before the camera
     * starts, or to the picked file in displayImage.
     */
    private String path;
    /**
     * The Uri the camera writes its image to; onActivityResult reads it back to build the preview.
     */
    private Uri imageUri;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both fields are saved because this activity may be destroyed while the camera app runs.
        // Without this, the result would find them null.
        outState.putString("path", path);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 101:
                // A cancelled capture, or any other result code, leaves both the preview and the
                // server avatar unchanged.
                if ( resultCode == RESULT_OK) {
                    try {
                        // 将拍摄的照片显示出来
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        civ_avatar.setImageBitmap(bitmap);

                        // The local bitmap is shown at once. After the upload succeeds, the
                        // server's avatar URL is loaded over it.
                        reqUserAvatar(new File(path));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // 判断手机系统版本号
                if (resultCode == RESULT_OK){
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
        // A document Uri from the system picker carries an id rather than a path, so the id is
        // resolved through the provider that owns it.
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的Uri，则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // A media document id has the form type:number, for example "image:42". Index 1
                // gives "42", so the selection becomes "_id=42" on the external images table.
                String id = docId.split(":")[1];  // 解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A "raw:" id carries a file path directly, so "raw:/sdcard/a.jpg" becomes
                // "/sdcard/a.jpg". A numeric id is a download row; any other id (as newer systems
                // give) leaves imagePath null.
                if (docId.startsWith("raw:")) {
                    imagePath = docId.replaceFirst("raw:","");
                }else if (TextUtils.isDigitsOnly(docId)) {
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
        // A Uri that matches none of the branches above leaves imagePath null, which displayImage
        // reports with a toast.
        displayImage(imagePath); // 根据图片路径显示图片
    }

    private void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        // Before KitKat the picker returns a plain content Uri, so its row is queried directly.
        String imagePath = getImagePath(uri, null);
        displayImage(imagePath);
    }

    /**
     * Resolves a Uri to a file path by reading the DATA column of the first matching row. It
     * returns null when the query gives no cursor or no rows, and closes any cursor it opened.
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
     * Shared end of both album paths: it previews the file, records it in path and uploads it.
     */
    private void displayImage(String imagePath) {
        if (imagePath != null) {
            // The file is decoded at full size for the preview.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            civ_avatar.setImageBitmap(bitmap);

            path = imagePath;
            reqUserAvatar(new File(imagePath));
        } else {
            // A path that could not be resolved ends here with a short toast and no upload.
            Toast.makeText(this, "获取相册图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the file as the multipart field "avatar" to /user/avatar. If the file cannot be
     * opened, the exception is printed and the request is still sent, without that field.
     */
    private void reqUserAvatar(File file){
        RequestParams params = new RequestParams();
        try {
            params.put("avatar",file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        MyApplication.netEngine.post(mContext, "/user/avatar",params,true,new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (response != null){
                    try {
                        // The whole mainUser is replaced by the "user" object from the response,
                        // not just its avatar. A missing key throws and leaves mainUser as it was.
                        MyApplication.mainUser = GsonUtil.GsonToBean(response.getString("user"),UserModel.class);
                        if (MyApplication.mainUser != null && MyApplication.mainUser.avatar != null) {
                            RequestOptions options = new RequestOptions();
                            options.error(R.mipmap.avatar);
                            options.placeholder(R.mipmap.avatar);
                            // Loading the server URL replaces the local preview with the avatar as
                            // the server stored it.
                            Glide.with(mContext).load(MyApplication.mainUser.avatar).apply(options).into(civ_avatar);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode,String msg) {
                MyApplication.showMsg(msg);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called once the name commit is over, whether it succeeded, failed or was not needed;
     * backAction uses it to finish leaving the screen.
     */
    public interface BackCallback{
        void goback();
    }
}
