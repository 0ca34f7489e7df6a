/*
 * Plays the VideoModel passed under the "video" extra and, on the screen's action, forwards that
 * same model to VideoEditActivity. onCreate reads the model before initView sets up the player,
 * which starts only when a model with a path exists. Leaving the screen releases every Jzvd
 * player, and back presses go to Jzvd first.
 */
package android.enlude.enlu.activity.addvideo;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.VideoModel;
import android.os.Bundle;
import android.view.View;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

/**
 * Function: 预览
 */

public class PreviewActivity extends BaseActivity {
    private VideoModel videoModel;
    private JzvdStd videoplayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_preview);
        super.onCreate(savedInstanceState);

        setTitle(R.string.preview);
        // The right-hand title bar text is shown and labelled next.
        right_nav_tv.setVisibility(View.VISIBLE);
        right_nav_tv.setText(R.string.next);

        if (getIntent().getSerializableExtra("video") != null) {
            videoModel = (VideoModel) getIntent().getSerializableExtra("video");
        }

        initView();
    }

    private void initView() {
        videoplayer = findViewById(R.id.videoplayer);

        if (videoModel != null && videoModel.path != null) {
            //初始化视频player
            videoplayer.setUp(videoModel.path, videoModel.title, Jzvd.SCREEN_NORMAL);
            videoplayer.startVideo();

            videoplayer.titleTextView.setVisibility(View.GONE);
            videoplayer.fullscreenButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void funcAction() {
        super.funcAction();
        // Without a model only a message is shown and nothing opens.
        if (videoModel == null) {
            MyApplication.showMsg(R.string.video_cannot_be_empty);
        } else {
            Intent intent = new Intent(this,VideoEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("video",videoModel);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Jzvd.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // When Jzvd reports it handled the press, the activity stays open.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }
}
