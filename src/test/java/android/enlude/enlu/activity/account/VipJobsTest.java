package android.enlude.enlu.activity.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import billing.BillingService;
import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J33: VIP purchase from the account page and from a video's download; the billing stand-in answers unpaid
// unless the test sets it paid.
public class VipJobsTest extends AppTestBase {

    @After
    public void unpaidAgain() {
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
        assertTrue(Math.abs(expired - (System.currentTimeMillis() / 1000 + 90 * 86400L)) < 60);
        assertEquals("有效期至：" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(expired * 1000L)), text(account, R.id.tv_expiry));
        assertEquals("续费", text(account, R.id.btn_buy));
        assertFalse(MyApplication.shouldSyncVipInfo);
    }

    @Test
    public void downloadByANonVipLeadsToTheBuyPromptAndOpensOncePaid() throws Exception {
        signUp(newMobile(), "secret1");
        String videoId = uploadVideo("会员下载");
        UserModel me = signUp(newMobile(), "secret1");
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent().putExtra("videoId", videoId)).setup().get();
        waitFor(() -> "会员下载".equals(text(detail, R.id.tv_title)));

        click(detail, R.id.btn_download);
        buyFromPrompt("VIP月卡 15.00");
        waitFor(() -> "支付未完成".equals(lastToast()));
        assertEquals(0, server.state.users.get(me.id).vipExpired);
        assertFalse(MyApplication.mainUser.isVipAndValid());

        BillingService.setPaidForTest(true);
        click(detail, R.id.btn_download);
        buyFromPrompt("VIP月卡 15.00");
        waitFor(() -> MyApplication.mainUser.isVipAndValid());
        assertEquals("accept", ordersOf(me).get(1).state);
        assertTrue(server.state.users.get(me.id).vipExpired > System.currentTimeMillis() / 1000);

        // download now offers the qualities instead of the prompt
        Dialog before = ShadowDialog.getLatestDialog();
        click(detail, R.id.btn_download);
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after != before && after instanceof ActionSheetDialog && after.isShowing());
    }

    /** The download's "VIP first" prompt: buy, then the product. */
    private void buyFromPrompt(String product) throws Exception {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("请先开通VIP", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clickSheetItem(product);
    }

    private List<State.Order> ordersOf(UserModel user) {
        return select(server.state.orders, o -> o.userId.equals(user.id));
    }
}
