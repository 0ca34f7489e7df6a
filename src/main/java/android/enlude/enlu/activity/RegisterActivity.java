/*
 * Creates an account from a mobile number, a verification code, a password typed twice and an
 * optional name, and requires the terms box to be ticked. The code is requested with a PUT to
 * /register, followed by the same 60-second button countdown as the forgot-password screen. The
 * account itself is created with a POST to the same path. On success the number and password are
 * saved through SPUtil, the returned user becomes MyApplication.mainUser and the screen closes.
 * The terms box is a plain button whose selected state is the only record of agreement.
 */
package android.enlude.enlu.activity;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.account.ProtocolActivity;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.SPUtil;
import android.enlude.enlu.util.Utils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * btn_protocol acts as the agreement checkbox, btn_todetail opens the agreement text, and
     * btn_tologin switches to the login screen.
     */
    private Button  btn_protocol,btn_todetail,btn_confirm,btn_tologin,btn_send_verify_code;
    private EditText et_account, et_verifycode,et_password,et_password2,et_name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);
        super.onCreate(savedInstanceState);
        initView();
    }
    private void initView() {
        btn_send_verify_code = findViewById(R.id.btn_send_verify_code);
        btn_protocol = findViewById(R.id.btn_protocol);
        btn_todetail= findViewById(R.id.btn_todetail);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_tologin = findViewById(R.id.btn_tologin);
        et_account = findViewById(R.id.et_account);
        et_verifycode = findViewById(R.id.et_verifycode);
        et_password = findViewById(R.id.et_password);
        et_password2 = findViewById(R.id.et_password2);
        et_name = findViewById(R.id.et_name);
        btn_send_verify_code.setOnClickListener(this);
        btn_protocol.setOnClickListener(this);
        btn_todetail.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_tologin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.btn_confirm:
                registerAction();
                break;
            case R.id.btn_protocol:
                // Flips the selected state first, then draws the checked or unchecked icon to
                // match the new state.
                btn_protocol.setSelected(!btn_protocol.isSelected());
                if(btn_protocol.isSelected()){
                    Drawable drawable = getResources().getDrawable(R.mipmap.checked);
                    // setCompoundDrawables draws nothing without bounds, so the icon is sized here
                    // to 18 dp. At density 2.0 that is 36 by 36 pixels. The int cast truncates, so
                    // density 1.33 gives 23.
                    drawable.setBounds(0, 0, (int)(18 * MyApplication.density),(int)(18 * MyApplication.density));
                    btn_protocol.setCompoundDrawables(drawable,null,null,null);
                }else{
                    Drawable drawable = getResources().getDrawable(R.mipmap.uncheck);
                    drawable.setBounds(0, 0, (int)(18 * MyApplication.density),(int)(18 * MyApplication.density));
                    btn_protocol.setCompoundDrawables(drawable,null,null,null);
                }
                break;
            case R.id.btn_send_verify_code:
                sendVerifyCodeAction();
                break;
            case R.id.btn_todetail:
                // ProtocolActivity opens on top of this screen, so the form keeps what was typed.
                startActivity(new Intent(this,ProtocolActivity.class));
                break;
            case R.id.btn_tologin:
                startActivity(new Intent(this,LoginActivity.class));
                // Finishing here means Back from the login screen does not lead back to the form.
                finish();
                break;
        }
    }

    private void initData() {

    }
    /**
     * Uses the same checks as the account field in registerAction, so a code is never requested
     * for a number the form would later reject.
     */
    private void sendVerifyCodeAction(){
        final String mobile = et_account.getText().toString().trim();
        if(mobile.isEmpty()){
            MyApplication.showMsg(getResources().getString(R.string.account_not_be_empty));
            et_account.requestFocus();
            return;
        }
        if(!Utils.isMobileNO(mobile)){
            MyApplication.showMsg(getResources().getString(R.string.mobile_error));
            et_account.requestFocus();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        // Stays disabled until the request returns. onFailure re-enables it, and onSuccess passes
        // control to the countdown.
        btn_send_verify_code.setClickable(false);
        MyApplication.netEngine.put(mContext, "/register", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                MyApplication.showMsg("验证码已发送");
                et_verifycode.requestFocus();
                final Handler handler= new Handler();
                // 60秒倒计时，期间按钮不可点击
                Runnable runnable=new Runnable(){
                    // Trace: ticks one second apart show 59s down to 0s. The tick after that sees
                    // -1, restores the label and makes the button clickable again, about 61
                    // seconds after the code was sent. Each successful send creates a new Runnable
                    // with its own counter.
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
     * Validation runs in this order: number empty, number format, code, password, confirmation,
     * match, terms. Only the first failing check reports. The terms check moves no focus because
     * there is no field for it.
     */
    private void registerAction() {
        final String mobile = et_account.getText().toString().trim();
        final String verifyCode = et_verifycode.getText().toString().trim();
        final String password = et_password.getText().toString().trim();
        final String password2 = et_password2.getText().toString().trim();
        final String name = et_name.getText().toString().trim();
        if (mobile.isEmpty()) {
            MyApplication.showMsg(getResources().getString(R.string.account_not_be_empty));
            et_account.requestFocus();
            return;
        }
        if (!Utils.isMobileNO(mobile)) {
            MyApplication.showMsg(getResources().getString(R.string.mobile_error));
            et_account.requestFocus();
            return;
        }
        if(verifyCode.isEmpty()){
            MyApplication.showMsg(getResources().getString(R.string.verifycode_not_be_empty));
            et_verifycode.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            MyApplication.showMsg(getResources().getString(R.string.password_not_be_empty));
            et_password.requestFocus();
            return;
        }
        if (password2.isEmpty()) {
            MyApplication.showMsg(getResources().getString(R.string.password2_not_be_empty));
            et_password2.requestFocus();
            return;
        }
        // Both values were trimmed, so passwords that differ only by leading or trailing spaces
        // count as equal, and the trimmed value is what gets sent.
        if (!password2.equals(password)) {
            MyApplication.showMsg(getResources().getString(R.string.password_not_equal));
            et_password2.requestFocus();
            return;
        }
        if(!btn_protocol.isSelected()){
            MyApplication.showMsg("请阅读并同意用户协议和隐私条款");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("verify", verifyCode);
        params.put("password", password);
        // The name is optional. An empty field leaves the parameter out of the request altogether.
        if(!TextUtils.isEmpty(name))
            params.put("name", name);
        MyApplication.netEngine.post(mContext, "/register", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Saved before parsing, so LoginActivity can refill its fields even if the
                // response lacks a user.
                SPUtil.put(mContext, "usr", mobile);
                SPUtil.put(mContext, "pwd",password);
                try {
                    if (response != null) {
                        // A missing "user" field throws JSONException, which skips finish and
                        // keeps the form open. Unlike LoginActivity, no VIP product request
                        // follows.
                        MyApplication.mainUser = GsonUtil.GsonToBean(response.getString("user"), UserModel.class);
                        if(MyApplication.mainUser!=null)
                            SPUtil.put(mContext, "userid",MyApplication.mainUser.id);
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, String responseString) {
                MyApplication.showMsg(responseString);
            }
        });
    }

}
