/*
 * Shows the account page from the shared MyApplication.mainUser: avatar, name, like/follow/fan
 * counts, VIP status and a creator badge. Each button or row tap is routed to another screen, a
 * message or the purchase flow. initData redraws everything and runs on create, on every resume,
 * and when a RefreshUserEvent arrives without the refresh flag; with no user held it opens login
 * instead. The activity registers with the default EventBus in onCreate and unregisters in
 * onDestroy, so those two calls must stay paired. The overridden funcAction hook opens account
 * settings.
 */
package android.enlude.enlu.activity.account;

import android.content.Intent;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.activity.account.setting.AccountSettingActivity;
import android.enlude.enlu.activity.account.wallet.WalletActivity;
import android.enlude.enlu.activity.home.subscribe.SubscribeAllActivity;
import android.enlude.enlu.base.BaseActivity;
import android.enlude.enlu.db.event.RefreshUserEvent;
import android.enlude.enlu.util.Utils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AccountActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_thumb;
    private LinearLayout ll_subscribe;
    private LinearLayout ll_fan;

    private TextView tv_username;
    private TextView tv_thumbnum;
    private TextView tv_subscribenum;
    private TextView tv_fannum;
    private TextView tv_expiry;

    /**
     * Six buttons, each wired to this activity's onClick in initView; showVipInfo switches
     * btn_buy's label between buy and renew.
     */
    private Button btn_wallet, btn_protocol, btn_help, btn_about, btn_setting,btn_buy;
    /**
     * Badges that showVipInfo and showMCInfo show or hide.
     */
    private ImageView iv_vip, iv_mc;
    private CircleImageView civ_avatar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_account);
        super.onCreate(savedInstanceState);
        setTitle("");

        right_nav_tv.setVisibility(View.VISIBLE);
        right_nav_tv.setText(R.string.edit);

        // Registered before initData so an event posted while the page loads is received; EventBus
        // throws if the same subscriber registers twice, and the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every resume so changes made on the wallet, settings or purchase screens show
        // when the user comes back; on first start this runs right after the call in onCreate.
        initData();
    }

    private void initView() {
        ll_thumb = findViewById(R.id.ll_thumb);
        ll_subscribe = findViewById(R.id.ll_subscribe);
        ll_fan = findViewById(R.id.ll_fan);

        tv_username = findViewById(R.id.tv_username);
        tv_thumbnum = findViewById(R.id.tv_thumbnum);
        tv_subscribenum = findViewById(R.id.tv_subscribenum);
        tv_fannum = findViewById(R.id.tv_fannum);
        tv_expiry = findViewById(R.id.tv_expiry);

        btn_wallet = findViewById(R.id.btn_wallet);
        btn_protocol = findViewById(R.id.btn_protocol);
        btn_help = findViewById(R.id.btn_help);
        btn_about = findViewById(R.id.btn_about);
        btn_setting = findViewById(R.id.btn_setting);
        btn_buy = findViewById(R.id.btn_buy);

        iv_vip = findViewById(R.id.iv_vip);
        iv_mc = findViewById(R.id.iv_mc);

        civ_avatar = findViewById(R.id.civ_avatar);

        btn_wallet.setOnClickListener(this);
        btn_protocol.setOnClickListener(this);
        btn_help.setOnClickListener(this);
        btn_about.setOnClickListener(this);
        btn_setting.setOnClickListener(this);
        btn_buy.setOnClickListener(this);

        ll_thumb.setOnClickListener(this);
        ll_subscribe.setOnClickListener(this);
        ll_fan.setOnClickListener(this);

    }

    private void initData() {
        // With no user the views keep their current values and login opens; because onResume also
        // lands here, returning while still logged out opens login again.
        if (MyApplication.mainUser == null) {
            MyApplication.showLoginActivity(mContext);
            return;
        }
        // A null or empty avatar URL skips loading and leaves whatever the view already shows;
        // placeholder and error both fall back to the default avatar image.
        if (!TextUtils.isEmpty(MyApplication.mainUser.avatar)) {
            RequestOptions options = new RequestOptions();
            options.error(R.mipmap.avatar);
            options.placeholder(R.mipmap.avatar);
            Glide.with(mContext).load(MyApplication.mainUser.avatar).apply(options).into(civ_avatar);
        }
        tv_username.setText(MyApplication.mainUser.name);

        // A null count object leaves the three numbers as they were; each value is passed through
        // Utils.formatIntValue.
        if (MyApplication.mainUser.count != null) {
            tv_thumbnum.setText(Utils.formatIntValue(MyApplication.mainUser.count.likes));
            tv_subscribenum.setText(Utils.formatIntValue(MyApplication.mainUser.count.follows));
            tv_fannum.setText(Utils.formatIntValue(MyApplication.mainUser.count.fans));
        }

        showVipInfo();
        showMCInfo();
    }

    @Override
    public void funcAction() {
        // Runs the base implementation first, then opens account settings.
        super.funcAction();
        startActivity(new Intent(this, AccountSettingActivity.class));
    }

    @Override
    public void onClick(View v) {
        // Each tap opens a screen, shows a message or starts buying; ids without a case are
        // ignored.
        switch (v.getId()) {
            case R.id.btn_wallet: {
                // 钱包
                startActivity(new Intent(this, WalletActivity.class));
            }
            break;
            case R.id.btn_protocol: {
                // 协议隐私
                startActivity(new Intent(this, ProtocolActivity.class));
            }
            break;
            case R.id.btn_help: {
                // 帮助
                startActivity(new Intent(this, HelpActivity.class));
            }
            break;
            case R.id.btn_about: {
                // 关于
                startActivity(new Intent(this, AboutActivity.class));
            }
            break;
            case R.id.btn_setting: {
                // 设置
                startActivity(new Intent(this, SettingActivity.class));
            }
            break;
            case R.id.ll_thumb: {
                // 获赞
                if (MyApplication.mainUser != null && MyApplication.mainUser.count != null) {
                    // Reports the formatted like count ("you have received N likes"); nothing
                    // happens if the user or the counts are missing.
                    MyApplication.showMsg("您共获得" + Utils.formatIntValue(MyApplication.mainUser.count.likes) + "个赞");
                }
            }
            break;
            case R.id.ll_subscribe: {
                // 订阅
                Intent intent = new Intent(mContext, SubscribeAllActivity.class);
                // Follows and fans share SubscribeAllActivity; only the "from" extra, "follow"
                // here and "fan" below, tells it which list to show.
                intent.putExtra("from", "follow");
                startActivity(intent);
            }
            break;
            case R.id.ll_fan: {
                // 粉丝
                Intent intent = new Intent(mContext, SubscribeAllActivity.class);
                intent.putExtra("from", "fan");
                startActivity(intent);
            }
            break;
            // The purchase flow is handed to MyApplication.buyAction with this activity.
            case R.id.btn_buy: {
                // 购买
                MyApplication.buyAction(this);
            }
            break;
        }
    }

    private void showVipInfo() {
        if (MyApplication.mainUser == null) {
            return;
        }
        // VIP display needs both a vip record and isVipAndValid; otherwise the else branch resets
        // border, badge, expiry and button, so an expired membership drops back to the buy state.
        if (MyApplication.mainUser.vip != null && MyApplication.mainUser.isVipAndValid()) {
            // The border is 2 dp converted to pixels, e.g. density 3 gives 6 px; the int cast
            // drops any fraction.
            civ_avatar.setBorderWidth((int) (2 * MyApplication.density));
            iv_vip.setVisibility(View.VISIBLE);
            tv_expiry.setVisibility(View.VISIBLE);
            // expired is in seconds; multiplying by 1000L gives milliseconds for formatDate, and
            // the long literal keeps a value such as 1,700,000,000 s from overflowing int, since
            // 1.7e12 is above 2,147,483,647.
            tv_expiry.setText(getString(R.string.expiry_) + Utils.formatDate(MyApplication.mainUser.vip.expired * 1000L, "yyyy-MM-dd"));
            btn_buy.setText(R.string.renew);
        } else {
            tv_expiry.setVisibility(View.GONE);
            iv_vip.setVisibility(View.GONE);
            btn_buy.setText(R.string.buy);
            civ_avatar.setBorderWidth(0);
        }
    }

    private void showMCInfo() {
        // Calling equals on the literal tolerates a null type; any type other than "creator" hides
        // the badge.
        if (MyApplication.mainUser != null && "creator".equals(MyApplication.mainUser.type)) {
            iv_mc.setVisibility(View.VISIBLE);
        } else {
            iv_mc.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onEvent(RefreshUserEvent t) {
        // A refresh event re-requests user info from the server; a non-refresh event only redraws
        // from the user already in memory. A null event is ignored.
        if (t != null) {
            if (t.isRefresh()) {
                // After a payment the flag asks for membership data to be synced too; it is set
                // before the request is issued.
                if (t.isPayed()) {
                    // 支付后需同步会员信息
                    MyApplication.shouldSyncVipInfo = true;
                }
                MyApplication.reqUserInfo();
            } else {
                initData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops further events from reaching a destroyed activity whose views are
        // gone.
        EventBus.getDefault().unregister(this);
    }
}
