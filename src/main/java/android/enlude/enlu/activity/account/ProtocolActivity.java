package android.enlude.enlu.activity.account;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.message.MessageDetailActivity;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.PaperModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each button is wired to this activity's onClick in initView.
     */
    private Button btn_protocol, btn_privacy, btn_copyright;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_protocol);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.protocol_and_pravicy));
        initView();
    }

    private void initView() {
        btn_protocol = findViewById(R.id.btn_protocol);
        btn_privacy = findViewById(R.id.btn_privacy);
        btn_copyright = findViewById(R.id.btn_copyright);

        btn_protocol.setOnClickListener(this);
        btn_privacy.setOnClickListener(this);
        btn_copyright.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_protocol: {
                // GET with no parameters; the handler runs after the response arrives, not during
                // the click.
                MyApplication.netEngine.get(mContext, "/template/terms", null, true, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            // A missing "template" field throws JSONException, which is logged,
                            // and no screen opens.
                            PaperModel paperModel = GsonUtil.GsonToBean(response.getString("template"), PaperModel.class);
                            // A null parse result opens nothing and shows no message.
                            if (paperModel != null) {
                                Intent intent = new Intent(mContext, MessageDetailActivity.class);
                                Bundle bundle = new Bundle();
                                // putSerializable accepts PaperModel here only because it
                                // implements Serializable; the detail screen reads it back under
                                // the same "template" key.
                                bundle.putSerializable("template", paperModel);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorResponse) {
                        // On failure the error text is shown as returned.
                        MyApplication.showMsg(errorResponse);
                    }
                });
            }
            break;
            case R.id.btn_privacy: {
                // Same flow as the terms branch, fetching the privacy template.
                MyApplication.netEngine.get(mContext, "/template/privacy", null, true, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            PaperModel paperModel = GsonUtil.GsonToBean(response.getString("template"), PaperModel.class);
                            if (paperModel != null) {
                                Intent intent = new Intent(mContext, MessageDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("template", paperModel);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorResponse) {
                        MyApplication.showMsg(errorResponse);
                    }
                });
            }
            break;
            case R.id.btn_copyright: {
                MyApplication.netEngine.get(mContext, "/template/copyright", null, true, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            PaperModel paperModel = GsonUtil.GsonToBean(response.getString("template"), PaperModel.class);
                            if (paperModel != null) {
                                Intent intent = new Intent(mContext, MessageDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("template", paperModel);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorResponse) {
                        MyApplication.showMsg(errorResponse);
                    }
                });
            }
            break;
        }
    }
}
