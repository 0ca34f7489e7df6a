/*
 * Holds app-wide state in static fields and runs the shared network flows that screens start.
 * onCreate must run first, because it sets mContext, density and netEngine, which every static
 * method here uses through showMsg and the network calls. Each flow is a chain of callbacks.
 * addToPlaylist fetches the user's playlists, shows a sheet and posts the chosen video through
 * addVideo. buyAction goes through reqVipProducts, createOrder, BillingService.purchase and
 * payOrder, and each step starts only from the previous step's success. Results reach screens
 * through mainUser, productList, searchRecommendList and EventBus events.
 */
package android.enlude.enlu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.enlude.enlu.activity.LoginActivity;
import android.enlude.enlu.db.OrderModel;
import android.enlude.enlu.db.PlaylistModel;
import android.enlude.enlu.db.ProductModel;
import android.enlude.enlu.db.UserModel;
import android.enlude.enlu.db.event.RefreshPlaylistEvent;
import android.enlude.enlu.db.event.RefreshUserEvent;
import android.enlude.enlu.lib.net.MyAsyncHandler;
import android.enlude.enlu.lib.net.NetEngine;
import android.enlude.enlu.util.GsonUtil;
import android.enlude.enlu.util.SPUtil;
import android.enlude.enlu.util.Utils;
import android.enlude.enlu.widget.ActionSheetDialog;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import billing.BillingService;

/**
 * 应用全局状态：当前用户、网络引擎、屏幕密度，以及登录、加入播放列表、购买会员等公共流程。
 */
public class MyApplication extends Application {
    /**
     * The logged-in user; null means not logged in.
     */
    public static UserModel mainUser;
    /**
     * Built once in onCreate, so every request here shares one client and the session cookie that
     * /login sets on it.
     */
    public static NetEngine netEngine;
    /**
     * Pixels per dp of the screen; multiply a dp value by it to get pixels.
     */
    public static float density;
    /**
     * The Application itself, set in onCreate. Toasts and requests without an activity use it, so
     * it is null until onCreate has run.
     */
    public static Context mContext;
    public static MainActivity mMainActivity;
    /**
     * 热门搜索词, null until /search/hot has answered
     */
    public static List<String> searchRecommendList;
    /**
     * 未读消息数
     */
    public static int badge;
    /**
     * Set after a payment; cleared once the user info has been fetched again.
     */
    public static boolean shouldSyncVipInfo;

    /**
     * 会员产品, from the last /vip/product answer
     */
    private static List<ProductModel> productList;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Deep links can open a screen before MainActivity has set it.
        density = getResources().getDisplayMetrics().density;
        // NetEngine reads R.string.base_url and keeps the application context, so it is built
        // after super.onCreate, before any activity can start a request.
        netEngine = new NetEngine(this);
        // ActiveAndroid must be initialized before any model is saved or queried, such as the
        // VideoObject rows that DownloadQueue writes.
        ActiveAndroid.initialize(this);
    }

    /**
     * Uses mContext rather than a screen, so callers need no Context, but it works only after
     * onCreate has set mContext.
     */
    public static void showMsg(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showMsg(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 用保存的账号密码自动登录(启动页)，同LoginActivity。A failure is silent: the user just stays
     * logged out.
     */
    public static void requestPswlogin(String usr, String pwd) {
        RequestParams params = new RequestParams();
        params.put("mobile", usr);
        params.put("password", pwd);
        // No loading dialog here, and mContext is not an Activity, so NetEngine would skip the
        // dialog anyway.
        netEngine.post(mContext, "/login", params, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // mainUser is replaced even when the parse yields null, which leaves the user
                    // logged out. Only a non-null user has its id stored under "userid".
                    mainUser = GsonUtil.GsonToBean(response.getString("user"), UserModel.class);
                    if (mainUser != null) {
                        SPUtil.put(mContext, "userid", mainUser.id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
            }
        });
    }

    /**
     * 刷新当前用户信息，然后通知页面重绘
     */
    public static void reqUserInfo() {
        // A null parse below keeps the old mainUser, unlike requestPswlogin, so this answer never
        // logs the user out.
        netEngine.get(mContext, "/user", null, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    UserModel user = GsonUtil.GsonToBean(response.getString("user"), UserModel.class);
                    if (user != null) {
                        mainUser = user;
                    }
                    // Cleared whether or not a user was parsed. A JSONException skips both this
                    // line and the event, so the flag stays set.
                    shouldSyncVipInfo = false;
                    // Posted after mainUser is set, so subscribers read the new value.
                    EventBus.getDefault().post(new RefreshUserEvent(false));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
            }
        });
    }

    /**
     * 热门搜索词
     */
    public static void reqSearchRecommendList() {
        netEngine.get(mContext, "/search/hot", null, false, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // Replaced as a whole. A failed request or a JSONException keeps the last
                    // value, which stays null until one call succeeds.
                    searchRecommendList = GsonUtil.GsonToList(response.getString("keywords"), String.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
            }
        });
    }

    /**
     * 加入播放列表：稍后观看或自己的某个播放列表
     */
    public static void addToPlaylist(final Context context, final String videoId) {
        // A logged-out user gets the login screen instead, and the video is not added afterwards.
        if (mainUser == null) {
            showLoginActivity(context);
            return;
        }
        RequestParams params = new RequestParams();
        // One page of at most 100 playlists; the sheet lists only these.
        params.put("offset", 0);
        params.put("limit", 100);
        // Because showLoading is true and context is an Activity, NetEngine shows a dialog until
        // the answer comes.
        netEngine.get(context, "/user/playlist", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                final List<PlaylistModel> playlists;
                try {
                    playlists = GsonUtil.gson.fromJson(response.getString("playlists"), new TypeToken<List<PlaylistModel>>() {
                    }.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body without "playlists" shows no sheet and no message.
                    return;
                }
                // Index 0 is always watch later, so playlist i sits at index i + 1. For example,
                // with playlists A and B the sheet is [later, A, B], and which = 2 maps to
                // playlists.get(1), which is B.
                List<String> items = new ArrayList<>();
                items.add(context.getString(R.string.watch_later));
                for (PlaylistModel playlist : playlists) {
                    items.add(playlist.name);
                }
                ActionSheetDialog.getInstance(context, items, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 0) {
                            // Watch later takes no params; the video id travels in the path.
                            addVideo(context, "/user/video/later/" + videoId, null);
                        } else if (which > 0 && which <= playlists.size()) {
                            RequestParams videoParams = new RequestParams();
                            videoParams.put("video", videoId);
                            addVideo(context, "/user/playlist/video/" + playlists.get(which - 1).id, videoParams);
                        }
                    }
                }).show();
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
                showMsg(errMsg);
            }
        });
    }

    /**
     * Used for both targets. On success it tells playlist screens to reload through
     * RefreshPlaylistEvent(true); on failure it shows the server's message.
     */
    private static void addVideo(Context context, String path, RequestParams params) {
        netEngine.post(context, path, params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                showMsg(R.string.add_success);
                EventBus.getDefault().post(new RefreshPlaylistEvent(true));
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
                showMsg(errMsg);
            }
        });
    }

    /**
     * 购买会员：选产品、下单、支付
     */
    public static void buyAction(Activity activity) {
        if (mainUser == null) {
            showLoginActivity(activity);
            return;
        }
        // showSheet true makes the product sheet appear once the list arrives, and picking a
        // product starts the order.
        reqVipProducts(activity, true);
    }

    /**
     * 会员产品列表；showSheet为true时弹出产品供选择购买。activity may be null when only loading
     * (after login).
     */
    public static void reqVipProducts(final Activity activity, final boolean showSheet) {
        if (mainUser == null) {
            if (activity != null) {
                showLoginActivity(activity);
            }
            return;
        }
        // Without an activity the request uses the application context, so NetEngine shows no
        // dialog even when showSheet is true.
        Context context = activity != null ? activity : mContext;
        // showSheet also serves as showLoading, so a quiet load after login runs without a dialog.
        netEngine.get(context, "/vip/product", null, showSheet, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                final List<ProductModel> products;
                try {
                    products = GsonUtil.gson.fromJson(response.getString("products"), new TypeToken<List<ProductModel>>() {
                    }.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // Stored before the sheet check, so a quiet load still updates productList.
                productList = products;
                // A null activity cannot host the sheet, so a sheet request without one only
                // loads.
                if (!showSheet || activity == null) {
                    return;
                }
                List<String> items = new ArrayList<>();
                for (ProductModel product : products) {
                    // Entries follow the order of products, so the sheet's which indexes products
                    // directly.
                    items.add(product.name + " " + Utils.formatMoney(product.price));
                }
                ActionSheetDialog.getInstance(activity, items, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (which >= 0 && which < products.size()) {
                            createOrder(activity, products.get(which));
                        }
                    }
                }).show();
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
                // A quiet load fails silently; only an explicit purchase shows the error.
                if (showSheet) {
                    showMsg(errMsg);
                }
            }
        });
    }

    /**
     * 下单，然后交给支付服务
     */
    private static void createOrder(final Activity activity, ProductModel product) {
        RequestParams params = new RequestParams();
        params.put("product", product.id);
        netEngine.post(activity, "/user/order", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                final OrderModel order;
                try {
                    order = GsonUtil.GsonToBean(response.getString("order"), OrderModel.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // A null order ends the flow with no message.
                if (order == null) {
                    return;
                }
                // BillingService gets the server's order id and price. Only a paid result, with
                // its payno, goes on to payOrder.
                BillingService.purchase(activity, order.id, order.price, new BillingService.PurchaseListener() {
                    @Override
                    public void onResult(boolean paid, String payno) {
                        if (!paid) {
                            showMsg("支付未完成");
                            return;
                        }
                        payOrder(activity, order.id, payno);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
                showMsg(errMsg);
            }
        });
    }

    /**
     * 支付完成，通知服务器。The server grants the vip days; the account screen then fetches the
     * user again through RefreshUserEvent(true, true).
     */
    private static void payOrder(Activity activity, String orderId, String payno) {
        RequestParams params = new RequestParams();
        params.put("payno", payno);
        netEngine.post(activity, "/user/order/" + orderId + "/pay", params, true, new MyAsyncHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                EventBus eventBus = EventBus.getDefault();
                // If any screen is subscribed, that screen fetches the user itself on this event.
                // The fetch here runs only when no screen is registered.
                if (eventBus.hasSubscriberForEvent(RefreshUserEvent.class)) {
                    eventBus.post(new RefreshUserEvent(true, true));
                } else {
                    // 没有页面订阅时(如从视频详情购买)直接同步会员信息
                    shouldSyncVipInfo = true;
                    reqUserInfo();
                }
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
                showMsg(errMsg);
            }
        });
    }
}
