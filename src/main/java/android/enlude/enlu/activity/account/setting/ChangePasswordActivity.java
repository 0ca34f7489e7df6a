/*
 * Validates the current password and a new password typed twice, then POSTs all three to
 * "/user/password". On success it shows a message and closes; on failure it shows the server's
 * message and stays open.
 */
package android.enlude.enlu.activity.account.setting;

import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_old_password, et_password, et_password2;
    private Button btn_confirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_password);
        super.onCreate(savedInstanceState);
        setTitle(R.string.modify_password);
        initView();
    }

    private void initView() {
        et_old_password = findViewById(R.id.et_old_password);
        et_password = findViewById(R.id.et_password);
        et_password2 = findViewById(R.id.et_password2);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            reqModifyPassword();
        }
    }

    /**
     * Checks run in order (old, new, repeat, match); the first failure shows its message, focuses
     * that field and returns without any request.
     */
    private void reqModifyPassword() {
        if (TextUtils.isEmpty(et_old_password.getText().toString())) {
            MyApplication.showMsg(R.string.old_password_not_be_empty);
            et_old_password.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(et_password.getText().toString())) {
            MyApplication.showMsg(R.string.password_not_be_empty);
            et_password.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(et_password2.getText().toString())) {
            MyApplication.showMsg(R.string.password2_not_be_empty);
            et_password2.requestFocus();
            return;
        }
        // Compared as typed, without trimming, so "abc" and "abc " count as different and fail
        // here.
        if (!et_password.getText().toString().equals(et_password2.getText().toString())) {
            MyApplication.showMsg(R.string.password_not_equal);
            et_password2.requestFocus();
            return;
        }

        RequestParams params = new RequestParams();
        // Fields are sent untrimmed. The confirmation goes to the server too, as "confirm", next
        // to "password".
        params.put("current", et_old_password.getText().toString());
        params.put("password", et_password.getText().toString());
        params.put("confirm", et_password2.getText().toString());
        MyApplication.netEngine.post(mContext, "/user/password", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject obj) {
                MyApplication.showMsg(R.string.modify_success);
                finish();
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                MyApplication.showMsg(error_msg);
            }
        });
    }
}
