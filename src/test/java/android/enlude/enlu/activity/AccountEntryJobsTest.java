/*
 * Drives the register, login, logout and forgotten-password screens under Robolectric and checks
 * each outcome on two sides: in the server's state (users, sessions, recorded codes) and in the
 * app's MyApplication.mainUser plus the preferences read through sp. Each test starts from its own
 * mobile from newMobile. Tests that need an existing account make it with signUp and then set
 * mainUser to null, so the screens open logged out. Codes are read back with server.lastCode, and
 * wrongCode turns one into a code the checks below expect the server to refuse.
 */
package android.enlude.enlu.activity;

import android.enlude.enlu.AppTestBase;
import android.enlude.enlu.MainActivity;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.account.AccountActivity;
import android.enlude.enlu.activity.account.setting.AccountSettingActivity;
import android.enlude.enlu.util.SPUtil;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import stubserver.State;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J6 register, J7 login and logout, J8 forgotten password, driven from their screens.
public class AccountEntryJobsTest extends AppTestBase {

    /**
     * Reads a saved preference as a string, giving the empty string when the key is absent; the
     * tests use it for the "usr", "pwd" and "userid" keys.
     */
    static String sp(String key) {
        return (String) SPUtil.get(MyApplication.mContext, key, "");
    }

    @Test
    public void registerSendsACodeWithCountdownAndCreatesTheAccountLoggedIn() throws Exception {
        String mobile = newMobile();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_toregister);
        RegisterActivity register = follow(login, RegisterActivity.class);

        type(register, R.id.et_account, mobile);
        clickFor(register, R.id.btn_send_verify_code, "验证码已发送");
        Button send = register.findViewById(R.id.btn_send_verify_code);
        // One second of main-looper time moves the countdown one tick, so the button reads 59
        // seconds and cannot be clicked; another 61 seconds takes it past zero, back to its first
        // label and clickable again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("请稍后59s", send.getText().toString());
        assertFalse(send.isClickable());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isClickable());

        // The code is whatever the server recorded for this mobile, so the flow works without
        // knowing its value.
        type(register, R.id.et_verifycode, server.lastCode(mobile));
        type(register, R.id.et_password, "secret1");
        type(register, R.id.et_password2, "secret1");
        type(register, R.id.et_name, "小明");
        // The protocol must be agreed before confirming; registerRefusesBadInput shows the refusal
        // when it is not.
        click(register, R.id.btn_protocol);
        click(register, R.id.btn_confirm);
        // Registration ends by finishing the screen, so waiting on isFinishing lets the reply
        // arrive before the checks read any state.
        waitFor(register::isFinishing);

        // The server record is found through the id the app now holds in mainUser, which ties the
        // new account to the client login.
        State.User user = server.state.users.get(MyApplication.mainUser.id);
        assertEquals(mobile, user.mobile);
        assertEquals("secret1", user.password);
        assertEquals("小明", user.name);
        assertEquals("小明", MyApplication.mainUser.name);
        // Registration saves the same credential keys that the login screen fills its fields from
        // and that the splash logs in with.
        assertEquals(mobile, sp("usr"));
        assertEquals("secret1", sp("pwd"));
        // the session is the new user's
        assertEquals(user.id, call("GET", "/user", null).getJSONObject("user").getString("id"));
    }

    @Test
    public void registerRefusesBadInput() throws Exception {
        String mobile = newMobile();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The checks run in a fixed order, one refusal per field: each step fills only the field
        // the last toast named, so the next click reaches the next check.
        click(register, R.id.btn_send_verify_code);
        assertEquals(str(R.string.account_not_be_empty), lastToast());
        // A seven-digit number is refused as a mobile both when sending a code and when
        // confirming.
        type(register, R.id.et_account, "1234567");
        click(register, R.id.btn_send_verify_code);
        assertEquals(str(R.string.mobile_error), lastToast());
        click(register, R.id.btn_confirm);
        assertEquals(str(R.string.mobile_error), lastToast());

        type(register, R.id.et_account, mobile);
        clickFor(register, R.id.btn_send_verify_code, "验证码已发送");
        click(register, R.id.btn_confirm);
        assertEquals(str(R.string.verifycode_not_be_empty), lastToast());
        type(register, R.id.et_verifycode, server.lastCode(mobile));
        click(register, R.id.btn_confirm);
        assertEquals(str(R.string.password_not_be_empty), lastToast());
        type(register, R.id.et_password, "secret1");
        click(register, R.id.btn_confirm);
        assertEquals(str(R.string.password2_not_be_empty), lastToast());
        type(register, R.id.et_password2, "secret2");
        click(register, R.id.btn_confirm);
        assertEquals(str(R.string.password_not_equal), lastToast());
        type(register, R.id.et_password2, "secret1");
        click(register, R.id.btn_confirm);
        assertEquals("请阅读并同意用户协议和隐私条款", lastToast());

        click(register, R.id.btn_protocol);
        // With every local check passed, only the server can refuse: a wrong code leaves the
        // screen open, nobody logged in and no server account with this mobile.
        type(register, R.id.et_verifycode, wrongCode(server.lastCode(mobile)));
        clickFor(register, R.id.btn_confirm, "验证码错误");
        assertFalse(register.isFinishing());
        assertNull(MyApplication.mainUser);
        // Every server user is scanned, since a refused registration leaves no id to look it up
        // by.
        for (State.User u : server.state.users.values()) {
            assertFalse(mobile.equals(u.mobile));
        }
    }

    @Test
    public void loginKeepsCredentialsAndLogoutForgetsThem() throws Exception {
        String mobile = newMobile();
        // signUp logs the new account in; clearing mainUser and removing each session whose value
        // is this id logs it out on both sides, so the login below must make a new session.
        String id = signUp(mobile, "secret1").id;
        MyApplication.mainUser = null;
        server.state.sessions.values().removeIf(id::equals);

        // the account button of a logged-out user leads to login
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        LoginActivity login = follow(account, LoginActivity.class);
        type(login, R.id.et_account, mobile);
        type(login, R.id.et_password, "wrong1");
        // A wrong password and an unknown mobile get the same message, and neither logs anyone in.
        clickFor(login, R.id.btn_confirm, "手机号或密码错误");
        type(login, R.id.et_account, newMobile());
        type(login, R.id.et_password, "secret1");
        clickFor(login, R.id.btn_confirm, "手机号或密码错误");
        assertNull(MyApplication.mainUser);

        // Only the mobile is retyped; the password field still holds secret1 from the previous
        // attempt.
        type(login, R.id.et_account, mobile);
        click(login, R.id.btn_confirm);
        waitFor(login::isFinishing);
        assertEquals(id, MyApplication.mainUser.id);
        assertTrue(server.state.sessions.containsValue(id));
        assertEquals(mobile, sp("usr"));
        assertEquals("secret1", sp("pwd"));
        // The user id is saved beside usr and pwd.
        assertEquals(id, sp("userid"));

        // the next start finds them
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A new login screen fills its fields from the saved credentials.
        assertEquals(mobile, text(again, R.id.et_account));
        assertEquals("secret1", text(again, R.id.et_password));

        AccountSettingActivity settings = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        // Logout clears mainUser, ends the server session, opens MainActivity and empties pwd and
        // userid; usr is not checked here.
        click(settings, R.id.btn_logout);
        waitFor(() -> MyApplication.mainUser == null);
        follow(settings, MainActivity.class);
        assertFalse(server.state.sessions.containsValue(id));
        assertEquals("", sp("pwd"));
        assertEquals("", sp("userid"));
    }

    @Test
    public void forgottenPasswordSetsANewOneToLogInWith() throws Exception {
        String mobile = newMobile();
        String id = signUp(mobile, "secret1").id;
        MyApplication.mainUser = null;

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_forget);
        ForgetActivity forget = follow(login, ForgetActivity.class);
        type(forget, R.id.et_mobile, mobile);
        clickFor(forget, R.id.btn_send_verify_code, "验证码已发送");
        // After a second of looper time the send button is locked by the same countdown as on
        // registration.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(forget.findViewById(R.id.btn_send_verify_code).isClickable());
        type(forget, R.id.et_verifycode, server.lastCode(mobile));
        // Confirming moves on to ResetPwdActivity; forgottenPasswordRefusesBadInput shows a wrong
        // code getting past this step and being refused only at the reset.
        click(forget, R.id.btn_confirm);
        ResetPwdActivity reset = follow(forget, ResetPwdActivity.class);
        type(reset, R.id.et_password, "newpass");
        type(reset, R.id.et_password2, "newpass");
        clickFor(reset, R.id.btn_confirm, str(R.string.reset_success));
        assertEquals("newpass", server.state.users.get(id).password);

        // After the reset the app goes back to login with the new password filled in, so one click
        // logs in.
        LoginActivity relogin = follow(reset, LoginActivity.class);
        assertEquals("newpass", text(relogin, R.id.et_password));
        click(relogin, R.id.btn_confirm);
        waitFor(relogin::isFinishing);
        assertEquals(id, MyApplication.mainUser.id);
    }

    @Test
    public void forgottenPasswordRefusesBadInput() throws Exception {
        String mobile = newMobile();
        String id = signUp(mobile, "secret1").id;
        MyApplication.mainUser = null;

        ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        // An empty field gives different messages per button: account_not_be_empty for send,
        // phone_not_be_empty for confirm.
        click(forget, R.id.btn_send_verify_code);
        assertEquals(str(R.string.account_not_be_empty), lastToast());
        click(forget, R.id.btn_confirm);
        assertEquals(str(R.string.phone_not_be_empty), lastToast());
        type(forget, R.id.et_mobile, "2345678901");
        click(forget, R.id.btn_send_verify_code);
        assertEquals(str(R.string.mobile_error), lastToast());
        type(forget, R.id.et_mobile, newMobile());
        // A well-formed mobile that has no account is refused when a code is asked for.
        clickFor(forget, R.id.btn_send_verify_code, "该手机号未注册");
        type(forget, R.id.et_mobile, mobile);
        click(forget, R.id.btn_confirm);
        assertEquals(str(R.string.verifycode_not_be_empty), lastToast());
        clickFor(forget, R.id.btn_send_verify_code, "验证码已发送");

        // ForgetActivity accepts the wrong code because one was typed; it is refused only after
        // ResetPwdActivity's own password checks pass, and the stored password stays secret1.
        type(forget, R.id.et_verifycode, wrongCode(server.lastCode(mobile)));
        click(forget, R.id.btn_confirm);
        ResetPwdActivity reset = follow(forget, ResetPwdActivity.class);
        click(reset, R.id.btn_confirm);
        assertEquals(str(R.string.password_not_be_empty), lastToast());
        type(reset, R.id.et_password, "newpass");
        click(reset, R.id.btn_confirm);
        assertEquals(str(R.string.password2_not_be_empty), lastToast());
        type(reset, R.id.et_password2, "newpas2");
        click(reset, R.id.btn_confirm);
        assertEquals(str(R.string.password_not_equal), lastToast());
        type(reset, R.id.et_password2, "newpass");
        clickFor(reset, R.id.btn_confirm, "验证码错误");
        assertEquals("secret1", server.state.users.get(id).password);
    }
}
