/*
 * Collects a mobile number, asks the server to send a verification code for it, and then forwards
 * the number and the typed code to ResetPwdActivity, where the new password is submitted. Sending
 * the code is a PUT to /forgot. On success it locks the send button behind a one-second Handler
 * countdown. The confirm button makes no network call of its own. Both actions read et_mobile at
 * the moment of the click, so the number forwarded is whatever the field holds then.
 */
package android.enlude.enlu.activity;

import android.content.Intent;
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

//忘记密码
public class ForgetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both buttons use this activity as their click listener, and onClick routes them by view id.
     */
    private Button btn_confirm,btn_send_verify_code;
    private EditText et_mobile,et_verifycode;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_forget);
        super.onCreate(savedInstanceState);
        setTitle(R.string.forget_password);
        initView();
    }

    private void initView(){
        et_mobile = findViewById(R.id.et_mobile);
        et_verifycode = findViewById(R.id.et_verifycode);
        btn_send_verify_code = findViewById(R.id.btn_send_verify_code);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_send_verify_code.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_send_verify_code:
                sendVerifyCodeAction();
                break;
            case R.id.btn_confirm:
                confirmAction();
                break;
        }
    }

    /**
     * The number is checked for being empty and then with Utils.isMobileNO. The first failure
     * shows its message, moves focus to the field and sends no request.
     */
    private void sendVerifyCodeAction(){
        String mobile = et_mobile.getText().toString().trim();
        if(mobile.isEmpty()){
            MyApplication.showMsg(getResources().getString(R.string.account_not_be_empty));
            et_mobile.requestFocus();
            return;
        }
        if(!Utils.isMobileNO(mobile)){
            MyApplication.showMsg(getResources().getString(R.string.mobile_error));
            et_mobile.requestFocus();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        // The button is disabled before the request so a second tap cannot start another send
        // while this one is in flight. onFailure re-enables it, and onSuccess hands it to the
        // countdown.
        btn_send_verify_code.setClickable(false);
        MyApplication.netEngine.put(mContext, "/forgot", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                MyApplication.showMsg("验证码已发送");
                et_verifycode.requestFocus();
                final Handler handler= new Handler();
                // 60秒倒计时，期间按钮不可点击
                Runnable runnable=new Runnable(){
                    // The counter lives inside the Runnable, so each successful send gets a fresh
                    // countdown. Trace: the first tick, one second after success, drops 60 to 59
                    // and shows 59s. Ticks continue down to 0s, and the next tick sees -1,
                    // restores the label and re-enables the button, about 61 seconds after
                    // success.
                    int duration = 60;
                    @Override
                    public void run() {
                        duration--;
                        if(duration>=0){
                            btn_send_verify_code.setText("请稍后"+duration+"s");
                            btn_send_verify_code.setClickable(false);
                            handler.postDelayed(this, 1000);
                        }else{
                            btn_send_verify_code.setText("发送验证码");
                            btn_send_verify_code.setClickable(true);
                            // This only clears a pending post of this Runnable. The chain already
                            // ends because this branch posts nothing new.
                            handler.removeCallbacks(this);
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
            @Override
            public void onFailure(int statusCode, String responseString) {
                MyApplication.showMsg(responseString);
                btn_send_verify_code.setClickable(true);
            }
        });
    }

    /**
     * The code is only checked for being non-empty here. It reaches the server only when
     * ResetPwdActivity sends it with the new password.
     */
    private void confirmAction(){
        final String mobile = et_mobile.getText().toString().trim();
        final String verifyCode = et_verifycode.getText().toString().trim();
        if(mobile.isEmpty()){
            MyApplication.showMsg(getResources().getString(R.string.phone_not_be_empty));
            et_mobile.requestFocus();
            return;
        }
        if(!Utils.isMobileNO(mobile)){
            MyApplication.showMsg(getResources().getString(R.string.mobile_error));
            et_mobile.requestFocus();
            return;
        }
        if(verifyCode.isEmpty()){
            MyApplication.showMsg(getResources().getString(R.string.verifycode_not_be_empty));
            et_verifycode.requestFocus();
            return;
        }
        // The extra keys "mobile" and "verifyCode" must match the ones ResetPwdActivity.onCreate
        // reads.
        Intent toReset = new Intent(mContext,ResetPwdActivity.class);
        toReset.putExtra("mobile",mobile);
        toReset.putExtra("verifyCode",verifyCode);
        startActivity(toReset);
    }
}
