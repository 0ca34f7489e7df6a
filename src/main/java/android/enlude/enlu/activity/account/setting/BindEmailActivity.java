/*
 * Binds an email address to the account in two steps. Sending a code issues PUT /user/email with
 * the trimmed address and, on success, starts a countdown on the send button. Confirming posts the
 * same address with the entered code to /user/email; on success it copies the address into
 * mainUser and closes the screen. Both steps check only that their fields are non-empty, and any
 * failure shows the server's message.
 */
package android.enlude.enlu.activity.account.setting;

import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 绑定邮箱页
 */
public class BindEmailActivity extends BaseActivity implements View.OnClickListener{


    private EditText et_email;
    private EditText et_verifycode;
    private Button btn_send_verify_code;
    private Button btn_confirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bindemail);
        super.onCreate(savedInstanceState);

        setTitle(R.string.bind_email);
        initView();
    }

    private void initView(){
        et_email = findViewById(R.id.et_email);
        et_verifycode = findViewById(R.id.et_verifycode);
        btn_send_verify_code = findViewById(R.id.btn_send_verify_code);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_send_verify_code.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_confirm:
                confirmAction();
                break;
            case R.id.btn_send_verify_code:
                sendVerifyCodeAction();
                break;
        }
    }


    private void sendVerifyCodeAction(){
        // The address is trimmed, so an address made only of spaces counts as empty.
        final String email = et_email.getText().toString().trim();
        if (email.isEmpty()){
            MyApplication.showMsg(getResources().getString(R.string.email_not_empty));
            et_email.requestFocus();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("email",email);
        // The button is disabled before the request so repeated taps cannot send several codes.
        // onFailure turns it back on, and on success the countdown keeps it off.
        btn_send_verify_code.setClickable(false);
        MyApplication.netEngine.put(mContext, "/user/email", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                MyApplication.showMsg("验证码已发送");

                et_verifycode.requestFocus();

                // Each tick reposts the same runnable, so this one Handler drives the whole
                // countdown and the runnable holds its own counter.
                final Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    // The first tick comes one second after success, taking 60 to 59 and showing
                    // "59s". "0s" shows at about 60 s, and the next tick restores the button. The
                    // button stays unclickable from the tap until then.
                    int duration = 60;
                    @Override
                    public void run() {

                        duration --;
                        if (duration >= 0){
                            btn_send_verify_code.setText("请稍后" + duration + "s");
                            btn_send_verify_code.setClickable(false);
                            handler.postDelayed(this, 1000);
                        }else{
                            btn_send_verify_code.setText("发送验证码");
                            btn_send_verify_code.setClickable(true);
                            handler.removeCallbacks(this);
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);

            }

            @Override
            public void onFailure(int statusCode, String msg) {
                MyApplication.showMsg(msg);
                btn_send_verify_code.setClickable(true);
            }
        });
    }

    private void confirmAction() {
        final String email = et_email.getText().toString().trim();
        String verifyCode = et_verifycode.getText().toString().trim();

        // The email is checked before the code, so when both are empty only the email message
        // shows and the email field gets focus.
        if (email.isEmpty()){
            MyApplication.showMsg(getResources().getString(R.string.email_not_empty));
            et_email.requestFocus();
            return;
        }
        if (verifyCode.isEmpty()){
            MyApplication.showMsg(getResources().getString(R.string.verifycode_not_be_empty));
            et_verifycode.requestFocus();
            return;
        }


        RequestParams params = new RequestParams();
        params.put("email",email);
        // This uses the same /user/email path as the send step, but as a POST that carries the
        // code under "verify".
        params.put("verify",verifyCode);
        MyApplication.netEngine.post(mContext, "/user/email", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // The local email changes only when a user is logged in. AccountSettingActivity
                // shows the new address the next time its initData runs, which happens from
                // onCreate.
                if (MyApplication.mainUser != null){
                    MyApplication.mainUser.email = email;
                }
                MyApplication.showMsg(R.string.bind_success);
                finish();
            }

            @Override
            public void onFailure(int statusCode, String msg) {
               MyApplication.showMsg(msg);
            }
        });
    }
}
