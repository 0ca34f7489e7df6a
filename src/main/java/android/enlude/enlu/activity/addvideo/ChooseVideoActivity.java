/*
 * Lists the device's videos from the media store in rows of three thumbnails and lets the user
 * either open one or record a new clip; both lead to PreviewActivity with a VideoModel under the
 * "video" extra. initData reads the store once into array and builds the adapter, and taps on a
 * thumbnail reach onClick, which reads the model from that slot's tag. startRecord stores the
 * output path in the path field before launching the camera, so onActivityResult can build the
 * model afterwards. onSaveInstanceState and onCreate carry path across recreation.
 */
package android.enlude.enlu.activity.addvideo;

import android.content.Intent;
import android.database.Cursor;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.adapter.Collum3Adapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Function: 选择视频
 */

public class ChooseVideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult matches to know the result comes from the camera launched
     * in startRecord.
     */
    private static final int REQUEST_CODE_RECORD_VIDEO = 2000;//录制视频的回调

    private MySwipeRefreshLayout include_swipe_refreshlayout;
    private ListView listView;
    private Collum3Adapter<VideoModel> adapter;
    /**
     * Every video read by initData, in query order; the adapter and the refresh listener both show
     * this same list.
     */
    private List<VideoModel> array = new ArrayList<>();
    private Button btn_record;//录制

    /**
     * Set in startRecord before the camera opens and read back when its result arrives; null until
     * a recording is started.
     */
    private String path;//录制完成后的文件路径

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the base class's
        // setup runs.
        setContentView(R.layout.activity_choosevideo);
        super.onCreate(savedInstanceState);
        // a recording started before the system recreated this screen still finds its file
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
        }

        setTitle(R.string.upload_video);
        initView();
        initData();
    }

    private void initView() {
        btn_record = findViewById(R.id.btn_record);
        listView = findViewById(R.id.listView);
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);

        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.base_color)));
        // 3 times MyApplication.density, cut down to whole pixels: with a density of 2.0 the
        // divider is 6 px.
        listView.setDividerHeight((int) (3 * MyApplication.density));

        btn_record.setOnClickListener(this);
    }

    private void initData() {
        // Queries every column of external videos sorted by date_modified ascending, so the oldest
        // comes first. A null cursor returns before the adapter and refresh listener are set,
        // leaving the list empty.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, "date_modified");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // Column indexes are looked up again for each row; only path, duration and display
            // name are copied, so cover stays unset here.
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            VideoModel model = new VideoModel();
            model.path = path;
            model.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            model.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
            array.add(model);
        }
        cursor.close();

        adapter = new Collum3Adapter<VideoModel>(mContext, array, R.layout.item_video_3colum) {
            @Override
            public void convert(CommonViewHolder holder, VideoModel model, VideoModel model1, VideoModel model2) {
                ConstraintLayout cl_item = holder.getView(R.id.cl_item);
                ImageView iv_video = holder.getView(R.id.iv_video);
                TextView tv_duration = holder.getView(R.id.tv_duration);

                ConstraintLayout cl_item1 = holder.getView(R.id.cl_item1);
                ImageView iv_video1 = holder.getView(R.id.iv_video1);
                TextView tv_duration1 = holder.getView(R.id.tv_duration1);

                ConstraintLayout cl_item2 = holder.getView(R.id.cl_item2);
                ImageView iv_video2 = holder.getView(R.id.iv_video2);
                TextView tv_duration2 = holder.getView(R.id.tv_duration2);

                if (model != null) {
                    cl_item.setVisibility(View.VISIBLE);
                    // The model stored as the tag is what onClick reads back to know which video
                    // was tapped.
                    cl_item.setTag(model);
                    cl_item.setOnClickListener(ChooseVideoActivity.this);

                    if (model.cover != null) {
                        Glide.with(mContext).load(model.cover).into(iv_video);
                    }
                    // The thumbnail is loaded from the video file itself; duration is the media
                    // store value, which is in milliseconds.
                    Glide.with(mContext).load(Uri.fromFile(new File(model.path))).into(iv_video);
                    tv_duration.setText(Utils.formatDuration(model.duration));
                } else {
                    cl_item.setVisibility(View.GONE);
                }

                if (model1 != null) {
                    cl_item1.setVisibility(View.VISIBLE);
                    cl_item1.setTag(model1);
                    cl_item1.setOnClickListener(ChooseVideoActivity.this);

                    if (model1.cover != null) {
                        Glide.with(mContext).load(model1.cover).into(iv_video1);
                    }
                    Glide.with(mContext).load(Uri.fromFile(new File(model1.path))).into(iv_video1);
                    tv_duration1.setText(Utils.formatDuration(model1.duration));
                } else {
                    cl_item1.setVisibility(View.GONE);
                }

                if (model2 != null) {
                    cl_item2.setVisibility(View.VISIBLE);
                    cl_item2.setTag(model2);
                    cl_item2.setOnClickListener(ChooseVideoActivity.this);

                    if (model2.cover != null) {
                        Glide.with(mContext).load(model2.cover).into(iv_video2);
                    }
                    Glide.with(mContext).load(Uri.fromFile(new File(model2.path))).into(iv_video2);
                    tv_duration2.setText(Utils.formatDuration(model2.duration));
                } else {
                    cl_item2.setVisibility(View.GONE);
                }
            }
        };
        listView.setAdapter(adapter);
        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh shows the same array again without a new query, so videos added since
                // initData do not appear; the spinner is then stopped at once.
                adapter.refresh(array);
                include_swipe_refreshlayout.setRefreshing(false);
            }
        });
        adapter.refresh(array);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_record://录制视频
                startRecord();
                break;
            // All three slot ids share one path, reading the VideoModel placed as the view tag in
            // convert.
            case R.id.cl_item:
            case R.id.cl_item1:
            case R.id.cl_item2:
                Intent intent = new Intent(mContext, PreviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("video", (VideoModel) view.getTag());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    /**
     * 启动录制视频
     */
    private void startRecord() {
        // Always the same file name in the app's external cache, so each recording replaces the
        // last.
        File file = new File(getExternalCacheDir(), "output_video.mp4");
        try {
            // An older file is deleted first; if that throws, the camera is not launched and path
            // keeps its previous value.
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // path is set before launch so the result handler and the saved state can find the file.
        path = file.getAbsolutePath();
        Uri outputVideouri = null;//兼容android N 的分享
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputVideouri = FileProvider.getUriForFile(mContext, "com.feige.pickphoto.fileprovider", file);
        } else {
            outputVideouri = Uri.fromFile(file);
        }
        //打开系统录制视频程序
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //将权限赋给Uri，以便保存视频
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        //录制质量。 0最低质量，1较高。
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        //指定输出文件
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputVideouri);
        //录制结束时间，限制视频的长度,单位为秒。
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30 * 60);
        // The duration limit above is 30 * 60 = 1800 seconds, thirty minutes.
        startActivityForResult(intent, REQUEST_CODE_RECORD_VIDEO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "path" key that onCreate reads back.
        outState.putString("path", path);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only when it is RESULT_OK; the camera app usually returns no data
        // intent, as it has written the file it was given.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_RECORD_VIDEO) {
                Uri uri_video = data != null ? data.getData() : null;//录制返回后的文件
                //在此处理录制完成后的操作，例如编辑后发布。
                VideoModel model = new VideoModel();
                // The model carries only the path set by startRecord; title and duration stay
                // unset.
                model.path = path;
                Intent intent = new Intent(mContext, PreviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("video", model);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }
}
