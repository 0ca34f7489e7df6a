/*
 * Shows a full-screen splash for two seconds and then moves on. During that time it starts a
 * password login with credentials saved in SPUtil, but only when both are non-empty. The delayed
 * doNext call does not wait for that login. It opens MainActivity once the guide flag is set, or
 * GuideActivity otherwise, and finishes the splash either way.
 */
package android.enlude.enlu.activity;

import android.content.Intent;
import android.enlude.enlu.MainActivity;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.util.SPUtil;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

public class SplashActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // 隐藏系统栏，全屏显示
        View view = getWindow().getDecorView();
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // The second call replaces the flags set by the first rather than adding to them.
        view.setSystemUiVisibility(uiOptions);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        initView();

        String usr = (String) SPUtil.get(mContext, "usr", "");
        String pwd = (String) SPUtil.get(mContext, "pwd", "");
        if (!TextUtils.isEmpty(usr) && !TextUtils.isEmpty(pwd))
            MyApplication.requestPswlogin(usr, pwd);

        // A Handler created with no arguments on the main thread runs doNext there after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doNext();
            }
        }, 2000);
    }


    private void initView() {

    }

    private void doNext() {

        // The flag defaults to false, so the guide is shown on a first run or when nothing has
        // been stored.
        boolean isGuideShowed = (Boolean) SPUtil.get(this, "is_guide_showed", false);
        if (isGuideShowed) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
