/*
 * Signs a user in with a mobile number and password, and links to ForgetActivity and
 * RegisterActivity. onResume refills both fields from the values SPUtil keeps under "usr" and
 * "pwd". This screen, RegisterActivity and ResetPwdActivity all write those keys after a
 * successful call, so returning here shows the latest saved login. A valid form is posted to
 * /login; on success the returned user becomes MyApplication.mainUser and the screen closes.
 */
package android.enlude.enlu.activity;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.SPUtil;
import android.enlude.enlu.util.Utils;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

//登录
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private Button btn_forget,btn_confirm,btn_toregister;
    private EditText et_account, et_password;

    /**
     * Runs after onCreate, so the fields found in initView already exist. It runs again on every
     * return from the forget or register screens and picks up any credentials they saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        btn_forget = findViewById(R.id.btn_forget);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_toregister = findViewById(R.id.btn_toregister);
        btn_forget.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_toregister.setOnClickListener(this);
    }

    private void initData(){
        String usr = (String) SPUtil.get(mContext, "usr", "");
        String pwd = (String)SPUtil.get(mContext, "pwd", "");
        // Each field is filled only when something was stored for it; otherwise the field keeps
        // its current text.
        if(usr!=""){
            et_account.setText(usr);
        }
        if(pwd!=""){
            et_password.setText(pwd);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                loginAction();
                break;

            case R.id.btn_forget:
                startActivity(new Intent(LoginActivity.this, ForgetActivity.class));
                break;

            case R.id.btn_toregister:
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                break;
        }
    }

    /**
     * Checks run in order: empty number, number format, empty password. The first failure shows
     * its message, focuses that field and sends nothing.
     */
    private void loginAction() {
        final String mobile = et_account.getText().toString().trim();
        final String password = et_password.getText().toString().trim();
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
        if (password.isEmpty()) {
            MyApplication.showMsg(getResources().getString(R.string.password_not_be_empty));
            et_password.requestFocus();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("password", password);
        MyApplication.netEngine.post(mContext, "/login", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Credentials are saved before the response is parsed, so they stay stored even if
                // reading the "user" field throws.
                SPUtil.put(mContext, "usr", mobile);
                SPUtil.put(mContext, "pwd",password);
                try {
                    if (response != null) {
                        // getString throws JSONException when "user" is absent. Control then jumps
                        // to the catch and skips reqVipProducts and finish, so the screen stays
                        // open.
                        MyApplication.mainUser = GsonUtil.GsonToBean(response.getString("user"), UserModel.class);
                        if(MyApplication.mainUser!=null)
                            SPUtil.put(mContext, "userid",MyApplication.mainUser.id);
                    }
                    // The VIP product request through MyApplication runs only after a response was
                    // handled without error, just before this screen closes.
                    MyApplication.reqVipProducts(null,false);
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
