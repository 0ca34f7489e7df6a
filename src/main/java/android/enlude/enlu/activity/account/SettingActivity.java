/*
 * Shows and saves two user settings and clears two histories. The push-notification switch is
 * loaded from the server's /user/setting when the screen opens, and each toggle posts the new
 * value back. The play-in-background switch lives only in local preferences under "playInBack" and
 * can be changed only by a user whose VIP is valid. Clearing search history removes the local
 * "searchHistory" key, while clearing watch history sends a DELETE to the server. onCreate wires
 * the views before onResume reads them, and a user who is not logged in is sent to login instead
 * of having settings loaded.
 */
package android.enlude.enlu.activity.account;

import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.SPUtil;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{

    private Switch switch_notify;
    private Switch switch_playinback;
    private Button btn_clear_watch;
    private Button btn_clear_search;
    private RelativeLayout rl_playinback;

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so a change in the user's VIP status is picked up on return.
        // For a non-VIP the switch is only made unclickable; its checked state is not reset here.
        if (MyApplication.mainUser == null || !MyApplication.mainUser.isVipAndValid()){
            switch_playinback.setClickable(false);
        }else {
            switch_playinback.setClickable(true);

            // The preference is stored as the string "true" or "false". Any other value, including
            // the "false" default used when the key is missing, unchecks the switch.
            String isPlayInBack= (String) SPUtil.get(mContext,"playInBack","false");
            if ("true".equals(isPlayInBack)){
                switch_playinback.setChecked(true);
            }else {
                switch_playinback.setChecked(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
        super.onCreate(savedInstanceState);

        setTitle(R.string.setting);

        // initView must run first: initData's callback sets switch_notify, and by then its change
        // listener is already attached.
        initView();
        initData();
    }

    private void initView(){
        btn_clear_watch = findViewById(R.id.btn_clear_watch);
        btn_clear_search = findViewById(R.id.btn_clear_search);

        switch_notify = findViewById(R.id.switch_notify);
        switch_playinback = findViewById(R.id.switch_playinback);
        rl_playinback = findViewById(R.id.rl_playinback);

        btn_clear_watch.setOnClickListener(this);
        btn_clear_search.setOnClickListener(this);
        rl_playinback.setOnClickListener(this);
        switch_notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RequestParams params = new RequestParams();
                // This is sent as the string "true" or "false", the same form that the GET in
                // initData reads back.
                params.put("push",isChecked ? "true" : "false");
                // The success handler does nothing, so the switch keeps its new state. On failure
                // only the message is shown, and the switch is not flipped back.
                MyApplication.netEngine.post(mContext, "/user/setting",params,true,new MyAsyncHandler(){

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {

                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                        MyApplication.showMsg(msg);
                    }
                });
            }
        });
        switch_playinback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a logged-in user with a valid VIP has the choice persisted; for anyone else
                // the stored value stays as it was.
                if (MyApplication.mainUser != null && MyApplication.mainUser.isVipAndValid()){
                    SPUtil.put(mContext,"playInBack", isChecked ? "true" : "false");
                }
            }
        });
    }

    private void initData(){
        // Without a logged-in user the login screen is opened and no request is made, so
        // switch_notify keeps its layout default.
        if (MyApplication.mainUser == null){
            MyApplication.showLoginActivity(mContext);
            return;
        }

        MyApplication.netEngine.get(mContext, "/user/setting" , null,false,new MyAsyncHandler(){
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (response != null){
                    try {
                        // Any value other than "false" turns the switch on, and a missing "push"
                        // key throws and leaves it unchanged. Because the listener is already
                        // attached, a state change made here also posts the same value back to
                        // /user/setting.
                        if ("false".equals(response.getString("push"))){
                            switch_notify.setChecked(false);
                        }else {
                            switch_notify.setChecked(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode,String msg) {
                MyApplication.showMsg(msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_clear_search:
                // Search history exists only in local preferences, so no request is needed and
                // success is reported at once.
                SPUtil.remove(mContext,"searchHistory");
                MyApplication.showMsg(R.string.clear_search_success);
                break;
            case R.id.btn_clear_watch:
                // Watch history is kept on the server, so the success message appears only after
                // the DELETE succeeds.
                MyApplication.netEngine.delete(mContext, "/user/video/history", false, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        MyApplication.showMsg(R.string.clear_watch_success);
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                        MyApplication.showMsg(msg);
                    }
                });
                break;
            case R.id.rl_playinback:
                // Only a logged-in user without a valid VIP sees the sheet; for a logged-out user
                // this row does nothing.
                if (MyApplication.mainUser != null && !MyApplication.mainUser.isVipAndValid()){
                    List<String> items = new ArrayList<>();
                    items.add(getString(R.string.buy_vip));
                    items.add(getString(R.string.cancel));
                    // The item listener ignores which entry was chosen.
                    ActionSheetDialog sheetDialog =  ActionSheetDialog.getInstance(mContext, items, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                        }
                    });
                    sheetDialog.show();
                }
                break;
            default:
                break;
        }
    }
}
