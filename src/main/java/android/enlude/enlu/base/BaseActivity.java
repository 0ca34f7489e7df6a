package android.enlude.enlu.base;

import android.content.Context;
import android.enlude.enlu.R;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 页面基类，带自定义标题栏(include_title_bar: 返回、标题、右侧功能键)。
 * Subclasses call setContentView before or after super.onCreate, so the title bar is bound in
 * both places; layouts without it (main, splash, guide) simply leave the views null.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context mContext = this;

    /**
     * The right-hand text of the title bar, hidden by the layout; a click calls funcAction.
     */
    protected TextView right_nav_tv;
    private TextView btn_back;
    private TextView tv_nav_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindTitleBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bindTitleBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindTitleBar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        bindTitleBar();
    }

    private void bindTitleBar() {
        btn_back = findViewById(R.id.btn_back);
        tv_nav_title = findViewById(R.id.tv_nav_title);
        right_nav_tv = findViewById(R.id.right_nav_tv);
        if (btn_back != null) {
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backAction();
                }
            });
        }
        if (right_nav_tv != null) {
            right_nav_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    funcAction();
                }
            });
        }
        if (tv_nav_title != null) {
            tv_nav_title.setText(getTitle());
        }
    }

    /**
     * Both setTitle overloads end here, so the title bar follows them.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (tv_nav_title != null) {
            tv_nav_title.setText(title);
        }
    }

    /**
     * 返回键
     */
    public void backAction() {
        finish();
    }

    /**
     * 右侧功能键，由子类实现
     */
    public void funcAction() {
    }
}
