/*
 * Shows the library screen: a header of shortcut buttons above a paged ListView of the user's
 * playlists from "/user/playlist". Every header button but history requires a logged-in user and
 * otherwise opens the login screen. Playlists load by limit and offset: offset 0 replaces the
 * list, any other offset appends, and offset then becomes the list size. The fragment registers
 * with EventBus in initData and unregisters in onDestroy, and a RefreshPlaylistEvent flagged for
 * refresh reloads the first page.
 */
package android.enlude.enlu.fragment;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.library.HistoryActivity;
import android.enlude.enlu.activity.library.LaterActivity;
import android.enlude.enlu.activity.library.MyDownloadActivity;
import android.enlude.enlu.activity.library.MyVideoActivity;
import android.enlude.enlu.activity.library.PlaylistDetailActivity;
import android.enlude.enlu.activity.library.PlaylistEditActivity;
import android.enlude.enlu.activity.library.ThumbActivity;
import android.enlude.enlu.adapter.CommonAdapter;
import android.enlude.enlu.adapter.CommonViewHolder;
import android.enlude.enlu.base.BaseFragment;
import android.enlude.enlu.db.PlaylistModel;
import android.enlude.enlu.db.event.RefreshPlaylistEvent;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.widget.MySwipeRefreshLayout;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFragment extends BaseFragment implements View.OnClickListener{
    private View view;
    /**
     * Inflated with no parent and added as the ListView's header, which shifts every playlist's
     * list position up by one.
     */
    private View headerView;
    private ListView listView;
    private MySwipeRefreshLayout include_swipe_refreshlayout;

    private Button btn_history;
    private Button btn_myvideo;
    private Button btn_mydownload;
    private Button btn_thumbed;
    private Button btn_later;
    private Button btn_add_playlist;

    /**
     * offset counts playlists already loaded and is sent with each request; limit is the page size
     * of 10.
     */
    private int offset = 0;
    private int limit = 10;

    /**
     * Null until the first successful load, when offset 0 creates the list.
     */
    private List<PlaylistModel> array;
    private CommonAdapter<PlaylistModel> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view= inflater.inflate(R.layout.fragment_library, container, false);
        initView();
        initData();
        return view;
    }

    private void initView() {
        headerView= LayoutInflater.from(mContext).inflate(R.layout.include_library_header,null);

        listView=view.findViewById(R.id.listView);
        include_swipe_refreshlayout=view.findViewById(R.id.include_swipe_refreshlayout);

        // The header is added before setAdapter, which older Android versions require for ListView
        // headers.
        listView.addHeaderView(headerView);

        btn_history=headerView.findViewById(R.id.btn_history);
        btn_myvideo=headerView.findViewById(R.id.btn_myvideo);
        btn_mydownload=headerView.findViewById(R.id.btn_mydownload);
        btn_thumbed=headerView.findViewById(R.id.btn_thumbed);
        btn_later=headerView.findViewById(R.id.btn_later);
        btn_add_playlist=headerView.findViewById(R.id.btn_add_playlist);

        btn_history.setOnClickListener(this);
        btn_myvideo.setOnClickListener(this);
        btn_mydownload.setOnClickListener(this);
        btn_thumbed.setOnClickListener(this);
        btn_later.setOnClickListener(this);
        btn_add_playlist.setOnClickListener(this);


        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reqPlaylist();
            }
        });
        include_swipe_refreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                reqPlaylist();
            }
        });

        // Each bound row shows the playlist name and cover; the two count texts are set only when
        // count is present.
        adapter = new CommonAdapter<PlaylistModel>(mContext, array, R.layout.item_playlist) {
            @Override
            public void convert(CommonViewHolder holder, PlaylistModel item, int position) {
                ImageView iv_video = holder.getView(R.id.iv_video);
                TextView tv_title = holder.getView(R.id.tv_title);
                TextView tv_desc = holder.getView(R.id.tv_desc);
                TextView tv_count = holder.getView(R.id.tv_count);

                tv_title.setText(item.name);
                Glide.with(mContext).load(item.cover).into(iv_video);
                if(item.count!=null){
                    // tv_desc shows the count with the "个视频" suffix, and tv_count shows the bare
                    // number.
                    tv_desc.setText(item.count.videos + "个视频");
                    tv_count.setText(item.count.videos + "");
                }
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if (position < 1) {
                    return;
                }
                // Subtracting one maps the list position to the array index, e.g. a tap at
                // position 3 opens array.get(2).
                PlaylistModel model = array.get(position-1);
                Intent intent = new Intent(mContext, PlaylistDetailActivity.class);
                intent.putExtra("playlistId", model.id);
                startActivity(intent);
            }
        });
    }
    private void initData() {
        // The check is needed because initData runs on every onCreateView, and EventBus throws
        // when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // a new view starts from the first page
        offset = 0;
        reqPlaylist();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_add_playlist:
                // Without a logged-in user the login screen is shown and the target activity is
                // not opened.
                if (MyApplication.mainUser == null) {
                    MyApplication.showLoginActivity(mContext);
                    return ; }
                startActivity(new Intent(mContext, PlaylistEditActivity.class));
                break;
            case R.id.btn_history:
                // History is the only header button that opens without a login check.
                startActivity(new Intent(mContext, HistoryActivity.class));
                break;
            case R.id.btn_later:
                if (MyApplication.mainUser == null) {
                    MyApplication.showLoginActivity(mContext);
                    return ; }
                startActivity(new Intent(mContext, LaterActivity.class));
                break;
            case R.id.btn_mydownload:
                if (MyApplication.mainUser == null) {
                    MyApplication.showLoginActivity(mContext);
                    return ; }
                startActivity(new Intent(mContext, MyDownloadActivity.class));
                break;
            case R.id.btn_myvideo:
                if (MyApplication.mainUser == null) {
                    MyApplication.showLoginActivity(mContext);
                    return ; }
                startActivity(new Intent(mContext, MyVideoActivity.class));
                break;
            case R.id.btn_thumbed:
                if (MyApplication.mainUser == null) {
                    MyApplication.showLoginActivity(mContext);
                    return ; }
                startActivity(new Intent(mContext, ThumbActivity.class));
                break;
            default:break;
        }
    }
    /**
     * Without a logged-in user it sends no request and only stops the spinner. Otherwise it loads
     * one page from `offset`, replacing the list when offset is 0 and appending otherwise.
     */
    private void reqPlaylist() {
        if (MyApplication.mainUser != null) {
            RequestParams params = new RequestParams();
            params.put("limit", limit);
            params.put("offset", offset);
            MyApplication.netEngine.get(mContext, "/user/playlist", params, false, new MyAsyncHandler() {
                @Override
                public void onFailure(int statusCode, String message) {
                    include_swipe_refreshlayout.stopLoadingAndRefreshing();
                }

                @Override
                public void onSuccess(int statusCode, JSONObject object) {
                    // A null response skips parsing and only stops the indicators.
                    if (object != null) {
                        try {
                            JSONArray playlists = object.getJSONArray("playlists");
                            if (offset == 0) {
                                array = new ArrayList<PlaylistModel>();
                            }
                            array.addAll(GsonUtil.gson.fromJson(playlists
                                    .toString(), new TypeToken<List<PlaylistModel>>() {
                            }.getType()));
                            adapter.refresh(array);
                            // The next request continues after the loaded playlists, e.g. offset
                            // 10 after one full page.
                            offset = array.size();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The indicators are stopped after parsing, whether it worked or threw
                    // JSONException.
                    include_swipe_refreshlayout.stopLoadingAndRefreshing();
                }
            });
        } else {
            // Without a user no request is sent, so only the indicators are stopped.
            include_swipe_refreshlayout.stopLoadingAndRefreshing();
        }
    }

    @Subscribe
    public void onEvent(RefreshPlaylistEvent event) {
        // Events that are null or not flagged for refresh are ignored; others reload the first page.
        if (event == null || !event.isRefresh()) { return; } offset = 0; reqPlaylist(); }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in initData, so events stop reaching the
        // fragment after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

}
