/*
 * Lets the user bind a mobile number in two steps, both sent to "/user/mobile". First a PUT with
 * only the mobile asks for a verification code. Then a POST with the mobile and the typed code
 * does the binding. The send button is made unclickable while the first request is in flight.
 * After a code is sent, a one-second Handler loop counts down on the button label before
 * re-enabling it. Both actions read the same mobile field, so the number can be edited between
 * sending and confirming.
 */
package android.enlude.enlu.activity.account.setting;

import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.Utils;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 绑定手机
 */
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {

    private Button btn_send_verify_code, btn_confirm;
    private EditText et_mobile, et_verifycode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bindmobile);
        super.onCreate(savedInstanceState);
        setTitle(R.string.bind_mobile);
        initView();
    }

    private void initView() {
        et_mobile = findViewById(R.id.et_mobile);
        et_verifycode = findViewById(R.id.et_verifycode);
        btn_send_verify_code = findViewById(R.id.btn_send_verify_code);
        btn_confirm = findViewById(R.id.btn_confirm);

        btn_send_verify_code.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_verify_code:
                sendVerifyCodeAction();
                break;
            case R.id.btn_confirm:
                confirmAction();
                break;
        }
    }

    /**
     * Empty and format checks run first; each failure shows a message, moves focus to the mobile
     * field and sends nothing.
     */
    private void sendVerifyCodeAction() {
        final String mobile = et_mobile.getText().toString().trim();
        if (mobile.isEmpty()) {
            MyApplication.showMsg(getResources().getString(R.string.account_not_be_empty));
            et_mobile.requestFocus();
            return;
        }

        if (!Utils.isMobileNO(mobile)) {
            MyApplication.showMsg(getResources().getString(R.string.mobile_error));
            et_mobile.requestFocus();
            return;
        }
        
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        // Disabling before the request stops repeated taps from sending several code requests;
        // only onFailure or the end of the countdown makes it clickable again.
        btn_send_verify_code.setClickable(false);
        // PUT to the same path that confirmAction POSTs to; the HTTP method is what separates
        // "send a code" from "bind".
        MyApplication.netEngine.put(mContext, "/user/mobile", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject obj) {
                MyApplication.showMsg("验证码已发送");
                et_verifycode.requestFocus();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    // The counter starts at 60 and is decremented before it is shown, so ticks
                    // display 59s down to 0s. The run that takes it to -1 restores the label,
                    // about 61 seconds after success.
                    private int duration = 60;

                    @Override
                    public void run() {
                        --duration;
                        if (duration >= 0) {
                            btn_send_verify_code.setText("请稍后" + duration + "s");
                            // Re-asserted on every tick so the button stays disabled for the whole
                            // countdown.
                            btn_send_verify_code.setClickable(false);
                            handler.postDelayed(this, 1000);
                        } else {
                            btn_send_verify_code.setText("发送验证码");
                            btn_send_verify_code.setClickable(true);
                            // The runnable is not re-posted on this branch, so the loop ends here;
                            // removeCallbacks also drops any pending copy of it.
                            handler.removeCallbacks(this);
                        }
                    }
                }, 1000);
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                MyApplication.showMsg(error_msg);
                // Only a failed request re-enables the button right away so the user can retry;
                // success waits for the countdown.
                btn_send_verify_code.setClickable(true);
            }
        });
    }

    /**
     * Repeats the mobile checks, so a number changed after the code was sent must still be valid,
     * and also requires a non-empty code.
     */
    private void confirmAction() {
        final String mobile = et_mobile.getText().toString().trim();
        final String verifycode = et_verifycode.getText().toString().trim();
        if (mobile.isEmpty()) {
            MyApplication.showMsg(getResources().getString(R.string.phone_not_be_empty));
            et_mobile.requestFocus();
            return;
        }
        if (!Utils.isMobileNO(mobile)) {
            MyApplication.showMsg(getResources().getString(R.string.mobile_error));
            et_mobile.requestFocus();
            return;
        }
        if (verifycode.isEmpty()) {
            MyApplication.showMsg(getResources().getString(R.string.verifycode_not_be_empty));
            et_verifycode.requestFocus();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("verify", verifycode);
        MyApplication.netEngine.post(mContext, "/user/mobile", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject obj) {
                // mainUser may be null; when present, its mobile is updated so the in-memory user
                // matches what the server just accepted.
                if (MyApplication.mainUser != null) {
                    MyApplication.mainUser.mobile = mobile;
                }
                MyApplication.showMsg(R.string.bind_success);
                finish();
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                MyApplication.showMsg(error_msg);
            }
        });
    }
}
