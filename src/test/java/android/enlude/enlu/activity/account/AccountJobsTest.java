/*
 * Checks the account page and the screens reached from it: account settings with avatar and name,
 * phone and email binding, password change, app settings, help with feedback, protocol texts and
 * about. State is set up through the server's API with call and signUp, or by editing server.state
 * directly; then the screen is built with Robolectric, and its views and started intents are
 * compared against server.state and MyApplication.mainUser. me gives the server's record of the
 * logged-in user, and opens clicks a view and checks which activity it started.
 */
package android.enlude.enlu.activity.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.LoginActivity;
import android.enlude.enlu.activity.account.setting.AccountSettingActivity;
import android.enlude.enlu.activity.account.setting.BindEmailActivity;
import android.enlude.enlu.activity.account.setting.BindPhoneActivity;
import android.enlude.enlu.activity.account.setting.ChangePasswordActivity;
import android.enlude.enlu.activity.account.wallet.WalletActivity;
import android.enlude.enlu.activity.home.subscribe.SubscribeAllActivity;
import android.enlude.enlu.activity.message.MessageDetailActivity;
import android.enlude.enlu.util.SPUtil;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J9-J16: the account page, account settings, binding, password, settings, help, protocol, about.
public class AccountJobsTest extends AppTestBase {

    /**
     * Needs a logged-in user, since it looks up mainUser's id; the returned record is the one the
     * server holds, so setting its fields changes the server directly.
     */
    private State.User me() {
        return server.state.users.get(MyApplication.mainUser.id);
    }

    /** Clicks the view and checks the screen it starts. */
    private static Intent opens(Activity activity, View view, Class<?> screen) {
        view.performClick();
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
        // only what its own click started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void accountPageShowsTheUserAndOpensEachLink() throws Exception {
        String mobile = newMobile();
        // The setup leaves one of each count: a second user likes the video and follows this one,
        // then this user logs back in and follows the second.
        String id = signUp(mobile, "secret1").id;
        String video = uploadVideo("我的视频");
        String other = signUp(newMobile(), "secret1").id;
        call("POST", "/video/like/" + video, null);
        call("POST", "/home/follow/" + id, null);
        call("POST", "/login", params("mobile", mobile, "password", "secret1"));
        call("POST", "/home/follow/" + other, null);
        // The avatar is uploaded as a multipart file, so the page has an image to load.
        File picture = File.createTempFile("avatar", ".png");
        Files.write(picture.toPath(), png(40, 30));
        RequestParams avatar = new RequestParams();
        avatar.put("avatar", picture);
        call("POST", "/user/avatar", avatar);
        buyVip();

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(MyApplication.mainUser.name, text(account, R.id.tv_username));
        assertEquals("1", text(account, R.id.tv_thumbnum));
        assertEquals("1", text(account, R.id.tv_subscribenum));
        assertEquals("1", text(account, R.id.tv_fannum));
        assertEquals(View.VISIBLE, account.findViewById(R.id.iv_vip).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.iv_mc).getVisibility());
        // vipExpired is in seconds; multiplying by 1000 gives the milliseconds Date expects,
        // formatted as a day like the page shows.
        String expiry = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(me().vipExpired * 1000L));
        assertEquals(str(R.string.expiry_) + expiry, text(account, R.id.tv_expiry));
        assertEquals(str(R.string.renew), text(account, R.id.btn_buy));
        waitFor(() -> loaded(account.findViewById(R.id.civ_avatar)));

        opens(account, account.findViewById(R.id.right_nav_tv), AccountSettingActivity.class);
        opens(account, account.findViewById(R.id.btn_wallet), WalletActivity.class);
        opens(account, account.findViewById(R.id.btn_protocol), ProtocolActivity.class);
        opens(account, account.findViewById(R.id.btn_help), HelpActivity.class);
        opens(account, account.findViewById(R.id.btn_about), AboutActivity.class);
        opens(account, account.findViewById(R.id.btn_setting), SettingActivity.class);
        // Both counters open the same list screen, told apart by the "from" extra.
        assertEquals("follow", opens(account, account.findViewById(R.id.ll_subscribe), SubscribeAllActivity.class).getStringExtra("from"));
        assertEquals("fan", opens(account, account.findViewById(R.id.ll_fan), SubscribeAllActivity.class).getStringExtra("from"));
        click(account, R.id.ll_thumb);
        assertEquals("您共获得1个赞", lastToast());
    }

    @Test
    public void accountSettingsRenameAndTakeANewAvatarByCameraOrAlbum() throws Exception {
        String mobile = newMobile();
        signUp(mobile, "secret1");
        // The email is set straight on the server record, and reloadUser runs before the screen is
        // built that later shows it.
        me().email = "me" + mobile + "@example.com";
        reloadUser();

        ActivityController<AccountSettingActivity> screen = Robolectric.buildActivity(AccountSettingActivity.class).setup();

        // the camera app writes the photo where it was told, while the system recreates the screen
        click(screen.get(), R.id.rl_avatar);
        clickSheetItem(str(R.string.camera));
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture writes to output_image.jpg; the test puts its photo under that name in the
        // recreated screen's external cache directory.
        assertEquals("output_image.jpg", output.getLastPathSegment());
        // Recreating before the result arrives checks that the screen can still handle the photo
        // it asked for and still shows the mobile and email.
        AccountSettingActivity settings = screen.recreate().get();
        assertEquals(mobile, text(settings, R.id.tv_mobile));
        assertEquals(me().email, text(settings, R.id.tv_email));
        ImageView avatar = settings.findViewById(R.id.civ_avatar);
        byte[] photo = png(40, 30);
        Files.write(new File(settings.getExternalCacheDir(), "output_image.jpg").toPath(), photo);
        // The result carries no data; the picture is read from the file the capture intent named.
        shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, null);
        // A width of 40 shows the new picture is displayed right after the result, ahead of the
        // wait for the upload.
        assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        waitFor(() -> me().avatar != null && me().avatar.equals(MyApplication.mainUser.avatar) && loaded(avatar));
        // served fetches the stored avatar back, and its bytes must equal the PNG written, so the
        // file reached the server unchanged.
        assertArrayEquals(photo, served(me().avatar));

        // the album hands back a picture of the device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first avatar is kept so the wait can tell when the album picture has replaced it.
        String first = me().avatar;
        click(settings, R.id.rl_avatar);
        clickSheetItem(str(R.string.album));
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = File.createTempFile("album", ".png");
        byte[] image = png(20, 10);
        Files.write(picture.toPath(), image);
        // The picked picture comes back as a file Uri in the result's data.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(20, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        waitFor(() -> !first.equals(MyApplication.mainUser.avatar) && loaded(avatar));
        assertArrayEquals(image, served(me().avatar));
        assertEquals(me().avatar, MyApplication.mainUser.avatar);
        // one from Downloads under an id that is not a number is not taken; the avatar stays
        click(settings, R.id.rl_avatar);
        pickFromDownloads(settings);
        assertArrayEquals(image, served(me().avatar));

        // a changed name is saved on the way back
        type(settings, R.id.et_username, "新昵称");
        click(settings, R.id.btn_back);
        // The rename is sent when leaving; waiting on isFinishing lets the reply arrive before the
        // server record is read.
        waitFor(settings::isFinishing);
        assertEquals("新昵称", me().name);
        assertEquals("新昵称", MyApplication.mainUser.name);
    }

    @Test
    public void bindPhoneAndEmailWithTheirCodes() throws Exception {
        String id = signUp(newMobile(), "secret1").id;
        AccountSettingActivity settings = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();

        click(settings, R.id.ll_mobile);
        BindPhoneActivity phone = follow(settings, BindPhoneActivity.class);
        String mobile = newMobile();
        type(phone, R.id.et_mobile, mobile);
        clickFor(phone, R.id.btn_send_verify_code, "验证码已发送");
        type(phone, R.id.et_verifycode, server.lastCode(mobile));
        clickFor(phone, R.id.btn_confirm, str(R.string.bind_success));
        // Success finishes the screen and updates both the server record and mainUser.
        assertTrue(phone.isFinishing());
        assertEquals(mobile, server.state.users.get(id).mobile);
        assertEquals(mobile, MyApplication.mainUser.mobile);

        click(settings, R.id.ll_email);
        BindEmailActivity email = follow(settings, BindEmailActivity.class);
        String address = "u" + mobile + "@example.com";
        type(email, R.id.et_email, address);
        clickFor(email, R.id.btn_send_verify_code, "验证码已发送");
        // Email codes are looked up by address, as phone codes are by mobile.
        type(email, R.id.et_verifycode, server.lastCode(address));
        clickFor(email, R.id.btn_confirm, str(R.string.bind_success));
        assertTrue(email.isFinishing());
        assertEquals(address, server.state.users.get(id).email);
        assertEquals(address, MyApplication.mainUser.email);
    }

    @Test
    public void bindPhoneRefusesBadInput() throws Exception {
        // A second account holds this mobile first; signing up mine afterwards leaves mine logged
        // in, so binding the taken number is refused.
        String taken = newMobile();
        signUp(taken, "secret1");
        String mine = newMobile();
        signUp(mine, "secret1");
        BindPhoneActivity phone = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        click(phone, R.id.btn_send_verify_code);
        assertEquals(str(R.string.account_not_be_empty), lastToast());
        click(phone, R.id.btn_confirm);
        assertEquals(str(R.string.phone_not_be_empty), lastToast());
        // A six-digit number is refused with mobile_error.
        type(phone, R.id.et_mobile, "139123");
        click(phone, R.id.btn_send_verify_code);
        assertEquals(str(R.string.mobile_error), lastToast());
        type(phone, R.id.et_mobile, taken);
        clickFor(phone, R.id.btn_send_verify_code, "该手机号已被使用");

        String mobile = newMobile();
        type(phone, R.id.et_mobile, mobile);
        click(phone, R.id.btn_confirm);
        assertEquals(str(R.string.verifycode_not_be_empty), lastToast());
        clickFor(phone, R.id.btn_send_verify_code, "验证码已发送");
        type(phone, R.id.et_verifycode, wrongCode(server.lastCode(mobile)));
        clickFor(phone, R.id.btn_confirm, "验证码错误");
        assertFalse(phone.isFinishing());
        // The refused bind leaves the account's mobile as it was.
        assertEquals(mine, me().mobile);
    }

    @Test
    public void bindEmailRefusesBadInput() throws Exception {
        signUp(newMobile(), "secret1");
        BindEmailActivity email = Robolectric.buildActivity(BindEmailActivity.class).setup().get();
        click(email, R.id.btn_send_verify_code);
        // An empty email gives the same message for both buttons.
        assertEquals(str(R.string.email_not_empty), lastToast());
        click(email, R.id.btn_confirm);
        assertEquals(str(R.string.email_not_empty), lastToast());
        type(email, R.id.et_email, "not-an-email");
        clickFor(email, R.id.btn_send_verify_code, "邮箱格式不正确");

        String address = "e" + newMobile() + "@example.com";
        type(email, R.id.et_email, address);
        click(email, R.id.btn_confirm);
        assertEquals(str(R.string.verifycode_not_be_empty), lastToast());
        clickFor(email, R.id.btn_send_verify_code, "验证码已发送");
        type(email, R.id.et_verifycode, wrongCode(server.lastCode(address)));
        clickFor(email, R.id.btn_confirm, "验证码错误");
        assertFalse(email.isFinishing());
        // The account was made without an email, and the refused bind leaves it null.
        assertNull(me().email);
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        signUp(newMobile(), "secret1");
        AccountSettingActivity settings = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        click(settings, R.id.btn_password);
        ChangePasswordActivity change = follow(settings, ChangePasswordActivity.class);
        type(change, R.id.et_old_password, "secret1");
        type(change, R.id.et_password, "secret2");
        type(change, R.id.et_password2, "secret2");
        clickFor(change, R.id.btn_confirm, str(R.string.modify_success));
        assertTrue(change.isFinishing());
        assertEquals("secret2", me().password);
    }

    @Test
    public void changePasswordRefusesBadInput() throws Exception {
        signUp(newMobile(), "secret1");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        click(change, R.id.btn_confirm);
        assertEquals(str(R.string.old_password_not_be_empty), lastToast());
        // A wrong old password passes the screen's own checks; it is refused only once the new
        // passwords are filled and match.
        type(change, R.id.et_old_password, "wrong1");
        click(change, R.id.btn_confirm);
        assertEquals(str(R.string.password_not_be_empty), lastToast());
        type(change, R.id.et_password, "secret2");
        click(change, R.id.btn_confirm);
        assertEquals(str(R.string.password2_not_be_empty), lastToast());
        type(change, R.id.et_password2, "secret3");
        click(change, R.id.btn_confirm);
        assertEquals(str(R.string.password_not_equal), lastToast());
        type(change, R.id.et_password2, "secret2");
        clickFor(change, R.id.btn_confirm, "当前密码不正确");
        assertFalse(change.isFinishing());
        assertEquals("secret1", me().password);
    }

    @Test
    public void settingsKeepPushOnTheServerAndPlayInBackgroundLocallyAndClearHistories() throws Exception {
        signUp(newMobile(), "secret1");
        buyVip();
        String video = uploadVideo("看过的");
        call("GET", "/video/" + video, null);
        // A saved search history that clearing must reduce to the empty string.
        SPUtil.put(MyApplication.mContext, "searchHistory", Arrays.asList("猫"));
        // Push is turned off on the server, so the switch must show it off when the screen loads.
        me().push = false;

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Switch push = settings.findViewById(R.id.switch_notify);
        // the server's value is shown (and posted back, which ends with the loading dialog)
        waitFor(() -> !push.isChecked() && !ShadowDialog.getLatestDialog().isShowing());
        // Turning the switch on sends the new value; the wait ends once the server has it and the
        // loading dialog is gone.
        push.performClick();
        waitFor(() -> me().push && !ShadowDialog.getLatestDialog().isShowing());

        settings.findViewById(R.id.switch_playinback).performClick();
        // Play-in-background is kept only in preferences, as a string, and a new SettingActivity
        // reads it back checked.
        assertEquals("true", SPUtil.get(MyApplication.mContext, "playInBack", "false"));
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.switch_playinback)).isChecked());

        clickFor(settings, R.id.btn_clear_watch, str(R.string.clear_watch_success));
        // No watch-history mark may remain for this user after clearing.
        for (State.Mark m : server.state.history) {
            assertFalse(m.userId.equals(me().id));
        }
        click(settings, R.id.btn_clear_search);
        assertEquals(str(R.string.clear_search_success), lastToast());
        assertEquals("", SPUtil.get(MyApplication.mContext, "searchHistory", ""));
    }

    @Test
    public void helpShowsTheServersItemsAndSendsFeedback() throws Exception {
        signUp(newMobile(), "secret1");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ExpandableListView list = help.findViewById(R.id.elistview);
        // The first category and its first item come from the server's data, so the list must show
        // both.
        State.HelpCategory category = server.state.data.help.get(0);
        State.Help item = category.helps.get(0);
        // The list fills after the help data arrives, so the test waits for the item's title.
        waitFor(() -> findText(list, item.title) != null);
        assertNotNull(findText(list, category.name));

        // An item opens MessageDetailActivity, whose content is filled later, hence the wait on
        // its text.
        findText(list, item.title).performClick();
        MessageDetailActivity detail = follow(help, MessageDetailActivity.class);
        waitFor(() -> item.content.equals(text(detail, R.id.tv_content)));
        assertEquals(item.title, text(detail, R.id.tv_title));

        EditText content = help.findViewById(R.id.et_content);
        content.setText("播放时偶尔卡顿");
        // Feedback is sent from the keyboard's send action, not from a button.
        content.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> str(R.string.thanks_for_feedback).equals(lastToast()));
        // The newest feedback is the last one in the list.
        State.Feedback sent = server.state.feedbacks.get(server.state.feedbacks.size() - 1);
        assertEquals(me().id, sent.userId);
        assertEquals("播放时偶尔卡顿", sent.content);
        // The input is emptied after a successful send.
        assertEquals("", content.getText().toString());
    }

    @Test
    public void feedbackRefusesEmptyTextAndAsksToLogIn() throws Exception {
        // No signUp here, so the screen runs logged out and feedback asks for a login.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        EditText content = help.findViewById(R.id.et_content);
        content.setText("没登录的反馈");
        content.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(str(R.string.login_first), lastToast());
        follow(help, LoginActivity.class);

        // Signing up now logs in; the same screen then refuses empty text before sending anything.
        signUp(newMobile(), "secret1");
        int before = server.state.feedbacks.size();
        content.setText("");
        content.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(str(R.string.please_input_content), lastToast());
        assertEquals(before, server.state.feedbacks.size());
    }

    @Test
    public void protocolOpensEachTextInTheDetailScreen() throws Exception {
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        // Buttons and template keys are paired by index.
        int[] buttons = {R.id.btn_protocol, R.id.btn_privacy, R.id.btn_copyright};
        String[] keys = {"terms", "privacy", "copyright"};
        for (int i = 0; i < buttons.length; i++) {
            click(protocol, buttons[i]);
            // The detail screen starts some time after the click, so the test waits for its intent
            // before following it.
            waitFor(() -> shadowOf(protocol).peekNextStartedActivity() != null);
            MessageDetailActivity detail = follow(protocol, MessageDetailActivity.class);
            State.Paper paper = server.state.data.templates.get(keys[i]);
            assertEquals(paper.title, text(detail, R.id.tv_title));
            // The paper's title appears both in the navigation bar and in the body.
            assertEquals(paper.title, text(detail, R.id.tv_nav_title));
            assertEquals(paper.content, text(detail, R.id.tv_content));
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("V1.2.2", text(about, R.id.tv_version));
    }
}
