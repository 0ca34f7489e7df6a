/*
 * Shows the about screen: the layout is set before the base onCreate runs, then the page is titled
 * and the app's version name, prefixed with "V", is written into the version text view.
 */
package android.enlude.enlu.activity.account;

import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.util.Utils;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_meiha);
        initView();
    }

    private void initView() {
        TextView tv_version = findViewById(R.id.tv_version);
        tv_version.setText("V"+ Utils.getVersionName(mContext));
    }
}
