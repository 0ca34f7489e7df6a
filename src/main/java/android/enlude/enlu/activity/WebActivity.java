package android.enlude.enlu.activity;

import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.util.Utils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page whose title and URL come from the Intent extras under the TITLE and URL keys.
 * JavaScript is on, and cached copies are used before the network. Links open inside the same
 * WebView, and the back key steps back through its history before leaving the screen. An empty or
 * missing URL shows a server error toast and loads nothing.
 */
public class WebActivity extends BaseActivity {

    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String QA = "帮助文档";
    public static final String INVITE_POLICY = "邀请政策";
    public static final String PRIVACY_POLICY = "隐私政策";
    public static final String USER_PROTOCOL = "用户协议";
    public static final String ABOUT = "联系我们";

    private String mTitle;
    private String mUrl;
    private WebView mr_wv_webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_must_read);
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }


    protected void initView() {
        mr_wv_webview = findViewById(R.id.mr_wv_webview);
    }

    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mTitle = bundle.getString(TITLE);
            mUrl = bundle.getString(URL);
            setTitle(mTitle);
        }

        WebSettings ws = mr_wv_webview.getSettings();
        ws.setJavaScriptEnabled(true);
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        if (TextUtils.isEmpty(mUrl)) {
            Utils.showToast(mContext, getString(R.string.server_err));
            return;
        }

        mr_wv_webview.loadUrl(mUrl);
        mr_wv_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while history exists; only then does the key close the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mr_wv_webview.canGoBack()) {
            mr_wv_webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
