/*
 * Shows a user's home page as three swipeable pages (home, videos, playlists), with a row of
 * buttons acting as tab headers. The id comes from the "userId" extra, and each page fragment
 * receives it before being added. Tapping a button asks the pager to switch page through a
 * callback. Swiping fires onPageSelected, so in both cases setTabOn highlights the button whose
 * index matches the shown page.
 */
package android.enlude.enlu.activity.home.userhome;

import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.base.BaseFragment;
import android.enlude.enlu.fragment.userhome.UserHomeFragment;
import android.enlude.enlu.fragment.userhome.UserPlaylistFragment;
import android.enlude.enlu.fragment.userhome.UserVideoFragment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends BaseActivity {
    private ViewPager vp_main;

    private Button btn_home, btn_video, btn_playlist;

    /**
     * The two lists are matched by index: buttons.get(i) is the header for fragments.get(i).
     */
    public List<BaseFragment> fragments = new ArrayList<>();
    public List<Button> buttons = new ArrayList<>();

    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user);
        super.onCreate(savedInstanceState);

        setTitle(R.string.user_home);

        userId = getIntent().getStringExtra("userId");
        // Without an id the screen closes at once, and the return keeps initView from building
        // pages with no user.
        if (TextUtils.isEmpty(userId)) {
            MyApplication.showMsg("用户信息不存在");
            finish();
            return;
        }

        initView();
        initData();
    }

    private void initView() {
        vp_main = findViewById(R.id.vp_main);
        btn_home = findViewById(R.id.btn_home);
        btn_video = findViewById(R.id.btn_video);
        btn_playlist = findViewById(R.id.btn_playlist);

        UserHomeFragment userHomeFragment = new UserHomeFragment();
        UserVideoFragment userVideoFragment = new UserVideoFragment();
        UserPlaylistFragment userPlaylistFragment = new UserPlaylistFragment();
        // The id is set through a public field on each fragment before the adapter receives it.
        userHomeFragment.userId = userId;
        userVideoFragment.userId = userId;
        userPlaylistFragment.userId = userId;
        fragments.add(userHomeFragment);
        fragments.add(userVideoFragment);
        fragments.add(userPlaylistFragment);

        buttons.add(btn_home);
        buttons.add(btn_video);
        buttons.add(btn_playlist);

        // The callback only moves the pager. The new page then drives the highlight through
        // onPageSelected.
        final UserPageAdapter userPageAdapter = new UserPageAdapter(this, fragments, buttons, new PageChangedCallback() {
            @Override
            public void pageChanged(int index) {
                vp_main.setCurrentItem(index);
            }
        });
        vp_main.setAdapter(userPageAdapter);

        // Keeps the highlighted button in step with the page when the user swipes instead of
        // tapping.
        vp_main.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int index) {
                userPageAdapter.setTabOn(index);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initData() {

    }

    class UserPageAdapter extends FragmentPagerAdapter {
        private List<BaseFragment> fragments;
        private List<Button> buttons;
        private PageChangedCallback pageChangedCallback;
        private BaseActivity mContext;

        public UserPageAdapter(BaseActivity activity, List<BaseFragment> fragments, List<Button> buttons, PageChangedCallback pageChangedCallback) {
            super(activity.getSupportFragmentManager());
            this.fragments = fragments;
            this.buttons = buttons;
            this.mContext = activity;
            this.pageChangedCallback = pageChangedCallback;

            // Each button's tag holds its index, which the click handler reads back as an int page
            // position.
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setOnClickListener(onClickListener);
                buttons.get(i).setTag(i);
            }
            // Highlights the first button to match the pager's starting page.
            setTabOn(0);
        }

        /**
         * Field initializers run after super() and before the constructor body, so this listener
         * already exists when the constructor's loop assigns it.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int index = (int) view.getTag();
                // With no callback, a tap does nothing, not even change the highlight.
                if (pageChangedCallback != null) {
                    pageChangedCallback.pageChanged(index);
                    setTabOn(index);
                }
            }
        };

        /**
         * Makes the button at index red and bold and resets all others to black and normal weight.
         * An index outside the list leaves every button unhighlighted.
         */
        public void setTabOn(int index) {
            for (int i = 0; i < buttons.size(); i++) {
                if (index == i) {
                    buttons.get(i).setTextColor(mContext.getResources().getColor(R.color.red_color));
                    buttons.get(i).getPaint().setFakeBoldText(true);
                } else {
                    buttons.get(i).setTextColor(mContext.getResources().getColor(R.color.black_color));
                    buttons.get(i).getPaint().setFakeBoldText(false);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Hands back the fragment built in initView for this position rather than creating a
            // new one.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            // A null list yields zero pages.
            if (fragments == null) {
                return 0;
            } else {
                return fragments.size();
            }
        }
    }

    /**
     * Lets the adapter ask its owner to switch to a page index without holding a reference to the
     * pager.
     */
    public interface PageChangedCallback {
        void pageChanged(int index);
    }
}
