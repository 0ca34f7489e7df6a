/*
 * Shows one item's title, publish time and body, taken from one of three sources named in the
 * launching intent: a message fetched by id, a help entry fetched by id, or a template passed in
 * whole. A non-empty messageId wins over helpId, and helpId wins over template. If none is given,
 * the views keep their layout defaults. Fetched items arrive in the network callbacks, which fill
 * the same three text views and the screen title.
 */
package android.enlude.enlu.activity.message;

import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.HelpModel;
import android.enlude.enlu.db.MessageModel;
import android.enlude.enlu.db.PaperModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends BaseActivity {
	private TextView tv_title, tv_time, tv_content;
	private String messageId, helpId;
	private PaperModel template;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_messagedetail);
		super.onCreate(savedInstanceState);
		setTitle(R.string.tab_message);
		messageId = getIntent().getStringExtra("messageId");
		helpId = getIntent().getStringExtra("helpId");
		// The template extra is read only when present; otherwise template stays null and initData
		// skips its third branch.
		if (getIntent().getSerializableExtra("template") != null)
			template = (PaperModel) getIntent().getSerializableExtra("template");
		// initView must run before initData, because the template branch writes to the text views
		// at once.
		initView();
		initData();
	}

	private void initView() {
		tv_title = findViewById(R.id.tv_title);
		tv_time = findViewById(R.id.tv_time);
		tv_content = findViewById(R.id.tv_content);
	}

	private void initData() {
		if (!TextUtils.isEmpty(messageId)) {
			MyApplication.netEngine.get(mContext, "/user/message/" + messageId, null, false, new MyAsyncHandler() {

				@Override
				public void onSuccess(int statusCode, JSONObject json) {
					if (json != null) {
						try {
							MessageModel model = GsonUtil.GsonToBean(json.getString("message"), MessageModel.class);
							tv_title.setText(model.title);
							setTitle(model.title);
							// sended is in seconds and formatDate takes milliseconds, so it is
							// scaled by 1000; for example, 60 becomes 60,000 ms before it is
							// appended to the publish-time label.
							tv_time.setText(getString(R.string.publish_time) + Utils.formatDate(model.sended * 1000L, "yyyy-MM-dd HH:mm"));
							tv_content.setText(model.content);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String error) {
					// On failure the error text is shown and the views are left unfilled.
					MyApplication.showMsg(error);
				}
			});
		} else if (!TextUtils.isEmpty(helpId)) {
			MyApplication.netEngine.get(mContext, "/help/" + helpId, null, false, new MyAsyncHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject json) {
					if (json != null) {
						try {
							HelpModel model = GsonUtil.GsonToBean(json.getString("help"), HelpModel.class);
							tv_title.setText(model.title);
							setTitle(model.title);
							tv_time.setText(getString(R.string.publish_time) + Utils.formatDate(model.created * 1000L, "yyyy-MM-dd HH:mm"));
							tv_content.setText(model.content);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String error) {
					MyApplication.showMsg(error);
				}
			});
		} else if (template != null) {
			tv_title.setText(template.title);
			setTitle(template.title);
			tv_time.setText(getString(R.string.publish_time)
					+ Utils.formatDate(template.created * 1000L, "yyyy-MM-dd HH:mm"));
			tv_content.setText(template.content);
		}
	}

}
