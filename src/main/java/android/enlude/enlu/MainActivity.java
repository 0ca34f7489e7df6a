/*
 * Runs the app's main screen: a ViewPager of five tab fragments paired with five tab buttons, a
 * header with camera, search and account actions, and a search overlay that takes the pager's
 * place while it is open. onCreate calls initView before initData, and that order matters because
 * initView fills fragments and rl_buttons before initData hands them to FragmentTabAdapter. The
 * overlay draws hot keywords from MyApplication.searchRecommendList, history from preferences
 * under "searchHistory", and live suggestions from "/search/suggest", and every keyword path ends
 * in toSearchActivity. The activity also takes ToMyVideoActivityEvent from EventBus, asks once for
 * privacy consent, and checks "/update" for a newer version code.
 */
package android.enlude.enlu;

import am.widget.wraplayout.WrapLayout;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.enlude.enlu.activity.LoginActivity;
import android.enlude.enlu.activity.SearchActivity;
import android.enlude.enlu.activity.account.AccountActivity;
import android.enlude.enlu.activity.addvideo.ChooseVideoActivity;
import android.enlude.enlu.activity.library.MyVideoActivity;
import android.enlude.enlu.adapter.FragmentTabAdapter;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.UpdateModel;
import android.enlude.enlu.db.VersionModel;
import android.enlude.enlu.db.event.ToMyVideoActivityEvent;
import android.enlude.enlu.fragment.HomeFragment;
import android.enlude.enlu.fragment.LibraryFragment;
import android.enlude.enlu.fragment.MessageFragment;
import android.enlude.enlu.fragment.PopularFragment;
import android.enlude.enlu.fragment.SubscribeFragment;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.lib.update.DownloadIntentService;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.SPUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.DialogFragment2;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves the header buttons, the search buttons and every keyword button it
 * inflates, and onClick dispatches on view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The request code sent with every READ_EXTERNAL_STORAGE request made here, both from
     * checkPermissionREAD_EXTERNAL_STORAGE and from the rationale dialog in showDialog.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    /**
     * showSearchView swaps mainheader_layout with search_header_layout, and search_body_layout
     * with vp_main; search_plate and submit_area are inner parts of the SearchView whose
     * backgrounds initView clears.
     */
    private View mainheader_layout, submit_area, search_header_layout, search_body_layout, search_plate;
    /**
     * The tab_rl_* views go into rl_buttons in page order; the header_rl_* views are the header
     * actions handled in onClick.
     */
    private RelativeLayout tab_rl_home, tab_rl_popular, tab_rl_subscribe, tab_rl_message, tab_rl_library, header_rl_camera, header_rl_search, header_rl_account;

    private Button btn_cancel_search, btn_clear_history;
    private WrapLayout wl_hot;
    private LinearLayout ll_hot_and_history, ll_suggest;
    private LinearLayout ll_history;
    private TextView tv_history, tv_badge;
    /**
     * Assigned in initData, not initView, so it stays null until initData runs; showSearchView and
     * the suggestion callback both inflate buttons with it.
     */
    LayoutInflater inflater;
    private SearchView searchView;
    private ViewPager vp_main;      // 碎片滑动页面

    /**
     * Index i of fragments and of rl_buttons both belong to page i, so the two lists must be
     * filled in the same order; onEvent's setViewPagerSelected(4) relies on LibraryFragment being
     * fifth.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public List<RelativeLayout> rl_buttons = new ArrayList<>();
    /**
     * Newest keyword first. showSearchView reloads it from preferences each time the overlay
     * opens, and it takes whatever GsonUtil.GsonToList returns, which is why later uses check it
     * for null.
     */
    public List<String> searchHistoryList = new ArrayList<>();

    static final String TAG = "MainActivity";

    /**
     * If the overlay is still open when the activity returns, for instance after SearchActivity,
     * it is rebuilt so the history shows the keyword that was just saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (search_body_layout.getVisibility() == View.VISIBLE) {
            showSearchView(true);
        }
    }

    /**
     * initView must come before initData, since initData reads the views and the fragments and
     * rl_buttons lists that initView fills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initView();
        initData();

        // 如果没同意过，提示用户同意
        if (!(boolean) SPUtil.get(mContext, "service_privacxy", false)) {
            // Only the dialog's agree button stores the flag, so declining or cancelling brings
            // the dialog back on the next onCreate.
            showServiceAndPrivacy();
        }

    }

    /**
     * The message is HTML with two anchors; Html.fromHtml turns them into link spans, and the
     * TextView needs LinkMovementMethod before taps on those spans open anything.
     */
    public void showServiceAndPrivacy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setCancelable(true).setTitle(R.string.service_privacy);
        String msg = "请你务必仔细阅读，充分理解\"服务协议\"和\"隐私政策\"各条款，您可点击" +
                "<a href=\"https://service.example/terms\">\"用户协议\"</a>和" +
                "<a href=\"https://service.example/privacy\">\"隐私政策\"</a>了解详细信息，如您同意，请点击同意开始接受我们的服务。";
        builder.setMessage(Html.fromHtml(msg));
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SPUtil.put(mContext, "service_privacxy", true);
            }
        });
        // Beyond the dismissal every AlertDialog button gives, this button does nothing, so the
        // consent flag stays unset.
        builder.setNegativeButton(R.string.notuse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // The lookup happens after show() because AlertDialog builds its content view only then;
        // the null check skips the link setup when the layout has no android.R.id.message view.
        if (dialog.findViewById(android.R.id.message) != null) {
            TextView tv = dialog.findViewById(android.R.id.message);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Looks up every view, fills fragments and rl_buttons in matching page order, attaches click
     * listeners, and installs the query listener that drives the suggestion list.
     */
    private void initView() {
        mainheader_layout = findViewById(R.id.mainheader_layout);

        vp_main = findViewById(R.id.vp_main);

        tab_rl_home = findViewById(R.id.tab_rl_home);
        tab_rl_popular = findViewById(R.id.tab_rl_popular);
        tab_rl_subscribe = findViewById(R.id.tab_rl_subscribe);
        tab_rl_message = findViewById(R.id.tab_rl_message);
        tab_rl_library = findViewById(R.id.tab_rl_library);

        header_rl_camera = findViewById(R.id.header_rl_camera);
        header_rl_search = findViewById(R.id.header_rl_search);
        header_rl_account = findViewById(R.id.header_rl_account);

        search_header_layout = findViewById(R.id.search_header_layout);
        search_body_layout = findViewById(R.id.search_body_layout);

        searchView = findViewById(R.id.searchView);
        search_plate = findViewById(R.id.search_plate);
        submit_area = findViewById(R.id.submit_area);

        btn_cancel_search = findViewById(R.id.btn_cancel_search);
        btn_clear_history = findViewById(R.id.btn_clear_history);
        wl_hot = findViewById(R.id.wl_hot);
        ll_hot_and_history = findViewById(R.id.ll_hot_and_history);
        ll_suggest = findViewById(R.id.ll_suggest);
        ll_history = findViewById(R.id.ll_history);
        tv_history = findViewById(R.id.tv_history);
        tv_badge = findViewById(R.id.tv_badge);

        // 添加滑动fragment到menuArray
        fragments.add(new HomeFragment());
        fragments.add(new PopularFragment());
        fragments.add(new SubscribeFragment());
        fragments.add(new MessageFragment());
        fragments.add(new LibraryFragment());

        // 添加滑动菜单按钮到menuArray
        rl_buttons.add(tab_rl_home);
        rl_buttons.add(tab_rl_popular);
        rl_buttons.add(tab_rl_subscribe);
        rl_buttons.add(tab_rl_message);
        rl_buttons.add(tab_rl_library);

        header_rl_camera.setOnClickListener(this);
        header_rl_search.setOnClickListener(this);
        header_rl_account.setOnClickListener(this);

        btn_cancel_search.setOnClickListener(this);
        btn_clear_history.setOnClickListener(this);

        // 设置search_plate下划线为空
        search_plate.setBackground(null);
        // 设置submit_area下划线为空
        submit_area.setBackground(null);
        // Submitting runs the same path as tapping a keyword button; text changes choose between
        // the hot/history panel and the suggestion list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // 搜索
                toSearchActivity(s);
                // Returning false leaves the SearchView free to carry out its own default handling
                // of the submit as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Empty text, which also arrives when toSearchActivity calls setQuery("", false),
                // switches back to the hot and history panel.
                if (s.isEmpty()) {
                    // 进入搜索页面， 隐藏suggest， 显示hot、history
                    ll_hot_and_history.setVisibility(View.VISIBLE);
                    ll_suggest.setVisibility(View.GONE);
                    ll_suggest.removeAllViews();
                } else {
                    // 输入查询时， 隐藏hot、history， 显示suggest
                    ll_hot_and_history.setVisibility(View.GONE);
                    ll_suggest.setVisibility(View.VISIBLE);
                    // Cleared at once so suggestions for the previous text vanish before the new
                    // response comes back; onSuccess clears again because several requests can be
                    // in flight.
                    ll_suggest.removeAllViews();

                    RequestParams params = new RequestParams();
                    params.put("keyword", s);
                    // Each text change sends its own request carrying the current text as
                    // "keyword", and whichever response arrives last fills ll_suggest.
                    MyApplication.netEngine.get(mContext, "/search/suggest", params, false, new MyAsyncHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            if (response != null) {
                                ll_suggest.removeAllViews(); //先清除所有内容

                                try {
                                    // Expects a body such as {"suggests":["a","ab"]}; a missing
                                    // key throws JSONException, which is caught below and leaves
                                    // ll_suggest empty, and an empty array returns with the list
                                    // already cleared.
                                    JSONArray jsonArray = response.getJSONArray("suggests");
                                    if (jsonArray == null || jsonArray.length() == 0) {
                                        return;
                                    }

                                    List<String> tempList = new ArrayList<>();
                                    // 如果搜索内容不为空，显示搜索提示
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // toString on each element means numbers or nested values
                                        // are also shown as text.
                                        tempList.add(jsonArray.get(i).toString());
                                    }

                                    for (int i = 0; i < tempList.size(); i++) {
                                        // Suggestions reuse the history item layout, and clicking
                                        // one reaches toSearchActivity only if that layout's
                                        // button carries the id R.id.btn_search_item that onClick
                                        // checks.
                                        Button btn = (Button) inflater.inflate(R.layout.item_search_record, null);
                                        btn.setOnClickListener(MainActivity.this);
                                        btn.setText(tempList.get(i));
                                        ll_suggest.addView(btn);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String errMsg) {
                        }
                    });
                }

                return false;
            }
        });
    }

    /**
     * Needs initView to have run first, because it reads vp_main, fragments and rl_buttons.
     */
    private void initData() {
        inflater = LayoutInflater.from(this);
        MyApplication.mMainActivity = this;
        // The display density scale: on a 480 dpi screen it is 3.0, so 1 dp equals 3 px.
        MyApplication.density = mContext.getResources().getDisplayMetrics().density;
        SPUtil.put(this, "is_guide_showed", true); //表示引导界面已经显示过

        // 注册事件订阅
        EventBus.getDefault().register(this);

        // 关联tab按钮和fragment，使其滑动时能响应
        final FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments, rl_buttons);

        // Swiping changes the page, and onPageSelected passes the new page index to setTabOn so
        // the highlighted tab stays in step.
        vp_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                tabAdapter.setTabOn(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        vp_main.setAdapter(tabAdapter);
        vp_main.setCurrentItem(0); //默认在第一页
        // Keeps three pages alive on each side of the current one: from page 0, pages 1 to 3 are
        // kept and page 4 may be destroyed; from pages 1 to 3, all five stay alive.
        vp_main.setOffscreenPageLimit(3);

        // 推荐的搜索关键词
        MyApplication.reqSearchRecommendList();

        // 升级版本
        reqUpdate();
    }

    /**
     * 设置显示内容页
     */
    public void setViewPagerSelected(int id) {
        // id is a page index from 0 to 4, not a view id; a change of page fires onPageSelected,
        // which updates the tab highlight.
        vp_main.setCurrentItem(id);
    }

    /**
     * Hot, history and suggestion buttons are told apart from one another only by their text,
     * which becomes the search keyword.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_rl_search:
                showSearchView(true);
                break;
            case R.id.btn_cancel_search:
                showSearchView(false);
                break;
            case R.id.btn_clear_history:
                clearSearchHistory();
                break;
            case R.id.btn_search_item:
                Button btn = (Button) view;
                toSearchActivity(btn.getText().toString());
                break;
            case R.id.header_rl_camera:
                // While the permission is missing this returns, and the permission request runs
                // asynchronously, so the user has to tap the camera again after granting it.
                if (!checkPermissionREAD_EXTERNAL_STORAGE(mContext)) {
                    return;
                }

                // A null mainUser means nobody is logged in; the camera action goes through
                // MyApplication.showLoginActivity, while the account action below starts
                // LoginActivity directly.
                if (MyApplication.mainUser == null) {
                    MyApplication.showLoginActivity(mContext);
                } else {
                    // 选择视频
                    Intent i = new Intent(MainActivity.this, ChooseVideoActivity.class);
                    // setFlags replaces any flags already on the intent with
                    // FLAG_GRANT_READ_URI_PERMISSION alone.
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                }
                break;
            case R.id.header_rl_account:
                if (MyApplication.mainUser == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, AccountActivity.class));
                }
                break;
            default:
                break;
        }
    }


    /**
     * true rebuilds the hot and history buttons from scratch, which is why clearSearchHistory and
     * onResume call it to refresh; false only swaps visibility back and clears focus.
     */
    private void showSearchView(boolean show) {
        if (show) {
            // 读取搜索历史
            String history = (String) SPUtil.get(mContext, "searchHistory", "");
            // An empty stored string means there is no history; any other value is parsed as a
            // list of strings.
            if (history.isEmpty()) {
                searchHistoryList = new ArrayList<>();
            } else {
                searchHistoryList = GsonUtil.GsonToList(history, String.class);
            }

            search_header_layout.setVisibility(View.VISIBLE);
            search_body_layout.setVisibility(View.VISIBLE);
            vp_main.setVisibility(View.GONE);
            mainheader_layout.setVisibility(View.GONE);

            searchView.requestFocus();

            // hot
            wl_hot.removeAllViews();
            // The list stays null until the response to reqSearchRecommendList arrives, and until
            // then the hot section is empty.
            if (MyApplication.searchRecommendList != null) {

                for (int i = 0; i < MyApplication.searchRecommendList.size(); i++) {
                    Button btn = (Button) inflater.inflate(R.layout.item_search_hot, null);
                    btn.setText(MyApplication.searchRecommendList.get(i));
                    btn.setOnClickListener(this);
                    wl_hot.addView(btn);
                }
            }

            // 显示历史搜索
            ll_history.removeAllViews();
            // Reloaded just above, so the buttons mirror what is stored in preferences rather than
            // any in-memory edits made since.
            if (searchHistoryList != null) {
                for (int i = 0; i < searchHistoryList.size(); i++) {
                    Button btn = (Button) inflater.inflate(R.layout.item_search_record, null);
                    btn.setText(searchHistoryList.get(i));
                    btn.setOnClickListener(this);
                    ll_history.addView(btn);
                }
            }
        } else {
            search_header_layout.setVisibility(View.GONE);
            search_body_layout.setVisibility(View.GONE);
            vp_main.setVisibility(View.VISIBLE);
            mainheader_layout.setVisibility(View.VISIBLE);

            searchView.clearFocus();
        }
    }

    /**
     * 清除搜索历史
     */
    private void clearSearchHistory() {
        // Clears the list in memory and removes the stored key, then reopens the overlay so the
        // emptied history is redrawn.
        if (searchHistoryList != null) {
            searchHistoryList.clear();
        }
        SPUtil.remove(mContext, "searchHistory");
        // 更新history显示
        showSearchView(true);
    }


    /**
     * 搜索到视频列表页
     */
    private void toSearchActivity(String s) {
        // An empty keyword opens nothing and saves nothing; it shows a message and gives focus
        // back to the search box.
        if (s.isEmpty()) {
            MyApplication.showMsg("搜索内容不可为空");
            // searchView获取焦点
            searchView.requestFocus();
            return;
        }

        // 保存搜索历史记录
        saveSearchHistory(s);

        Intent intent = new Intent(mContext, SearchActivity.class);
        intent.putExtra("key", s);
        startActivity(intent);

        // Clearing the query fires onQueryTextChange with "", so the overlay shows hot and history
        // again by the time the user comes back.
        searchView.clearFocus();
        searchView.setQuery("", false);
    }

    /**
     * 保存搜索历史
     *
     * @param keyword
     */
    private void saveSearchHistory(String keyword) {
        // New keywords go to the front, and repeats are neither added again nor moved: ["b","a"]
        // plus "c" gives ["c","b","a"], while ["b","a"] plus "a" stays unchanged.
        if (keyword.isEmpty()) {
            return;
        }

        if (searchHistoryList == null) {
            searchHistoryList = new ArrayList<>();
        }

        // There is no size limit here, so the list grows with every distinct keyword.
        if (!searchHistoryList.contains(keyword)) {
            searchHistoryList.add(0, keyword);
        }
        // The whole list is written on every call, even when a repeated keyword left it unchanged.
        SPUtil.put(mContext, "searchHistory", searchHistoryList);
    }

    /**
     * Returns true below API 23, where the permission is granted at install time, or when it is
     * already granted; otherwise it shows the rationale dialog or requests the permission
     * directly, and returns false in both cases. context is cast to Activity, so callers must pass
     * an Activity.
     */
    public boolean checkPermissionREAD_EXTERNAL_STORAGE(
            final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showDialog("External storage", context,
                            Manifest.permission.READ_EXTERNAL_STORAGE);

                } else {
                    ActivityCompat
                            .requestPermissions(
                                    (Activity) context,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            } else {

                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * msg becomes the start of the message, so "External storage" produces "External storage
     * permission is necessary"; the positive button requests the given permission under
     * MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE whatever permission it is.
     */
    public void showDialog(final String msg, final Context context,
                           final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        // Only a positive button is set, so cancelling the dialog sends no request, and
        // checkPermissionREAD_EXTERNAL_STORAGE will show it again on the next camera tap.
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{permission},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * With no threadMode, EventBus delivers on the thread that posted the event, so the event has
     * to be posted from the main thread for the page change and startActivity to be valid.
     */
    @Subscribe
    public void onEvent(ToMyVideoActivityEvent event) {
        // 切换到第5页
        setViewPagerSelected(4);

        // 到MyVideoActivity
        Intent intent = new Intent(mContext, MyVideoActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        // Without unregister, EventBus would keep holding the destroyed activity and keep
        // delivering events to it.
        super.onDestroy();
        // 取消订阅
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows MyApplication.badge, the unread message count, on the Message tab; it is hidden at zero.
     */
    public void updateBadge() {
        // The text is set even when the badge is hidden, so the next nonzero count needs only the
        // visibility change.
        if (MyApplication.badge == 0) {
            tv_badge.setVisibility(View.GONE);
        } else {
            tv_badge.setVisibility(View.VISIBLE);
        }
        tv_badge.setText(Utils.formatIntValue(MyApplication.badge));
    }

    /**
     * Sends the package name as "pkg"; failures are ignored, so no prompt appears when the request
     * fails.
     */
    private void reqUpdate() {
        RequestParams params = new RequestParams();
        params.put("pkg", getPackageName());

        MyApplication.netEngine.get(this, "/update", params, false, new MyAsyncHandler() {
            @Override
            public void onFailure(int statusCode, String errMsg) {
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (response != null) {
                    UpdateModel update = GsonUtil.GsonToBean(response.toString(), UpdateModel.class);
                    if (update != null && update.version != null) {
                        // A prompt appears only when the server code is strictly greater and a
                        // file is given: a server code of 123 against 122 installed prompts, while
                        // 122 does not.
                        if (update.version.code > Utils.getVersionCode(getBaseContext()) && !update.version.file.isEmpty()) {
                            // 询问是否升级
                            comfirmUpdate(update);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a custom dialog view showing the server's version name and intro text and hands it to
     * DialogFragment2; the positive button starts DownloadIntentService with update.version.file
     * and then closes the dialog.
     */
    private void comfirmUpdate(UpdateModel update) {
        View view = getLayoutInflater().inflate(R.layout.dialog_view, null);
        TextView tv_title = view.findViewById(R.id.title);
        tv_title.setText("发现新版本" + update.version.name);

        String msg = "发现新版本，请及时更新！";
        if (update != null) {
            msg = update.version.intro;
        }
        TextView tv_msg = view.findViewById(R.id.message);
        tv_msg.setText(msg);

        // 更新文字
        Button btnPositive = view.findViewById(R.id.positive);
        btnPositive.setText("确定");
        Button btnNegative = view.findViewById(R.id.negative);
        btnNegative.setText("取消");

        // 显示内容
        DialogFragment2 dialog = DialogFragment2.getInstance(view, 0.75f);

        // 点击按钮功能
        view.findViewById(R.id.positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 开始下载
                DownloadIntentService.startService(getBaseContext(), update.version.file);
                dialog.dismiss();
            }
        });

        // For an optional update the negative button just closes the dialog; for a forced one the
        // negative button is hidden and the dialog cannot be cancelled.
        if (!update.version.force) {
            // 非强制更新时可取消
            view.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dialog消失
                    dialog.dismiss();
                }
            });
        } else { // 不取消
            // Stops back presses and outside touches from closing the dialog, so the positive
            // button becomes the only way to close it.
            dialog.setCancelable(false);
            view.findViewById(R.id.negative).setVisibility(View.GONE);
        }

        // Uses the platform fragment manager, with the activity's local class name as the tag.
        dialog.show(getFragmentManager(), getLocalClassName());

    }

}
