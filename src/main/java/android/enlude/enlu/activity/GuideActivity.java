/*
 * Shows a three-page full-screen introduction in a ViewPager with a dot indicator, and opens
 * MainActivity from a button on the last page. onCreate switches the window to immersive mode.
 * initView then attaches the page listener, and initData builds the page views and installs the
 * adapter. getPages also looks up and sizes the indicator, so the listener depends on initData
 * having run; its pages check covers the time before that.
 */
package android.enlude.enlu.activity;

import android.content.Intent;
import android.enlude.enlu.MainActivity;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.widget.IndicatorView;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {
    static final String TAG = "GuideActivity";

    private ViewPager vp_guide;
    private IndicatorView indicatorView;
    private List<View> pages;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_guide);
        super.onCreate(savedInstanceState);
        // Hides the navigation bar and lays content out behind the system bars. The immersive flag
        // keeps ordinary taps on the content from bringing the bars back.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        // A translucent navigation bar lets the guide pictures draw beneath the navigation bar
        // area.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        initView();
        initData();
    }

    private void initView(){
        vp_guide = findViewById(R.id.vp_guide);
        vp_guide.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                // Keeps the indicator in step with the visible page. pages is null until initData
                // runs, and the guard skips the update until then.
                if(pages!=null && pages.size()>0){
                    indicatorView.setCurIndicatorIndex(i);
                    if(i == pages.size()-1){

                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initData(){
        pages = getPages();
        ViewAdapter adapter = new ViewAdapter(pages);
        vp_guide.setAdapter(adapter);
    }

    /**
     * Adapter over a fixed list of already inflated views. Each position maps to one view, which
     * is reused every time the pager shows that page, so nothing is inflated on demand.
     */
    public class ViewAdapter extends PagerAdapter {

        private List<View> datas;

        public ViewAdapter(List<View> guidePages) {
            datas = guidePages;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view object is attached and returned as the page key, which is why
            // isViewFromObject can compare by identity.
            View view = datas.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the stored view rather than the passed object. Both are the same instance,
            // since instantiateItem returned that view.
            View view = datas.get(position);
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Builds one page per index 0 to 2, taking picture, title and description from the three
     * parallel arrays at the same index. The arrays, the loop bound and the indicator count must
     * all stay at the same length.
     */
    private List<View> getPages(){
        List<View> pages = new ArrayList<>();
        int[] picResIds= new int[]{R.mipmap.guide0,R.mipmap.guide1, R.mipmap.guide2};
        int[] titles = new int[]{R.string.guide0_title1,R.string.guide1_title1,R.string.guide2_title1};
        int[] descs = new int[]{R.string.guide0_title2,R.string.guide1_title2,R.string.guide2_title2};
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < 3; i++) {
            // Inflated with a null parent because the adapter attaches each view to the pager
            // itself.
            View view = inflater.inflate(R.layout.item_page, null);
            ImageView iv_pic = view.findViewById(R.id.iv_pic);
            TextView tv_title1 = view.findViewById(R.id.tv_title1);
            TextView tv_title2 = view.findViewById(R.id.tv_title2);
            Button btn_gotoApp = view.findViewById(R.id.btn_goto);
            // Only the last page (i == 2) shows the enter button. It starts MainActivity and
            // finishes the guide, so Back does not return here.
            if(i == 2){
                btn_gotoApp.setVisibility(View.VISIBLE);
                btn_gotoApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(GuideActivity.this, MainActivity.class));
                        finish();
                    }
                });
            }else btn_gotoApp.setVisibility(View.GONE);
            iv_pic.setImageResource(picResIds[i]);
            tv_title1.setText(titles[i]);
            tv_title2.setText(descs[i]);
            pages.add(view);
        }
        // The indicator is looked up here rather than in initView, so it exists only after
        // getPages has run.
        indicatorView = findViewById(R.id.indicatorView);
        indicatorView.setIndicatorCount(3);
        return pages;
    }

    static final int RC_REQUEST_GUIDE=10002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the request code, result code and intent, then leaves all handling to the
        // superclass.
        Log.d(TAG,"onActivityResult("+requestCode+","+resultCode+","+data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
