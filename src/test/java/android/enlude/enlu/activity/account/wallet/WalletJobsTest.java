/*
 * Tests the wallet screens against the test server: the balance and paged flow list, adding and
 * deleting bank cards, the card editor's checks, and withdrawing to a chosen card. Each test signs
 * up a fresh user and seeds the server with server.credit or a direct POST. It then drives
 * activities built by Robolectric, following each started screen. Results of screens opened for a
 * result are handed back by hand with receiveResult. Both the screen text and the records in
 * server.state are checked, so a withdrawal is seen in the balance, the flows, the history and its
 * detail message.
 */
package android.enlude.enlu.activity.account.wallet;

import android.content.Intent;
import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.message.MessageDetailActivity;
import android.enlude.enlu.db.UserModel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J30 wallet, J31 bank cards, J32 withdraw (with its history and detail).
public class WalletJobsTest extends AppTestBase {

    @Test
    public void walletShowsTheServerBalanceAndPagesItsFlows() throws Exception {
        UserModel me = signUp(newMobile(), "secret1");
        // Twelve credits of 1 to 12 sum to 78, hence the expected "78.00"; the first page holds
        // ten flows, newest first, so row 0 is the twelfth.
        for (int i = 1; i <= 12; i++) {
            server.credit(me.id, i, "收益" + i);
        }
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        ListView list = wallet.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("78.00", text(wallet, R.id.tv_balance));
        assertEquals("收益12", text(row(list, 0), R.id.tv_title));
        assertEquals("12.00", text(row(list, 0), R.id.tv_amount));

        // scrolled to the bottom, the next page comes
        list.setSelection(9);
        // Selecting row 9 brings the list's last row into view, which loads the second page with
        // the remaining two flows; row 11 is then the oldest, "收益1".
        waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("收益1", text(row(list, 11), R.id.tv_title));
    }

    @Test
    public void aCardIsAddedWithABankFromTheServerAndDeleted() throws Exception {
        UserModel me = signUp(newMobile(), "secret1");
        ActivityController<CardlistActivity> controller = Robolectric.buildActivity(CardlistActivity.class).setup();
        CardlistActivity cards = controller.get();
        ListView list = cards.findViewById(R.id.listView);
        // The right navigation text opens the card editor.
        click(cards, R.id.right_nav_tv);
        CardEditActivity edit = follow(cards, CardEditActivity.class);
        type(edit, R.id.et_account, "6222020012345678");
        type(edit, R.id.et_username, "张三");
        type(edit, R.id.et_branch, "西湖支行");
        // The bank row is tapped only after the asynchronously loaded bank list has arrived.
        waitForBanks(edit);
        click(edit, R.id.ll_bank);
        clickSheetItem("中国建设银行");
        assertEquals("中国建设银行", text(edit, R.id.tv_bank));
        click(edit, R.id.btn_confirm);
        waitFor(edit::isFinishing);
        assertEquals("添加成功", lastToast());
        List<State.Card> mine = cardsOf(me);
        assertEquals(1, mine.size());
        // The bank picked by name is stored by id; in these tests "2" is the bank chosen here, and
        // "1" is the bank the withdrawal test shows for its first card.
        assertEquals("2", mine.get(0).bankId);
        assertEquals("西湖支行", mine.get(0).branch);

        // Pausing and resuming the list screen makes it load the cards again, so the new card
        // appears.
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        // The title joins name and account with two spaces; the subtitle joins bank and branch
        // with one.
        assertEquals("张三  6222020012345678", text(row, R.id.tv_title));
        assertEquals("中国建设银行 西湖支行", text(row, R.id.tv_time));

        // A long press on the row opens the action sheet that holds the delete entry.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        clickSheetItem("删除");
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("删除成功", lastToast());
        assertTrue(cardsOf(me).isEmpty());
    }

    @Test
    public void cardEditAsksForAccountNameAndBank() throws Exception {
        UserModel me = signUp(newMobile(), "secret1");
        CardEditActivity edit = Robolectric.buildActivity(CardEditActivity.class).setup().get();
        waitForBanks(edit);
        // The checks run in order: account, then name, then bank, each stopping at the first
        // failure with its own toast.
        click(edit, R.id.btn_confirm);
        assertEquals("账号不能为空", lastToast());
        type(edit, R.id.et_account, "6222020012345678");
        click(edit, R.id.btn_confirm);
        assertEquals("姓名不能为空", lastToast());
        type(edit, R.id.et_username, "张三");
        click(edit, R.id.btn_confirm);
        assertEquals("请选择银行", lastToast());
        // the bank picker opens by itself
        clickSheetItem("招商银行");
        assertEquals("招商银行", text(edit, R.id.tv_bank));
        assertTrue(cardsOf(me).isEmpty());
    }

    @Test
    public void aWithdrawalToAChosenCardShowsInTheBalanceAndTheHistory() throws Exception {
        UserModel me = signUp(newMobile(), "secret1");
        // 356.70 credited; the withdraw screen is expected to offer 300.00 of it as withdrawable.
        server.credit(me.id, 356.7f, "视频收益");
        addCard("李四", "6222020012345678", "1");
        addCard("李四", "6217000098765432", "2");
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        WalletActivity wallet = controller.get();
        waitFor(() -> text(wallet, R.id.tv_balance).equals("356.70"));
        click(wallet, R.id.right_nav_tv);
        WithdrawActivity withdraw = follow(wallet, WithdrawActivity.class);
        assertEquals("356.70", text(withdraw, R.id.tv_balance));
        assertEquals("300.00", text(withdraw, R.id.tv_withdrawable));
        // With no card chosen yet, the first card added is shown by default: name, bank and the
        // account's last five digits, here "45678".
        waitFor(() -> text(withdraw, R.id.tv_card).equals("李四  中国工商银行  45678"));

        // choose the second card from the list
        click(withdraw, R.id.ll_card);
        CardlistActivity cards = follow(withdraw, CardlistActivity.class);
        ListView list = cards.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Clicking the second row picks that card and finishes the list, and its result is then
        // passed back to the withdraw screen, because Robolectric does not deliver it on its own.
        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(cards.isFinishing());
        shadowOf(withdraw).receiveResult(new Intent(withdraw, CardlistActivity.class), shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        assertEquals("李四  中国建设银行  65432", text(withdraw, R.id.tv_card));

        // The "all" button fills the amount with the withdrawable sum.
        click(withdraw, R.id.btn_all);
        assertEquals("300.00", text(withdraw, R.id.et_amount));
        click(withdraw, R.id.btn_confirm);
        waitFor(withdraw::isFinishing);
        assertEquals("提现申请已提交，请等待审核", lastToast());
        State.Withdraw applied = withdrawsOf(me).get(0);
        assertEquals(300.0, applied.amount, 0.001);
        assertEquals("6217000098765432", applied.account);
        // The server takes the amount off the balance as soon as the withdrawal is applied for:
        // 356.70 − 300.00 = 56.70.
        assertEquals(56.7, server.state.users.get(me.id).balance, 0.001);

        // pulled to refresh, the wallet shows the new balance and the withdrawal's flow
        pullToRefresh(wallet.findViewById(R.id.include_swipe_refreshlayout));
        waitFor(() -> text(wallet, R.id.tv_balance).equals("56.70"));
        ListView flows = wallet.findViewById(R.id.listView);
        // The flow names the bank and the account's last four digits, and shows the amount as
        // negative.
        assertEquals("提现到中国建设银行(尾号5432)", text(row(flows, 0), R.id.tv_title));
        assertEquals("-300.00", text(row(flows, 0), R.id.tv_amount));

        click(wallet, R.id.right_nav_tv);
        WithdrawActivity again = follow(wallet, WithdrawActivity.class);
        // After the withdrawal, 56.70 remains and 0.00 is expected to be withdrawable.
        assertEquals("0.00", text(again, R.id.tv_withdrawable));
        click(again, R.id.right_nav_tv);
        WithdrawHistoryActivity history = follow(again, WithdrawHistoryActivity.class);
        ListView rows = history.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        View row = row(rows, 0);
        assertEquals("提现金额：300.00", text(row, R.id.tv_title));
        assertEquals("审核中", text(row, R.id.tv_amount));
        // The row text is also the failure message; the account is masked to "***" plus its last
        // five digits.
        assertTrue(text(row, R.id.tv_time), text(row, R.id.tv_time).startsWith("账户：李四 ***65432   "));

        rows.performItemClick(row, 0, 0);
        MessageDetailActivity detail = follow(history, MessageDetailActivity.class);
        // The history row opens the detail screen with the withdrawal's id as messageId.
        assertEquals(applied.id, detail.getIntent().getStringExtra("messageId"));
        waitFor(() -> text(detail, R.id.tv_title).equals("提现申请已提交"));
        assertTrue(text(detail, R.id.tv_content).contains("300.00元到中国建设银行(尾号5432)"));
    }

    @Test
    public void withdrawAsksForACardAndChecksTheAmount() throws Exception {
        UserModel me = signUp(newMobile(), "secret1");
        server.credit(me.id, 150f, "视频收益");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> text(wallet, R.id.tv_balance).equals("150.00"));
        click(wallet, R.id.right_nav_tv);
        WithdrawActivity withdraw = follow(wallet, WithdrawActivity.class);
        assertEquals("100.00", text(withdraw, R.id.tv_withdrawable));
        click(withdraw, R.id.btn_confirm);
        assertEquals("请选择银行卡", lastToast());

        // without a card, the card row opens the editor, whose new card comes back
        click(withdraw, R.id.ll_card);
        CardEditActivity edit = follow(withdraw, CardEditActivity.class);
        type(edit, R.id.et_account, "6222020012345678");
        type(edit, R.id.et_username, "王五");
        waitForBanks(edit);
        click(edit, R.id.ll_bank);
        clickSheetItem("中国银行");
        click(edit, R.id.btn_confirm);
        waitFor(edit::isFinishing);
        shadowOf(withdraw).receiveResult(new Intent(withdraw, CardEditActivity.class), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("王五  中国银行  45678", text(withdraw, R.id.tv_card));

        EditText amount = withdraw.findViewById(R.id.et_amount);
        click(withdraw, R.id.btn_confirm);
        // The amount checks come in order: empty, then malformed ("1.2.3" has two dots), then
        // above the withdrawable sum; none of them records a withdrawal or touches the balance.
        assertEquals("金额不能为空", lastToast());
        amount.setText("1.2.3");
        click(withdraw, R.id.btn_confirm);
        assertEquals("金额格式不正确", lastToast());
        amount.setText("100.01");
        click(withdraw, R.id.btn_confirm);
        assertEquals("金额超过可提现金额", lastToast());
        assertTrue(withdrawsOf(me).isEmpty());
        assertEquals(150.0, server.state.users.get(me.id).balance, 0.001);
    }

    // ---- helpers ----

    /** The bank list comes when the editor opens; a user taps the bank row once it has come. */
    private static void waitForBanks(CardEditActivity edit) throws Exception {
        // Reads the editor's private field "bankArray" by reflection; it turns non-null once the
        // bank list has come, so renaming that field breaks these tests.
        waitFor(() -> ReflectionHelpers.getField(edit, "bankArray") != null);
    }

    private static void addCard(String name, String account, String bankId) throws Exception {
        // Adds a card straight through the server's card endpoint, skipping the editor; bank_id is
        // sent as a string.
        call("POST", "/user/wallet/card", params("name", name, "account", account, "bank_id", bankId));
    }

    /**
     * Cards and withdrawals are filtered by user id, keeping the server's order.
     */
    private List<State.Card> cardsOf(UserModel user) {
        return select(server.state.cards, c -> c.userId.equals(user.id));
    }

    private List<State.Withdraw> withdrawsOf(UserModel user) {
        return select(server.state.withdraws, w -> w.userId.equals(user.id));
    }
}
