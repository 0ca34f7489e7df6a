/*
 * Feeds a fixed list of fragments to a view pager and also drives a bottom tab bar whose buttons
 * line up with those fragments by index. The constructor highlights tab 0 and registers itself as
 * the click listener of every button. A click maps the button's id to its index, repaints the bar
 * and asks MainActivity to move the pager. setTabOn records the index that getCurrentTabIndex and
 * getCurrentFragment report.
 */
package android.enlude.enlu.adapter;

import android.enlude.enlu.MainActivity;
import android.enlude.enlu.R;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter implements View.OnClickListener{
    private List<Fragment> fragments; // 一个tab页面对应一个Fragment
    /**
     * Tab buttons in display order. The constructor replaces this empty list with the caller's, so
     * button i here must match fragment i.
     */
    private List<RelativeLayout> rl_buttons = new ArrayList<>();

    private int currentTabIndex;
    private MainActivity mainActivity;

    public FragmentTabAdapter(MainActivity fa, List<Fragment> fragments, List<RelativeLayout> radios) {
        super(fa.getSupportFragmentManager());
        this.fragments = fragments;
        this.rl_buttons = radios;
        this.mainActivity = fa;
        // Highlights the first tab before any listener is attached, so the bar starts on tab 0 and
        // currentTabIndex is 0.
        setTabOn(0);
        for (int i = 0; i < radios.size(); i++) {
            radios.get(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the button's id is used to find its index; the bar is repainted before the pager is
        // moved.
        int index=getTabIndex(view.getId());
        setTabOn(index);
        mainActivity.setViewPagerSelected(index);
    }

    /**
     * Linear search over the buttons; an id that matches none falls back to tab 0.
     */
    private int getTabIndex(int id){
        for (int i = 0; i < rl_buttons.size(); i++) {
            if (rl_buttons.get(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }
    /**
     * Repaints the whole bar. Each button must contain an ImageView tagged iv and a TextView
     * tagged tv, found by tag. All icons are first set to their gray form and all labels to gray;
     * then the chosen tab gets its red icon and red label. index must be below the button count,
     * or the lookup of the chosen tab throws.
     */
    public void setTabOn(int index){
        currentTabIndex = index;
        List<ImageView> iv_buttons = new ArrayList<>();
        List<TextView> tv_buttons = new ArrayList<>();

        // Gathers each button's icon and label in order, so entry i of both lists belongs to
        // button i.
        for (int i = 0; i < rl_buttons.size(); i++) {
            RelativeLayout rl = rl_buttons.get(i);
            iv_buttons.add(rl.findViewWithTag("iv"));
            tv_buttons.add(rl.findViewWithTag("tv"));
        }

        // 重置所有Tab的状态
        for (int i = 0; i < iv_buttons.size(); i++) {
            ImageView iv = iv_buttons.get(i);
            TextView tv = tv_buttons.get(i);
            // Gray icons exist for indexes 0 to 4, while every label is grayed whatever its index.
            switch (i) {
                case 0:
                    iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_home_gray));
                    break;
                case 1:
                    iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_fire_gray));
                    break;
                case 2:
                    iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_sub_gray));
                    break;
                case 3:
                    iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_message_gray));
                    break;
                case 4:
                    iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_library_gray));
                    break;
            }
            tv.setTextColor(mainActivity.getResources().getColor(R.color.gray_color));

        }

        // 被选中的tab改变其状态
        ImageView iv = iv_buttons.get(index);
        TextView tv = tv_buttons.get(index);
        // For example, index 2 first grays every tab, then sets tab 2's icon to tab_sub_red and
        // its label to red.
        switch (index) {
            case 0:
                iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_home_red));
                tv.setTextColor(mainActivity.getResources().getColor(R.color.red_color));

                break;
            case 1:
                iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_fire_red));
                tv.setTextColor(mainActivity.getResources().getColor(R.color.red_color));
                break;
            case 2:
                iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_sub_red));
                tv.setTextColor(mainActivity.getResources().getColor(R.color.red_color));
                break;
            case 3:
                iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_message_red));
                tv.setTextColor(mainActivity.getResources().getColor(R.color.red_color));
                break;
            case 4:
                iv.setImageDrawable(mainActivity.getResources().getDrawable(R.mipmap.tab_library_red));
                tv.setTextColor(mainActivity.getResources().getColor(R.color.red_color));
                break;
        }
    }
    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    /**
     * Returns the fragment at the index last passed to setTabOn; the pager's own position is not
     * read here.
     */
    public Fragment getCurrentFragment() {
        return fragments.get(currentTabIndex);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null fragment list gives zero pages.
        return fragments != null ? fragments.size() : 0;
    }

}
