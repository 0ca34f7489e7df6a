/*
 * Shows another user's home page: a list header with avatar, name, like, follow and fan counts and
 * a subscribe button, above a two-column list of that user's videos. The caller sets the public
 * userId before the view is created. onCreateView builds the views, then initData fetches
 * /home/{userId} and fills both the adapter and the header from that one response.
 * Swipe-to-refresh repeats the same fetch. userModel is shared by the header, the click handler
 * and subscribeAction, and stays null until a fetch succeeds, so the like count and the subscribe
 * button react only after loading, while the follow and fan entries need only userId. Subscribing
 * toggles the state on the server, then flips userModel.follow locally without fetching again.
 */
package android.enlude.enlu.fragment.userhome;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.activity.home.subscribe.SubscribeAllActivity;
import android.enlude.enlu.adapter.Collum2Adapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseFragment;
import android.enlude.enlu.db.FollowModel;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GlideLoadUtils;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHomeFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    private View headerView;
    private LinearLayout ll_thumb;
    private LinearLayout ll_subscribe;
    private LinearLayout ll_fan;
    private TextView tv_username;
    private TextView tv_thumbnum;
    private TextView tv_subscribenum;
    private TextView tv_fannum;
    private CircleImageView civ_avatar;
    private Button btn_subscribe;
    /**
     * Must be set before onCreateView; when it is empty, initData sends no request and the page
     * stays blank.
     */
    public  String  userId;//用户id
    /**
     * Stays null until the first successful fetch; a non-null follow field means the viewer
     * already follows this user, and subscribeAction changes that field in place.
     */
    private UserModel userModel;//用户信息
    private ListView  listView;
    private MySwipeRefreshLayout include_swipe_refreshlayout;
    private          Collum2Adapter<VideoModel> adapter;
    /**
     * Holds the last parsed video list; it is still null when the adapter is built and is replaced
     * after each successful fetch.
     */
    private          List<VideoModel>           array;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_user_home, container, false);
        // initView has to run before initData because the network callbacks write into the
        // adapter, header views and refresh layout that initView assigns.
        initView();
        initData();
        return view;
    }

    private void initView() {
        // The header is inflated without a parent and then added to the list, so it scrolls away
        // with the videos instead of staying fixed.
        headerView = LayoutInflater.from(mContext).inflate(R.layout.include_userhome_header, null);
        ll_thumb = headerView.findViewById(R.id.ll_thumb);
        ll_subscribe = headerView.findViewById(R.id.ll_subscribe);
        ll_fan = headerView.findViewById(R.id.ll_fan);
        tv_username = headerView.findViewById(R.id.tv_username);
        tv_thumbnum = headerView.findViewById(R.id.tv_thumbnum);
        tv_subscribenum = headerView.findViewById(R.id.tv_subscribenum);
        tv_fannum = headerView.findViewById(R.id.tv_fannum);
        civ_avatar = headerView.findViewById(R.id.civ_avatar);
        btn_subscribe = headerView.findViewById(R.id.btn_subscribe);
        listView = view.findViewById(R.id.listView);
        include_swipe_refreshlayout = view.findViewById(R.id.include_swipe_refreshlayout);
        ll_thumb.setOnClickListener(this);
        ll_subscribe.setOnClickListener(this);
        ll_fan.setOnClickListener(this);
        btn_subscribe.setOnClickListener(this);
        listView.setDividerHeight(0);
        // Added before setAdapter, since older ListView versions refuse a header added after the
        // adapter is set.
        listView.addHeaderView(headerView);
        adapter = new Collum2Adapter<VideoModel>(mContext, array, R.layout.item_video_2colum) {
            @Override
            public void convert(CommonViewHolder holder, VideoModel firstModel, VideoModel secondModel) {
                ConstraintLayout clItem = holder.getView(R.id.cl_item);
                ImageView        ivVideo    = holder.getView(R.id.iv_video);
                TextView         tvDuration = holder.getView(R.id.tv_duration);
                TextView         tvTitle    = holder.getView(R.id.tv_title);
                TextView         tvDesc     = holder.getView(R.id.tv_desc);
                ConstraintLayout clItem1    = holder.getView(R.id.cl_item1);
                ImageView        ivVideo1   = holder.getView(R.id.iv_video1);
                TextView         tvDuration1 = holder.getView(R.id.tv_duration1);
                TextView         tvTitle1   = holder.getView(R.id.tv_title1);
                TextView         tvDesc1    = holder.getView(R.id.tv_desc1);
                if (firstModel != null) {
                    // Visibility is reset to VISIBLE, and the image is cleared when there is no
                    // cover, so a reused row view keeps neither a hidden cell nor another video's
                    // thumbnail.
                    clItem.setVisibility(View.VISIBLE);
                    // onClick reads this id back, cast to String, as the videoId extra for the
                    // detail screen.
                    clItem.setTag(firstModel.id);
                    clItem.setOnClickListener(UserHomeFragment.this);
                    if (firstModel.cover != null) {
                        Glide.with(UserHomeFragment.this.mContext).load(firstModel.cover).into(ivVideo);
                    } else {
                        Glide.with(UserHomeFragment.this.mContext).clear(ivVideo);
                    }
                    tvTitle.setText(firstModel.title);
                    if (firstModel.count != null) {
                        // For a video with 1200 views the line is formatIntValue(1200), then 次观看·
                        // (times watched), then the upload date; with no count the line is
                        // blanked, but the duration below is still written.
                        tvDesc.setText(Utils.formatIntValue(firstModel.count.views) + "次观看·" + Utils.formateUploadDateForNickname(firstModel.created));
                    } else {
                        tvDesc.setText("");
                    }
                    tvDuration.setText(Utils.formatDuration(firstModel.duration));
                } else {
                    clItem.setVisibility(View.GONE);
                }
                // The right cell follows the same rules as the left one, using secondModel.
                if (secondModel != null) {
                    clItem1.setVisibility(View.VISIBLE);
                    clItem1.setTag(secondModel.id);
                    clItem1.setOnClickListener(UserHomeFragment.this);
                    if (secondModel.cover != null) {
                        Glide.with(UserHomeFragment.this.mContext).load(secondModel.cover).into(ivVideo1);
                    } else {
                        Glide.with(UserHomeFragment.this.mContext).clear(ivVideo1);
                    }
                    tvTitle1.setText(secondModel.title);
                    if (secondModel.count != null) {
                        tvDesc1.setText(Utils.formatIntValue(secondModel.count.views) + "次观看·" + Utils.formateUploadDateForNickname(secondModel.created));
                    } else {
                        tvDesc1.setText("");
                    }
                    tvDuration1.setText(Utils.formatDuration(secondModel.duration));
                } else {
                    clItem1.setVisibility(View.GONE);
                }
            }
        };
        listView.setAdapter(adapter);
        btn_subscribe.setOnClickListener(this);
        // Pulling down reruns the same fetch; the request callbacks stop the spinner.
        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
    }

    private void initData() {
        // An empty userId skips the request, so neither callback runs.
        if (!TextUtils.isEmpty(userId)) {
            MyApplication.netEngine.get(mContext, "/home/" + userId, null, true, new MyAsyncHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject object) {
                    if (object != null) {
                        try {
                            // A missing or malformed videos key throws before user is read, so on
                            // such a response neither the list nor the header changes; both
                            // exception types are only logged.
                            array = GsonUtil.gson.fromJson(object.getJSONArray("videos").toString(), new TypeToken<List<VideoModel>>() {
                            }.getType());
                            userModel = GsonUtil.GsonToBean(object.getString("user"), UserModel.class);
                            adapter.refresh(array);
                            showUserView();
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached whether parsing succeeded or threw, because both exceptions are
                    // caught above, so a success callback always stops the spinner.
                    include_swipe_refreshlayout.setRefreshing(false);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    // The list and header keep whatever the last successful fetch put there.
                    MyApplication.showMsg(message);
                    include_swipe_refreshlayout.setRefreshing(false);
                }
            });
        }
    }

    private void showUserView() {
        if (userModel != null) {
            // When avatar is null, the image view keeps whatever it already shows.
            if (userModel.avatar != null && civ_avatar != null) {
                GlideLoadUtils.getInstance().glideLoad(MyApplication.mContext, userModel.avatar, civ_avatar, R.mipmap.avatar);
            }
            tv_username.setText(userModel.name);
            // Counts are written only when present; otherwise the labels keep their previous text.
            if (userModel.count != null) {
                tv_thumbnum.setText(Utils.formatIntValue(userModel.count.likes));
                tv_subscribenum.setText(Utils.formatIntValue(userModel.count.follows));
                tv_fannum.setText(Utils.formatIntValue(userModel.count.fans));
            }
            // A non-null follow means the viewer already follows this user, so the button offers
            // to cancel.
            if (userModel.follow != null) {
                btn_subscribe.setText(R.string.cancel_subscribe);
            } else {
                btn_subscribe.setText(R.string.subscribe);
            }
            // On the viewer's own page, where mainUser has the same id as userModel, the button is
            // hidden; with no logged-in user it stays visible, and tapping it leads to the login
            // screen.
            if (MyApplication.mainUser != null && MyApplication.mainUser.id.equals(userModel.id)) {
                btn_subscribe.setVisibility(View.GONE);
            } else {
                btn_subscribe.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_thumb://总赞数
                // Likes have no screen of their own; once userModel and its counts are loaded, the
                // tap shows a message built as name, 共获得 (received in total), the formatted like
                // count, then 个赞 (likes).
                if (userModel != null && userModel.count != null) {
                    MyApplication.showMsg(userModel.name + "共获得" + Utils.formatIntValue(userModel.count.likes) + "个赞");
                }
                break;
            case R.id.ll_subscribe://订阅
                // intent is declared here and reused by the later cases, which share the switch's
                // scope; the from extra tells SubscribeAllActivity which list to show, follow here
                // and fan below.
                Intent intent = new Intent(mContext, SubscribeAllActivity.class);
                intent.putExtra("from", "follow");
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
            case R.id.ll_fan://粉丝
                intent = new Intent(mContext, SubscribeAllActivity.class);
                intent.putExtra("from", "fan");
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
            case R.id.btn_subscribe://订阅
                subscribeAction();
                break;
            case R.id.cl_item:
            case R.id.cl_item1://视频单项点击
                // convert set this tag to the model id for both cell ids, so the cast holds for
                // either one.
                String id = (String) view.getTag();
                intent = new Intent(mContext, VideoDetailActivity.class);
                intent.putExtra("videoId", id);
                startActivity(intent);
                break;
        }
    }

    private void subscribeAction() {
        // With no logged-in user the login screen is opened and no request is sent.
        if (MyApplication.mainUser == null) {
            MyApplication.showLoginActivity(mContext);
            return;
        }
        // Until the first fetch fills userModel, the current follow state is unknown and a tap
        // does nothing.
        if (userModel != null) {
            if (userModel.follow == null) {//订阅
                MyApplication.netEngine.post(mContext, "/home/follow/" + userId, null, false, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject object) {
                        MyApplication.showMsg(R.string.subscribe_success);
                        // An empty FollowModel only marks the state as followed, so the next tap
                        // takes the delete branch; the fan count in the header stays unchanged
                        // until the next refresh.
                        userModel.follow = new FollowModel();
                        btn_subscribe.setText(R.string.cancel_subscribe);
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        // On failure, follow and the button text stay as they were, so the user
                        // can tap again.
                        MyApplication.showMsg(message);
                    }
                });
            } else {//取消订阅
                // Unfollowing sends DELETE to the same path the POST above uses.
                MyApplication.netEngine.delete(mContext, "/home/follow/" + userId, false, new MyAsyncHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject object) {
                        MyApplication.showMsg(R.string.canceled_subscribe);
                        // Resetting follow to null sends the next tap back to the POST branch.
                        userModel.follow = null;
                        btn_subscribe.setText(R.string.subscribe);
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        MyApplication.showMsg(message);
                    }
                });
            }
        }
    }
}
