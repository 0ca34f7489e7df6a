/*
 * Help and feedback screen: it fetches help categories from "/help" and lists each category as a
 * group header with its articles as child buttons in an expandable list. initData stores the
 * parsed list, hands the same list to HelpAdapter.refresh, then expands every group so all
 * articles show at once. Tapping an article button reads the help id from its tag and opens
 * MessageDetailActivity with it as "helpId". Typed feedback is posted to "/feedback" on the
 * keyboard's send action or Enter, and needs a signed-in user and non-empty text.
 */
package android.enlude.enlu.activity.account;

import android.content.Context;
import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.message.MessageDetailActivity;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.HelpCategoryModel;
import android.enlude.enlu.db.HelpModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity {

    private CircleImageView civ_avatar;
    private EditText et_content;
    private ExpandableListView elistview;
    private HelpAdapter adapter;
    /**
     * Categories from the last successful "/help" response; the adapter holds the same list
     * reference.
     */
    private List<HelpCategoryModel> array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_help_and_feedback);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.help_and_feedback));

        initView();
        initData();
    }

    private void initView() {
        civ_avatar = findViewById(R.id.civ_avatar);
        et_content = findViewById(R.id.et_content);
        // Inflated with no parent, so the header's root layout params are not applied from a
        // container.
        View headerView = LayoutInflater.from(mContext).inflate(R.layout.include_help_header, null);
        elistview = findViewById(R.id.elistview);
        // The header is added before setAdapter, the order older Android list views require.
        elistview.addHeaderView(headerView);
        adapter = new HelpAdapter();
        elistview.setAdapter(adapter);

        // The avatar loads only when a user and an avatar URL exist; placeholder and error both
        // use the default avatar.
        if (MyApplication.mainUser != null && MyApplication.mainUser.avatar != null) {
            RequestOptions options = new RequestOptions();
            options.error(R.mipmap.avatar);
            options.placeholder(R.mipmap.avatar);
            Glide.with(mContext).load(MyApplication.mainUser.avatar).apply(options).into(civ_avatar);
        }

        et_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for soft-keyboard IME actions, hence the null check before reading
                // the key code; returning true consumes the action so the editor does not handle
                // it too.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    commitFeedback();
                    return true;
                }
                return false;
            }
        });
    }

    private void initData() {
        // The response handler runs asynchronously, so the list stays empty until it arrives.
        MyApplication.netEngine.get(mContext, "/help", null, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (response != null) {
                    try {
                        // The TypeToken keeps the List element type, which erasure would otherwise
                        // lose, so Gson builds HelpCategoryModel objects rather than maps.
                        array = GsonUtil.gson.fromJson(response.getJSONArray("categories").toString(), new TypeToken<List<HelpCategoryModel>>() {
                        }.getType());
                        adapter.refresh(array);
                        // Groups are expanded after refresh so the adapter already reports them;
                        // for three categories this expands groups 0, 1 and 2.
                        if (array != null) {
                            for (int i = 0; i < array.size(); i++) {
                                elistview.expandGroup(i);
                            }
                        }
                    } catch (JSONException e) {
                        // A missing or non-array "categories" field only logs the error and leaves
                        // the list as it was.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                // On failure the error text is shown as returned.
                MyApplication.showMsg(errorResponse);
            }
        });
    }

    private void commitFeedback() {
        // Without a user nothing is sent; the user is prompted and sent to login.
        if (MyApplication.mainUser == null) {
            MyApplication.showMsg(R.string.login_first);
            MyApplication.showLoginActivity(mContext);
            return;
        }

        String content = et_content.getText().toString();
        // An empty box keeps focus on the input so the user can type at once.
        if (TextUtils.isEmpty(content)) {
            MyApplication.showMsg(R.string.please_input_content);
            et_content.requestFocus();
            return;
        }

        RequestParams params = new RequestParams();
        // The title is the user's name followed by "的反馈" ("feedback of"), e.g. name A gives
        // "A的反馈".
        params.put("name", MyApplication.mainUser.name + "的反馈");
        params.put("content", content);

        // Contact is attached only when a mobile number is stored.
        if (!TextUtils.isEmpty(MyApplication.mainUser.mobile)) {
            params.put("contact", MyApplication.mainUser.mobile);
        }

        MyApplication.netEngine.post(mContext, "/feedback", params, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // After success the box is cleared and the soft keyboard is hidden using the
                // input's window token.
                MyApplication.showMsg(R.string.thanks_for_feedback);
                et_content.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                MyApplication.showMsg(errorResponse);
            }
        });
    }

    /**
     * Maps each HelpCategoryModel to a group and its helps list to that group's children.
     */
    class HelpAdapter extends BaseExpandableListAdapter {

        /**
         * Null until the first refresh, when getGroupCount reports 0 so no other lookup is made.
         */
        private List<HelpCategoryModel> array;

        @Override
        public int getGroupCount() {
            if (array == null) {
                return 0;
            } else {
                return array.size();
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A category with null helps has no children, which also keeps getChildView from being
            // called for it.
            HelpCategoryModel categoryModel = array.get(groupPosition);
            if (categoryModel.helps == null) {
                return 0;
            }
            return categoryModel.helps.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return array.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            HelpCategoryModel categoryModel = array.get(groupPosition);
            if (categoryModel.helps == null) {
                return null;
            }
            return categoryModel.helps.get(childPosition);
        }

        /**
         * Ids are plain positions, so they shift whenever the list changes, which is why
         * hasStableIds returns false.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // Group rows are TextViews built in code; a recycled view only needs its text and
            // styling reapplied below.
            if (convertView == null) {
                convertView = new TextView(mContext);
                convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((TextView) convertView).setGravity(Gravity.CENTER);
            }
            HelpCategoryModel categoryModel = array.get(groupPosition);

            TextView textView = (TextView) convertView;
            textView.setText(categoryModel.name);
            textView.setTextSize(12f);
            // Left padding is 12 dp and top padding 20 dp; at density 2 that is 24 px and 40 px.
            textView.setPadding((int) (12 * MyApplication.density), (int) (20 * MyApplication.density), 0, 0);
            textView.setTextColor(mContext.getResources().getColor(R.color.gray_color));
            textView.setMinHeight((int) (30 * MyApplication.density));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // The tag holds the group position set at inflation, so only views first made for
            // group 0 are reused and any other tag forces a fresh inflate; each view made here
            // gets a tag, so the cast does not see null.
            if (convertView == null || ((Integer) convertView.getTag() != 0)) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.item_help, null);
                convertView.setTag(groupPosition);
            }

            HelpCategoryModel categoryModel = array.get(groupPosition);
            HelpModel helpModel = categoryModel.helps.get(childPosition);

            Button btn = convertView.findViewById(R.id.btn);
            btn.setText(helpModel.title);
            // The button's tag carries the help id, which the shared click listener casts back to
            // String.
            btn.setTag(helpModel.id);

            // One listener serves every article button, telling them apart by tag.
            btn.setOnClickListener(onItemClickListener);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable; taps are handled by the button inside each row.
            return false;
        }

        public void refresh(List<HelpCategoryModel> array) {
            // Replaces the list and redraws; passing null empties the list.
            this.array = array;
            notifyDataSetChanged();
        }
    }

    ;

    /**
     * Created when the activity is constructed, so it exists before the adapter builds any child
     * view.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String id = (String) v.getTag();
            // Opens the detail screen with the tapped article's id under "helpId".
            Intent intent = new Intent(mContext, MessageDetailActivity.class);
            intent.putExtra("helpId", id);
            startActivity(intent);
        }
    };

}
