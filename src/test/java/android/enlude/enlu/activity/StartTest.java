/*
 * Checks what SplashActivity opens: the guide on the first start and MainActivity on later ones,
 * and a login made on its own from saved credentials. Two seconds of main-looper time are run
 * before following from the splash, so its timed step can fire.
 */
package android.enlude.enlu.activity;

import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.MainActivity;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.util.SPUtil;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// J1: the splash opens Guide on the first run and Main later, and logs in again with the saved credentials.
public class StartTest extends AppTestBase {

    @Test
    public void firstStartGoesThroughGuideAndLaterStartsGoStraightToMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        GuideActivity guide = follow(splash, GuideActivity.class);

        ViewPager pager = guide.findViewById(R.id.vp_guide);
        assertEquals(3, pager.getAdapter().getCount());
        // The last of the three pages holds the go button; neighbouring pages can also be children
        // of the pager, so the loop takes the button that is VISIBLE.
        pager.setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        View go = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_goto);
            if (button.getVisibility() == View.VISIBLE) {
                go = button;
            }
        }
        go.performClick();
        MainActivity main = follow(guide, MainActivity.class);
        assertEquals(5, ((ViewPager) main.findViewById(R.id.vp_main)).getAdapter().getCount());

        // A second start in the same test: the guide was already passed, so the splash goes
        // straight to MainActivity.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        follow(splash, MainActivity.class);
    }

    @Test
    public void savedCredentialsLogInAgain() throws Exception {
        String mobile = newMobile();
        signUp(mobile, "secret1");
        MyApplication.mainUser = null;
        // Only usr and pwd are saved; userid is written by the login the splash makes with them.
        SPUtil.put(MyApplication.mContext, "usr", mobile);
        SPUtil.put(MyApplication.mContext, "pwd", "secret1");

        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> MyApplication.mainUser != null);
        assertEquals(mobile, MyApplication.mainUser.mobile);
        assertEquals(MyApplication.mainUser.id, SPUtil.get(MyApplication.mContext, "userid", ""));
    }
}
