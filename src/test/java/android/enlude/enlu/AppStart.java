/*
 * Drives the app from its launcher entry to the main screen and prints what each screen shows
 * along the way. The launch intent comes from the package manager, and its component class is
 * loaded by name and set up as a Robolectric activity. Each step runs the looper, taps through the
 * guide pager if one is shown, and builds the activity that the current one started. After the
 * last hop, the looper keeps running for three seconds of wall time so that network answers can
 * land before the final report. `report` and `describe` walk the view tree and print texts, list
 * sizes and pager positions.
 */
package android.enlude.enlu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the replacement server runs, then the manifest's launcher activity starts as a
 * device would start it, the app runs on into Main, and what each screen shows is printed.
 * Not a test: surefire runs it only when asked by name (-Dtest=AppStart).
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        report(screen);
        // At most three hops are taken; if MainActivity has not been reached by then, the test
        // still goes on to the timed wait and final report on whatever screen it holds.
        for (int i = 0; i < 3 && !(screen instanceof MainActivity); i++) {
            // Advancing the looper's clock by two seconds lets messages the screen posted with a
            // delay run before looking for the next started activity.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            if (screen.findViewById(R.id.vp_guide) != null) {
                // The first run: the user swipes to the last guide page and taps its button.
                ViewPager pager = screen.findViewById(R.id.vp_guide);
                // `count - 1` is the last page, so with four pages the pager jumps to index 3.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                shadowOf(getMainLooper()).idle();
                // The pager's children are the pages it has built. Only the page whose `btn_goto`
                // is visible gets clicked.
                for (int p = 0; p < pager.getChildCount(); p++) {
                    View go = pager.getChildAt(p).findViewById(R.id.btn_goto);
                    if (go.getVisibility() == View.VISIBLE) {
                        go.performClick();
                    }
                }
            }
            // This consumes the intent the current screen started last, and that intent becomes
            // the next screen.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            report(screen);
        }
        // Wall time is used here because answers arrive from the HTTP client's own threads. Idling
        // the looper alone would not wait for them, and the 20 ms sleep gives those threads time.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        report(screen);
    }

    private static void report(Activity screen) {
        StringBuilder out = new StringBuilder("\n=== " + screen.getClass().getSimpleName() + " shows:\n");
        describe(screen.getWindow().getDecorView(), out, "  ");
        // The latest dialog may already have been dismissed, so it is printed only while it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  and over it a dialog:\n");
            describe(dialog.getWindow().getDecorView(), out, "  ");
        }
        System.out.println(out);
    }

    /**
     * An invisible or gone view is skipped together with its whole subtree.
     */
    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text print nothing. Lists are summarized by their adapter's count
        // instead of their rows.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            out.append(indent).append("[list of ").append(((RecyclerView) view).getAdapter().getItemCount()).append(" items]\n");
        } else if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            out.append(indent).append("[list of ").append(((AbsListView) view).getAdapter().getCount()).append(" rows]\n");
        }
        if (view instanceof ViewPager) {
            // The page number is one-based: current item 0 of a three-page adapter prints "[page 1
            // of 3]".
            out.append(indent).append("[page ").append(((ViewPager) view).getCurrentItem() + 1).append(" of ")
                    .append(((ViewPager) view).getAdapter().getCount()).append("]\n");
        }
        // Children of an AbsListView are not walked, so rows are not printed again after the
        // "[list of n rows]" line. RecyclerView children are walked.
        if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent + "  ");
            }
        }
    }
}
