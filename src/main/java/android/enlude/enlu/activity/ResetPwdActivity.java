/*
 * Sets a new password for the number and verification code passed in by ForgetActivity. onCreate
 * reads both from the intent extras, and reqResetPassword sends them with the new password as a
 * POST to /forgot. On success the number and new password are saved through SPUtil for the login
 * screen to refill. The app then goes to the login screen through MyApplication.
 */
package android.enlude.enlu.activity;

import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.SPUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

//重置密码
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled once from the intent in onCreate; nothing on this screen changes them.
     */
    private String mobile,verifyCode;
    private Button btn_confirm;
    private EditText et_password,et_password2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_reset_pwd);
        super.onCreate(savedInstanceState);
        mobile = getIntent().getStringExtra("mobile");
        verifyCode = getIntent().getStringExtra("verifyCode");
        setTitle(R.string.reset_password);
        initView();
    }

    private void initView() {
        et_password = findViewById(R.id.et_password);
        et_password2 = findViewById(R.id.et_password2);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_confirm:
                reqResetPassword();
                break;
        }
    }

    private void reqResetPassword(){
        // A missing number or code cannot be fixed on this screen, so it closes instead of
        // focusing a field.
        if(TextUtils.isEmpty(mobile)){
            MyApplication.showMsg(R.string.phone_not_be_empty);
            finish();
            return ;
        }
        if(TextUtils.isEmpty(verifyCode)){
            MyApplication.showMsg(R.string.verifycode_not_be_empty);
            finish();
            return ;
        }
        // Unlike the other forms, the passwords here are not trimmed. Spaces count in the empty
        // check, in the match and in the value sent.
        if(TextUtils.isEmpty(et_password.getText().toString())){
            MyApplication.showMsg(R.string.password_not_be_empty);
            et_password.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(et_password2.getText().toString())){
            MyApplication.showMsg(R.string.password2_not_be_empty);
            et_password2.requestFocus();
            return;
        }
        if(!et_password.getText().toString().equals(et_password2.getText().toString())){
            MyApplication.showMsg(R.string.password_not_equal);
            et_password2.requestFocus();
            return;
        }

        RequestParams paramsGo = new RequestParams();
        paramsGo.put("password", et_password.getText().toString());
        paramsGo.put("mobile",mobile);
        paramsGo.put("verify",verifyCode);
        MyApplication.netEngine.post(mContext, "/forgot", paramsGo, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                MyApplication.showMsg(R.string.reset_success);

                SPUtil.put(mContext, "usr", mobile);
                // Reads the field again rather than a saved copy. It still holds the value that
                // was sent unless it was edited while the request was in flight.
                SPUtil.put(mContext, "pwd", et_password.getText().toString());
                // Stores userid only when MyApplication already holds a user; a reset by itself
                // loads no user.
                if(MyApplication.mainUser!=null)
                    SPUtil.put(mContext, "userid",MyApplication.mainUser.id);

                MyApplication.showLoginActivity(mContext);
            }
            @Override
            public void onFailure(int statusCode, String responseString) {
                MyApplication.showMsg(responseString);
            }
        });

    }

}
