/*
 * Shows a pageable list of users, either the people someone follows or their fans, and opens a
 * user's home page when a row's avatar or name is tapped. The "from" extra picks the list and the
 * "userId" extra picks whose list it is. initData chooses one of four endpoints and requests one
 * page at the current offset. Each success handler then merges the rows into array, refreshes the
 * adapter and moves offset to the list size. Pull-to-refresh resets offset to zero, while
 * load-more reuses the offset left by the previous page, so both share the same field.
 */
package android.enlude.enlu.activity.home.subscribe;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.userhome.UserActivity;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeAllActivity extends BaseActivity {
    /**
     * The rows shown and the paging cursor: offset always equals the number of users loaded so
     * far, and limit is the page size sent with every request.
     */
    private ListView listView;
    private MySwipeRefreshLayout include_swipe_refreshlayout;
    private List<UserModel> array;
    private CommonAdapter<UserModel> adapter;
    private int offset = 0;
    private int limit = 20;

    private String from;
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_subscribe_all);
        super.onCreate(savedInstanceState);

        from = getIntent().getStringExtra("from");
        userId = getIntent().getStringExtra("userId");

        initView();
        initData();
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        include_swipe_refreshlayout = findViewById(R.id.include_swipe_refreshlayout);

        // The top padding is 10 density-independent pixels scaled to real pixels, so a screen
        // density of 3 gives 30 px.
        listView.setPadding(0, (int) (10 * MyApplication.density), 0, 0);

        adapter = new CommonAdapter<UserModel>(mContext, array, R.layout.item_user) {
            @Override
            public void convert(CommonViewHolder holder, UserModel model, int position) {
                LinearLayout llAvatar = holder.getView(R.id.ll_avatar);
                CircleImageView civAvatar = holder.getView(R.id.civ_avatar);
                TextView tvTitle = holder.getView(R.id.tv_title);
                TextView tvDesc = holder.getView(R.id.tv_desc);

                llAvatar.setOnClickListener(onAvatarClickedListener);
                // Both the avatar area and the title carry the user id as their tag. The click
                // listener casts that tag to String to build the intent.
                llAvatar.setTag(model.id);

                // A row without an avatar shows the default one, also when the row is reused.
                if (model.avatar != null) {
                    Glide.with(mContext).load(model.avatar).into(civAvatar);
                } else {
                    Glide.with(mContext).clear(civAvatar);
                    civAvatar.setImageResource(R.mipmap.avatar);
                }
                tvTitle.setText(model.name);
                tvTitle.setTag(model.id);
                tvTitle.setOnClickListener(onAvatarClickedListener);

                // Only the fans list hides the description; every other list shows it. Both
                // branches set visibility because recycled rows keep whatever the previous row
                // set.
                if ("fan".equals(from)) {
                    tvDesc.setVisibility(View.GONE);
                } else {
                    tvDesc.setVisibility(View.VISIBLE);
                }
            }
        };

        listView.setAdapter(adapter);

        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting offset to zero makes the next successful response replace the list
                // instead of appending to it.
                offset = 0;
                initData();
            }
        });
        include_swipe_refreshlayout.setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more sends the current offset unchanged, so the server returns the rows
                // that follow those already shown.
                initData();
            }
        });
    }

    /**
     * Runs on create, on refresh and on load-more, and sets the title again each time. The URL
     * depends on the list type and on whether a user id is set. The request is asynchronous, so
     * array, offset and the indicators change only in the callbacks.
     */
    private void initData() {
        // The logged-in user's own lists are served by the /user endpoints
        if (MyApplication.mainUser != null && !TextUtils.isEmpty(userId) && MyApplication.mainUser.id.equals(userId)) {
            // This overwrites the field, so later refresh and load-more calls also use the
            // logged-in user's endpoints.
            userId = null;
        }
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);
        // An empty value, "all" and "follow" all show the follow list, and "fan" shows the fan
        // list. Any other value sets no title and sends no request.
        if (TextUtils.isEmpty(from) || "all".equals(from) || "follow".equals(from)) {
            setTitle(R.string.subscribe_all);
            if (TextUtils.isEmpty(userId)) {
                // The logged-in user's own follow list; the follow responses carry the rows under
                // "follows".
                MyApplication.netEngine.get(mContext, "/user/follow", params, false, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int i, JSONObject jsonObject) {
                        if (jsonObject != null) {
                            try {
                                List<UserModel> child = GsonUtil.gson.fromJson(jsonObject.getJSONArray("follows").toString(), new TypeToken<List<UserModel>>() {
                                }.getType());
                                // A zero offset marks the first page, so a fresh list replaces the
                                // old one.
                                if (offset == 0) {
                                    array = new ArrayList<>();
                                }
                                // A null or empty page appends nothing and leaves offset
                                // unchanged, so a further load-more asks for the same position
                                // again.
                                if (child != null && child.size() > 0) {
                                    array.addAll(child);
                                }
                                adapter.refresh(array);

                                // Offset is taken from the list size, not increased by limit, so
                                // short pages still line up. Example: a first page of 20 gives
                                // offset 20; the next request sends offset=20, limit=20, and if it
                                // returns 5 rows offset becomes 25.
                                offset = array.size();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Both indicators are cleared whichever gesture started the request,
                        // including when the response body is null.
                        include_swipe_refreshlayout.setRefreshing(false);
                        include_swipe_refreshlayout.setLoading(false);
                    }

                    @Override
                    public void onFailure(int i, String msg) {
                        // The failure message is shown and offset is left alone, so a retry
                        // requests the same page.
                        MyApplication.showMsg(msg);

                        include_swipe_refreshlayout.setRefreshing(false);
                        include_swipe_refreshlayout.setLoading(false);
                    }
                });
            } else {
                // Another user's follow list, with their id appended to the path.
                MyApplication.netEngine.get(mContext, "/home/follow/" + userId, params, false, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int i, JSONObject jsonObject) {
                        if (jsonObject != null) {
                            try {
                                List<UserModel> child = GsonUtil.gson.fromJson(jsonObject.getJSONArray("follows").toString(), new TypeToken<List<UserModel>>() {
                                }.getType());
                                if (offset == 0) {
                                    array = new ArrayList<>();
                                }
                                if (child != null && child.size() > 0) {
                                    array.addAll(child);
                                }
                                adapter.refresh(array);

                                offset = array.size();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        include_swipe_refreshlayout.setRefreshing(false);
                        include_swipe_refreshlayout.setLoading(false);
                    }

                    @Override
                    public void onFailure(int i, String msg) {
                        MyApplication.showMsg(msg);

                        include_swipe_refreshlayout.setRefreshing(false);
                        include_swipe_refreshlayout.setLoading(false);
                    }
                });
            }
        } else if ("fan".equals(from)) {
            setTitle(R.string.fan);
            if (TextUtils.isEmpty(userId)) {
                MyApplication.netEngine.get(mContext, "/user/fan", params, false, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int i, JSONObject jsonObject) {
                        if (jsonObject != null) {
                            try {
                                // Fan responses carry the rows under "fans" instead of "follows".
                                List<UserModel> child = GsonUtil.gson.fromJson(jsonObject.getJSONArray("fans").toString(), new TypeToken<List<UserModel>>() {
                                }.getType());
                                if (offset == 0) {
                                    array = new ArrayList<>();
                                }
                                if (child != null && child.size() > 0) {
                                    array.addAll(child);
                                }
                                adapter.refresh(array);

                                offset = array.size();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        include_swipe_refreshlayout.setRefreshing(false);
                        include_swipe_refreshlayout.setLoading(false);
                    }

                    @Override
                    public void onFailure(int i, String msg) {
                        MyApplication.showMsg(msg);

                        include_swipe_refreshlayout.setRefreshing(false);
                        include_swipe_refreshlayout.setLoading(false);
                    }
                });
            } else {
                // Another user's fan list; merging and paging work as in the other three handlers.
                MyApplication.netEngine.get(mContext, "/home/fan/" + userId, params, false, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int i, JSONObject jsonObject) {
                        if (jsonObject != null) {
                            try {
                                List<UserModel> child = GsonUtil.gson.fromJson(jsonObject.getJSONArray("fans").toString(), new TypeToken<List<UserModel>>() {
                                }.getType());
                                if (offset == 0) {
                                    array = new ArrayList<>();
                                }
                                if (child != null && child.size() > 0) {
                                    array.addAll(child);
                                }
                                adapter.refresh(array);

                                offset = array.size();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        include_swipe_refreshlayout.setRefreshing(false);
                        include_swipe_refreshlayout.setLoading(false);
                    }

                    @Override
                    public void onFailure(int i, String msg) {
                        MyApplication.showMsg(msg);

                        include_swipe_refreshlayout.setRefreshing(false);
                        include_swipe_refreshlayout.setLoading(false);
                    }
                });
            }
        }
    }

    /**
     * Used by both the avatar area and the title of every row. It opens UserActivity for the id
     * stored in the tapped view's tag.
     */
    private View.OnClickListener onAvatarClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, UserActivity.class);
            intent.putExtra("userId", (String) view.getTag());
            startActivity(intent);
        }
    };
}
