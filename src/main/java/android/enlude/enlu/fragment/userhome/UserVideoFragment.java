/*
 * Shows a user's uploaded videos as a two-column grid built on a ListView. The public userId must
 * be set before the view is created. onCreateView builds the list and adapter, then initData
 * requests /home/video/{userId}, parses its videos array and hands it to the adapter.
 * Swipe-to-refresh repeats the same request, and tapping either cell of a row opens the video
 * detail screen with the id stored on that cell's tag.
 */
package android.enlude.enlu.fragment.userhome;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.home.VideoDetailActivity;
import android.enlude.enlu.adapter.Collum2Adapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseFragment;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.lib.net.MyAsyncHandler;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserVideoFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    /**
     * When this is empty, initData sends no request, so the list stays empty.
     */
    public String      userId;//用户id
    private Collum2Adapter<VideoModel> adapter;
    /**
     * Holds the last parsed videos; it is null when the adapter is built and is replaced after
     * each successful fetch.
     */
    private List<VideoModel> array;
    private ListView                     listView;
    private MySwipeRefreshLayout include_swipe_refreshlayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_user_video, container, false);
        // initView has to come first because the fetch callbacks use the adapter and the refresh
        // layout that it assigns.
        initView();
        initData();
        return view;
    }

    private void initView() {
        listView = view.findViewById(R.id.listView);
        include_swipe_refreshlayout = view.findViewById(R.id.include_swipe_refreshlayout);
        listView.setDividerHeight(0);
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
                    // Visibility is set on every call, and the thumbnail is cleared when there is
                    // no cover, so a reused row view shows nothing from an earlier video.
                    clItem.setVisibility(View.VISIBLE);
                    // onClick reads this id back, cast to String, as the videoId extra.
                    clItem.setTag(firstModel.id);
                    clItem.setOnClickListener(UserVideoFragment.this);
                    if (firstModel.cover != null) {
                        Glide.with(UserVideoFragment.this.mContext).load(firstModel.cover).into(ivVideo);
                    } else {
                        Glide.with(UserVideoFragment.this.mContext).clear(ivVideo);
                    }
                    tvTitle.setText(firstModel.title);
                    // With a null count the description line is cleared; duration is still shown.
                    if (firstModel.count != null) {
                        // For a video with 1200 views the line is formatIntValue(1200), then 次观看·
                        // (times watched), then the date from formateUploadDateForNickname.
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
                    clItem1.setOnClickListener(UserVideoFragment.this);
                    if (secondModel.cover != null) {
                        Glide.with(UserVideoFragment.this.mContext).load(secondModel.cover).into(ivVideo1);
                    } else {
                        Glide.with(UserVideoFragment.this.mContext).clear(ivVideo1);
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
        // Pulling down reruns the same request; the callbacks stop the spinner.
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
            MyApplication.netEngine.get(mContext, "/home/video/" + userId, null, false, new MyAsyncHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject object) {
                    // The spinner is stopped before parsing, so it stops even when the response
                    // has no usable videos array.
                    include_swipe_refreshlayout.setRefreshing(false);
                    if (object != null) {
                        try {
                            // A missing or malformed videos key is only logged, and the list keeps
                            // its previous content.
                            array = GsonUtil.gson.fromJson(object.getJSONArray("videos").toString(), new TypeToken<List<VideoModel>>() {
                            }.getType());
                            adapter.refresh(array);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    // On failure the message is shown and the list keeps whatever the last
                    // successful fetch loaded.
                    MyApplication.showMsg(message);
                    include_swipe_refreshlayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cl_item:
            case R.id.cl_item1://视频单项点击
                // convert set this tag to the model id for both cell ids, so the cast holds for
                // either one.
                String id = (String) view.getTag();
                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                intent.putExtra("videoId", id);
                startActivity(intent);
                break;
        }
    }
}
