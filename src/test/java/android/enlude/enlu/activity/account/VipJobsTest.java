/*
 * Tests buying VIP from the account page twice: once while billing answers unpaid, then again
 * after the test sets it paid. The unpaid purchase must leave the order in state "new", vipExpired
 * at 0 and the VIP icon hidden. The paid one must leave an accepted order with a pay number, an
 * expiry about 90 days ahead, a renewal label on the buy button, and the date shown on the page.
 * Orders are picked out of the server state by user id in the order they were added.
 */
package android.enlude.enlu.activity.account;

import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.db.UserModel;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import billing.BillingService;
import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// J33: VIP purchase from the account page; the billing stand-in answers unpaid unless the test sets it paid.
public class VipJobsTest extends AppTestBase {

    @After
    public void unpaidAgain() {
        // The paid answer is switched through a static call, so it is put back after every test;
        // otherwise later tests would start out paid.
        BillingService.setPaidForTest(false);
    }

    @Test
    public void buyingOnTheAccountPageGivesVipOnlyWhenPaid() throws Exception {
        UserModel me = signUp(newMobile(), "secret1");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("购买", text(account, R.id.btn_buy));

        click(account, R.id.btn_buy);
        clickSheetItem("VIP月卡 15.00");
        waitFor(() -> "支付未完成".equals(lastToast()));
        // ordersOf keeps the server's insertion order, so index 0 is the first, unpaid purchase
        // and index 1 the paid one.
        State.Order order = ordersOf(me).get(0);
        assertEquals("new", order.state);
        assertEquals(0, server.state.users.get(me.id).vipExpired);
        assertEquals(View.GONE, account.findViewById(R.id.iv_vip).getVisibility());

        BillingService.setPaidForTest(true);
        click(account, R.id.btn_buy);
        clickSheetItem("VIP季卡 40.00");
        waitFor(() -> account.findViewById(R.id.iv_vip).getVisibility() == View.VISIBLE);
        order = ordersOf(me).get(1);
        assertEquals("accept", order.state);
        assertTrue(order.payno != null);
        long expired = server.state.users.get(me.id).vipExpired;
        // vipExpired is in epoch seconds: a quarterly card adds 90 × 86400 = 7,776,000 seconds to
        // the current time, allowing 60 seconds of drift.
        assertTrue(Math.abs(expired - (System.currentTimeMillis() / 1000 + 90 * 86400L)) < 60);
        // Expiry seconds are turned back into milliseconds and formatted as yyyy-MM-dd in the
        // default time zone, as the page is expected to do.
        assertEquals("有效期至：" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(expired * 1000L)), text(account, R.id.tv_expiry));
        assertEquals("续费", text(account, R.id.btn_buy));
        assertFalse(MyApplication.shouldSyncVipInfo);
    }

    private List<State.Order> ordersOf(UserModel user) {
        return select(server.state.orders, o -> o.userId.equals(user.id));
    }
}
