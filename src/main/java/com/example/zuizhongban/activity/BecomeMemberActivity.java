/*
 * Lets the user choose and pay for a membership plan, then waits for the server to confirm the new
 * entitlement. The plans are a voice VIP for a month or a year, a lifetime VIP, or a
 * floating-window-only add-on. The VIP catalogue and the floating catalogue are fetched separately
 * into mMemberData and mFloatingData. updateDisplayedPlans filters them by the annual/monthly
 * toggle, selectPlan records selectBean, and renderSelection works out the pay button's state from
 * that selection and the floating-catalogue flags. Tapping pay captures a VipPaymentSession,
 * creates an Alipay or WeChat order according to the radio group, and passes the response to
 * acceptPaymentOrder. The SDK callbacks, the Alipay handler and PayEvent all lead into
 * requestPaySuccess, while placingOrder and awaitingMembership freeze selection and period
 * switching during an order.
 */
package com.example.zuizhongban.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.example.zuizhongban.Constants;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.adapter.MemberDataAdapter;
import com.example.zuizhongban.bean.PayEvent;
import com.example.zuizhongban.bean.PayResult;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.bean.VipBean;
import com.example.zuizhongban.bean.WxPayBean;
import com.example.zuizhongban.util.AccountMembershipRefresh;
import com.example.zuizhongban.util.AppActivityManager;
import com.example.zuizhongban.util.PaymentOrderResponse;
import com.example.zuizhongban.util.ThemeWebView;
import com.example.zuizhongban.util.Toast;
import com.example.zuizhongban.util.VipPaymentSession;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xgr.easypay.EasyPay;
import com.xgr.easypay.callback.IPayCallback;
import com.xgr.wechatpay.wxpay.WXPay;
import com.xgr.wechatpay.wxpay.WXPayInfoImpli;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.request.GetRequest;
import com.zhouyou.http.request.PostRequest;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BecomeMemberActivity extends BasePayActivity {
    private RecyclerView mRecyclerView;
    private MemberDataAdapter adapter;
    /**
     * Second list that only ever holds the "永久" plan, so the lifetime plan stays visible under
     * both period tabs.
     */
    private MemberDataAdapter lifetimeAdapter;

    private TextView tv_current_plan;

    private TextView tv_member_expiry;

    private TextView tv_selected_plan;

    /**
     * Status line for the VIP catalogue request; it is hidden once a non-empty list arrives and
     * otherwise shows the failure or empty message.
     */
    private TextView tv_member_load_status;

    /**
     * mMemberData holds the server VIP plans after normalisation. mFloatingData starts with two
     * local placeholders, which are replaced only by a server list that passes the checks in
     * loadFloatingPlans.
     */
    private final List<VipBean> mMemberData = new ArrayList<>();
    private final List<VipBean> mFloatingData = new ArrayList<>();

    /**
     * Picks "1年" or "1个月" through currentDuration; it starts as annual unless restored state says
     * otherwise.
     */
    private boolean annualPeriod = true;
    /**
     * Becomes true once a payment has been handed to the session for confirmation. While it is
     * set, the pay button turns into a refresh button and plan changes are ignored; only the
     * closed outcome clears it.
     */
    private boolean awaitingMembership;
    /**
     * True from the moment an order request starts until resetPayButton, and used to block double
     * taps and selection changes.
     */
    private boolean placingOrder;
    /**
     * Captured on each pay tap; it stays null before the first tap and becomes null again after a
     * closed outcome.
     */
    private VipPaymentSession paymentSession;

    /**
     * Selection to re-apply after recreation or after a floating entry point; it is matched
     * against the catalogues by duration because plan objects are rebuilt from the network.
     */
    private boolean restoredFloatingPlan;
    private String restoredPlanDate;
    /**
     * Ready only after the server floating list passes validation, since the local placeholders
     * cannot be ordered. Loading is true while that request is in flight.
     */
    private boolean floatingCatalogReady;
    private boolean floatingCatalogLoading;

    /**
     * Packs the chosen plan's name, duration, price and payment type as extras and opens this
     * screen.
     */
    public static void startForPayment(Context context, String planName,
                                       String planDuration, double price, int paymentType) {
        Intent intent = new Intent(context, BecomeMemberActivity.class);
        intent.putExtra("from_vip_dialog", true);
        intent.putExtra("plan_name", planName);
        intent.putExtra("plan_duration", planDuration);
        intent.putExtra("plan_price", price);
        intent.putExtra("payment_type", paymentType);
        context.startActivity(intent);
    }

    public static void startForFloating(Context context) {
        Intent intent = new Intent(context, BecomeMemberActivity.class)
                .putExtra("choose_floating", true);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_become_member);
        // Registered here and unregistered in onDestroy, so PayEvent reaches onPayEvent for the
        // whole lifetime of the activity.
        EventBus.getDefault().register(this);
        // Saved state wins over the intent. If annual_period is missing, the period follows the
        // saved date: "1个月" gives monthly, while any other value, null included, gives annual.
        if (savedInstanceState != null) {
            restoredPlanDate = savedInstanceState.getString("selected_plan_date");
            restoredFloatingPlan = savedInstanceState.getBoolean("selected_floating_plan");
            annualPeriod = savedInstanceState.getBoolean(
                    "annual_period",
                    !"1个月".equals(restoredPlanDate)
            );
        } else if (getIntent().getBooleanExtra("choose_floating", false)) {
            // The floating entry point pre-selects the yearly floating plan and leaves the period
            // on annual.
            restoredFloatingPlan = true;
            restoredPlanDate = "1年";
        }
        // initView must run first because handleUserPlanInfo writes into the text views it looks
        // up.
        initView();
        handleUserPlanInfo();
    }


    /**
     * Lifetime VIP is checked first so it takes precedence over a dated VIP. substring(0, 10)
     * keeps only the first ten characters of vip_date and floating_date, so those strings must be
     * at least that long.
     */
    private void handleUserPlanInfo() {
        UserDetaiBean userData = MyApplication.mUserData;
        boolean voice = userData != null && userData.isVipActive();
        boolean floating = userData != null && userData.isFloatingActive();
        boolean permanent = userData != null && userData.isPermanentVipActive();

        if (permanent) {
            tv_current_plan.setText("永久 VIP 已开通");
            tv_member_expiry.setText("已包含悬浮窗 · 永久可用");
        } else if (voice) {
            tv_current_plan.setText("VIP 会员已开通");
            tv_member_expiry.setText("变声 VIP 有效至 " + userData.vip_date.substring(0, 10)
                    + (floating ? "\n悬浮窗有效至 " + userData.floating_date.substring(0, 10) : " · 悬浮窗未开通"));
        } else if (floating) {
            tv_current_plan.setText("悬浮窗专项已开通");
            tv_member_expiry.setText("悬浮窗有效至 " + userData.floating_date.substring(0, 10));
        } else {
            tv_current_plan.setText("普通用户");
            tv_member_expiry.setText("按需选择 VIP 或悬浮窗专项");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayEvent(PayEvent payEvent){
        // Events that arrive with no captured session are ignored; only data == 1 starts
        // confirmation.
        if (payEvent.data == 1 && paymentSession != null) {
            requestPaySuccess();
        }
    }

    /**
     * Copies the session into a local so the null check stays valid, and sets awaitingMembership
     * before the refresh so the screen locks while the server is queried.
     */
    private void requestPaySuccess() {
        VipPaymentSession session = paymentSession;
        if (session == null) return;
        awaitingMembership = true;
        session.refresh(new VipPaymentSession.Callback() {
            // Confirmed: stores and persists the new user data, shows the matching expiry for a
            // floating or VIP order, and closes the screen.
            @Override public void confirmed(UserDetaiBean userData) {
                MyApplication.mUserData = userData;
                MyApplication.saveUserDataToLocal(BecomeMemberActivity.this);
                String expiry = paymentSession.isFloating()
                        ? userData.floating_date : userData.vip_date;
                Toast.makeText(BecomeMemberActivity.this,
                        (paymentSession.isFloating() ? "悬浮窗已开通，有效至 "
                                : "会员已开通，有效至 ") + expiry, Toast.LENGTH_LONG).show();
                finish();
            }

            // Pending: keeps the session and awaitingMembership, so resetPayButton shows "刷新权益状态"
            // and the next tap calls requestPaySuccess again.
            @Override public void pending(String message) {
                resetPayButton();
                Toast.makeText(BecomeMemberActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override public void closed(String message) {
                // Closed: both flags are cleared before resetPayButton so it renders a normal pay
                // button and the user can start over.
                awaitingMembership = false;
                paymentSession = null;
                resetPayButton();
                Toast.makeText(BecomeMemberActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * renderSelection restores the normal pay label first; while a payment is still awaiting
     * confirmation, that label is then replaced by an enabled refresh button.
     */
    private void resetPayButton() {
        placingOrder = false;
        renderSelection();
        if (awaitingMembership) {
            tv_login.setEnabled(true);
            tv_login.setText("刷新权益状态");
            tv_login.setTextColor(getResources().getColor(R.color.on_brand));
        }
    }

    /**
     * Disables the button with a progress label; callers bring it back through resetPayButton or
     * renderSelection.
     */
    private void showPaymentProgress(String message) {
        tv_login.setEnabled(false);
        tv_login.setTextColor(getResources().getColor(R.color.action_disabled_text));
        tv_login.setText(message);
    }

    /**
     * Payment provider: 0 is Alipay and 1 is WeChat, as set by the radio listener. It stays 0
     * until the radio group changes.
     */
    private int type;
    private VipBean selectBean;

    private RadioGroup rg;

    private TextView tv_login;


    @SuppressLint("NotifyDataSetChanged")
    private void initView() {
        mRecyclerView = findViewById(R.id.rv_member_data);
        tv_login = findViewById(R.id.tv_login);
        tv_current_plan = findViewById(R.id.tv_current_plan);
        tv_member_expiry = findViewById(R.id.tv_member_expiry);
        tv_selected_plan = findViewById(R.id.tv_selected_plan);
        tv_member_load_status = findViewById(R.id.tv_member_load_status);
        rg = findViewById(R.id.rg);
        configurePaymentIcon(R.id.rb1, R.drawable.ic_alipay);
        configurePaymentIcon(R.id.rb2, R.mipmap.ic_wx);
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        // Placeholders let the floating row and a restored floating selection appear before the
        // catalogue loads. They carry no plan_id or price_fen, so renderSelection keeps them
        // unpayable until floatingCatalogReady.
        mFloatingData.add(floatingPlan("浮窗月卡", "1个月", 9.0));
        mFloatingData.add(floatingPlan("浮窗年卡", "1年", 19.0));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MemberDataAdapter(R.layout.item_member_data, new ArrayList<>());
        // Position indexes the adapter's current filtered list rather than mMemberData, because
        // updateDisplayedPlans replaces that list on each period switch.
        adapter.setOnItemClickListener((adapter1, view, position) -> selectPlan(adapter.getData().get(position)));
        mRecyclerView.setAdapter(adapter);
        RecyclerView lifetimeRecyclerView = findViewById(R.id.rv_member_lifetime);
        lifetimeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        lifetimeAdapter = new MemberDataAdapter(R.layout.item_member_data, new ArrayList<>());
        lifetimeAdapter.setOnItemClickListener((a, v, p) -> selectPlan(lifetimeAdapter.getData().get(p)));
        lifetimeRecyclerView.setAdapter(lifetimeAdapter);
        findViewById(R.id.member_period_annual).setOnClickListener(v -> switchPeriod(true));
        findViewById(R.id.member_period_monthly).setOnClickListener(v -> switchPeriod(false));
        // The first render happens with an empty mMemberData, so only the floating placeholder for
        // the current period shows.
        updateDisplayedPlans();
        renderSelection();
        // A floating selection can be restored straight away because placeholders already exist; a
        // VIP selection has to wait for the catalogue callback.
        if (restoredFloatingPlan) selectPlan(findPlan(true, restoredPlanDate));
        loadFloatingPlans();

        // 获取VIP列表
        EasyHttp.get("getVipList")
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("http", "获取VIP列表失败: " + e.toString());
                        tv_member_load_status.setText("VIP 套餐加载失败，请返回后重试");
                    }

                    @Override
                    public void onSuccess(String s) {
                        try {
                            // Parse errors and an empty or null list fall into the failure
                            // branches below, so the status line always explains why no VIP plan
                            // is shown.
                            Type type = new TypeToken<List<VipBean>>() {}.getType();
                            List<VipBean> vipList = new Gson().fromJson(s, type);
                            
                            if (vipList != null && !vipList.isEmpty()) {
                                mMemberData.clear();
                                mMemberData.addAll(vipList);
                                // 规范时长并补全缺失的套餐名称
                                for (VipBean vipBean : mMemberData) {
                                    // The server's "100年" is shown as "永久"; the order path maps it
                                    // back to "100年" before sending.
                                    if ("100年".equals(vipBean.date)) {
                                        vipBean.date = "永久";
                                    }
                                    // Names are filled only when empty and only for the three
                                    // known durations; any other duration keeps its empty name.
                                    if (vipBean.name == null || vipBean.name.isEmpty()) {
                                        if ("1个月".equals(vipBean.date)) {
                                            vipBean.name = "月度会员";
                                        } else if ("1年".equals(vipBean.date)) {
                                            vipBean.name = "年度会员";
                                        } else if ("永久".equals(vipBean.date)) {
                                            vipBean.name = "永久会员";
                                        }
                                    }
                                }
                                
                                tv_member_load_status.setVisibility(android.view.View.GONE);
                                updateDisplayedPlans();
                                // A default is chosen only if nothing is selected yet. No saved
                                // state gives restoredPlanDate null, so findPlan returns null and
                                // the annual VIP is selected; a saved non-floating "1个月" reselects
                                // the monthly VIP.
                                if (selectBean == null) {
                                    VipBean match = findPlan(restoredFloatingPlan, restoredPlanDate);
                                    selectPlan(match == null ? findPlan(false, currentDuration()) : match);
                                }
                                Log.d("VipList", "成功加载" + mMemberData.size() + "个VIP套餐");
                            } else {
                                tv_member_load_status.setText("暂无可购买的 VIP 套餐");
                                Toast.makeText(BecomeMemberActivity.this, "VIP套餐列表为空", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("http", "解析VIP列表失败: " + e.toString());
                            tv_member_load_status.setText("VIP 套餐加载失败，请返回后重试");
                            Toast.makeText(BecomeMemberActivity.this, "解析VIP套餐数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        tv_login.setOnClickListener(view -> {
            // In the awaiting state the button only asks the server again and never creates a
            // second order.
            if (awaitingMembership) {
                showPaymentProgress("正在刷新权益…");
                requestPaySuccess();
                return;
            }
            if (selectBean == null) return;
            // Tapping a floating plan before its catalogue is ready retries the load instead of
            // paying, unless a load is already running.
            if (selectBean.floatingOnly && !floatingCatalogReady) {
                if (!floatingCatalogLoading) loadFloatingPlans();
                return;
            }
            // Permanent VIP already includes the floating window, so no floating order is created
            // for those users.
            if (floatingAlreadyIncluded()) return;
            if (placingOrder) return;
            try {
                // Floating orders bind the server plan_id and price_fen into the session. A
                // capture failure comes as IllegalStateException, and its message is shown as the
                // toast.
                paymentSession = selectBean.floatingOnly
                        ? VipPaymentSession.captureFloating(selectBean.plan_id, selectBean.price_fen)
                        : VipPaymentSession.capture();
            } catch (IllegalStateException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            showPaymentProgress("正在创建订单…");
            // Set after the session exists so that any early return above leaves the screen fully
            // interactive.
            placingOrder = true;

            // Floating orders use a dedicated endpoint keyed by plan_id and provider; VIP orders
            // send money and vip_date to the provider-specific endpoints below.
            if (selectBean.floatingOnly) {
                createFloatingOrder(type);
                return;
            }
            if (type == 0) {
                // Converts the displayed duration into the server form: "1个月" becomes "1月", "1年"
                // stays the same, and "永久" becomes "100年".
                String vipDate = selectBean.date.replace("个", "");
                vipDate = "永久".equals(vipDate) ? "100年" : vipDate;
                GetRequest request = EasyHttp.get("getAliPay")
                        .params("userId", String.valueOf(paymentSession.userId))
                        .headers("Authorization","Bearer "+paymentSession.authon)
                        .params("money", ""+selectBean.price)
                        .params("vip_date", vipDate)
                        .params("user_source", paymentSession.userSource);
                request.timeStamp(true).execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(com.zhouyou.http.exception.ApiException e) {
                        // A failed order request restores the pay button so the user can try
                        // again.
                        resetPayButton();
                        Log.e("AliPay", "支付宝接口失败: " + e.getMessage());
                        Toast.makeText(BecomeMemberActivity.this, "支付接口暂时不可用，请联系管理员", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String s) {
                        acceptPaymentOrder(s, 0);
                    }
                });
            }else {
                String vipDate = selectBean.date.replace("个", "");
                vipDate = "永久".equals(vipDate) ? "100年" : vipDate;
                GetRequest request = EasyHttp.get("getWxPay")
                        .params("userId", String.valueOf(paymentSession.userId))
                        .headers("Authorization","Bearer "+paymentSession.authon)
                        .params("money", ""+selectBean.price)
                        .params("vip_date", vipDate)
                        .params("user_source", paymentSession.userSource);
                request.timeStamp(true).execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        resetPayButton();
                        Log.e("WxPay", "微信支付接口失败: " + e.getMessage());
                        Toast.makeText(BecomeMemberActivity.this, "支付接口暂时不可用，请联系管理员", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String s) {
                        acceptPaymentOrder(s, 1);
                    }
                });
            }
        });
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only the two known radio ids change the provider; any other id leaves type as it
                // was.
                if(i == R.id.rb1){
                    type = 0;
                }else if(i == R.id.rb2){
                    type = 1;
                }
            };
        });
        //协议
        findViewById(R.id.tv_xy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取布局实例
                View dialogView = LayoutInflater.from(BecomeMemberActivity.this).inflate(R.layout.dialog_vip_xy, null);
                WebView webView = dialogView.findViewById(R.id.webview_vip);
                TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
                TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                ThemeWebView.configure(webView);
                //设置WebView的客户端
                webView.setWebViewClient(new WebViewClient());
                //加载网址
                webView.loadUrl("http://203.0.113.10/ChangeVoiceVIP.html");
                //定义样式
                Dialog dialog = new Dialog(BecomeMemberActivity.this, R.style.ActionSheetDialogStyle);
                Window window = dialog.getWindow();
                window.setContentView(dialogView);//设置布局
                //设置界面出现的位置
                window.setGravity(Gravity.CENTER);
                //设置宽度
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                //设置动画
                window.setWindowAnimations(R.style.dialogAnim);
                //设置点击弹窗外的时候，是否关闭弹窗
                dialog.setCanceledOnTouchOutside(false);
                //按钮点击后关闭弹窗
                tvCancel.setOnClickListener(v -> dialog.dismiss());
                tvConfirm.setOnClickListener(v -> dialog.dismiss());
                dialog.show();
            }
        });
    }

    private void createFloatingOrder(int provider) {
        // The session is captured locally so that a response arriving after the session was
        // replaced or closed can be detected and dropped.
        VipPaymentSession session = paymentSession;
        PostRequest request = EasyHttp.post("https://service.example/changevoice/api/membership/floating/orders")
                .headers("Authorization", "Bearer " + session.authon)
                .params("userId", String.valueOf(session.userId))
                .params("user_source", session.userSource)
                .params("plan_id", selectBean.plan_id)
                .params("provider", String.valueOf(provider));
        request.timeStamp(false).execute(new SimpleCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                resetPayButton();
                Toast.makeText(BecomeMemberActivity.this, "专项订单暂不可用，请刷新套餐后重试", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String s) {
                // A stale success response is ignored, so an old order never starts a payment for
                // a newer session.
                if (paymentSession != session || !session.isCurrent()) return;
                acceptPaymentOrder(s, provider);
            }
        });
    }

    private void loadFloatingPlans() {
        // Marks loading before the request so renderSelection shows the loading label and a tap
        // does not start a second load.
        floatingCatalogLoading = true;
        renderSelection();
        EasyHttp.get("https://service.example/changevoice/api/membership/floating/plans")
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        // A failure leaves the catalogue not ready, so a selected floating plan
                        // shows the retry label and can reload on tap.
                        floatingCatalogLoading = false;
                        floatingCatalogReady = false;
                        renderSelection();
                    }

                    @Override
                    public void onSuccess(String s) {
                        try {
                            Type type = new TypeToken<List<VipBean>>() {}.getType();
                            List<VipBean> plans = new Gson().fromJson(s, type);
                            // Exactly two plans are accepted; any other count is treated as
                            // unavailable.
                            if (plans == null || plans.size() != 2) {
                                throw new IllegalStateException("悬浮窗套餐暂不可用");
                            }
                            Set<String> ids = new HashSet<>();
                            for (VipBean plan : plans) {
                                // Each plan must be floating_month with "1个月" or floating_year
                                // with "1年", with no id repeated. For example, price 19.0 moved
                                // two places gives 1900, which must equal price_fen, while 19.005
                                // makes intValueExact throw and the whole list is rejected.
                                boolean matchingDuration =
                                        ("floating_month".equals(plan.plan_id) && "1个月".equals(plan.date))
                                                || ("floating_year".equals(plan.plan_id)
                                                && "1年".equals(plan.date));
                                if (!matchingDuration
                                        || !ids.add(plan.plan_id)
                                        || plan.price_fen <= 0
                                        || BigDecimal.valueOf(plan.price)
                                        .movePointRight(2).intValueExact() != plan.price_fen) {
                                    throw new IllegalStateException("悬浮窗套餐价格无效");
                                }
                                // The flag is set here so the rest of the screen treats these
                                // plans as floating plans whatever the JSON contains.
                                plan.floatingOnly = true;
                            }
                            // The old selection points at an object that is about to be removed,
                            // so its duration is saved and the matching new plan is reselected
                            // after the swap.
                            boolean wasSelected = selectBean != null && selectBean.floatingOnly;
                            String selectedDuration =
                                    wasSelected ? selectBean.date : currentDuration();
                            mFloatingData.clear();
                            mFloatingData.addAll(plans);
                            floatingCatalogReady = true;
                            floatingCatalogLoading = false;
                            updateDisplayedPlans();
                            if (wasSelected) selectPlan(findPlan(true, selectedDuration));
                            renderSelection();
                        } catch (Exception e) {
                            // Any validation or parse failure keeps the catalogue not ready and
                            // the previous list in place.
                            floatingCatalogReady = false;
                            floatingCatalogLoading = false;
                            renderSelection();
                        }
                    }
                });
    }

    /**
     * True only when a floating plan is selected and the cached user already has permanent VIP.
     */
    private boolean floatingAlreadyIncluded() {
        UserDetaiBean user = MyApplication.mUserData;
        return selectBean != null && selectBean.floatingOnly
                && user != null && user.isPermanentVipActive();
    }

    private void acceptPaymentOrder(String response, int payType) {
        try {
            // The order is bound to the session before any SDK call, so later confirmation queries
            // concern this exact order.
            paymentSession.bindOrder(response);
            if (payType == 0) {
                orderInfo = PaymentOrderResponse.alipayInfo(response);
                // payV2 blocks until the user finishes in the Alipay flow, so it runs on a worker
                // thread and reports back through mHandler.
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            } else {
                PaymentOrderResponse.validateWechat(response);
                WxPayBean bean = new Gson().fromJson(response, WxPayBean.class);
                // The WeChat app id from the response is written into shared Constants before
                // paying.
                Constants.APP_ID = bean.appid;
                WXPay mWXPay = WXPay.getInstance();
                WXPayInfoImpli mWXPayInfo = new WXPayInfoImpli();
                mWXPayInfo.setTimestamp(bean.timestamp);
                mWXPayInfo.setSign(bean.sign);
                mWXPayInfo.setPrepayId(bean.prepayId);
                mWXPayInfo.setPartnerid(bean.partnerId);
                mWXPayInfo.setAppid(bean.appid);
                mWXPayInfo.setNonceStr(bean.nonceStr);
                mWXPayInfo.setPackageValue(bean.packageVal);
                EasyPay.pay(mWXPay, this, mWXPayInfo, new IPayCallback() {
                    @Override
                    public void success() {
                        Log.d("WxPay", "微信支付成功");
                        requestPaySuccess();
                    }

                    @Override
                    public void failed(int errCode, String errMsg) {
                        // A failed WeChat payment on a floating order is still checked with the
                        // server; a VIP order just resets and asks the user to check later.
                        if (paymentSession != null && paymentSession.isFloating()) {
                            requestPaySuccess();
                            return;
                        }
                        resetPayButton();
                        Toast.makeText(BecomeMemberActivity.this,
                                "付款结果未确认，请稍后查询会员", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void cancel() {
                        resetPayButton();
                        Toast.makeText(BecomeMemberActivity.this,
                                "支付已取消", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            // IllegalStateException messages from binding or validating the order are shown as
            // they are; any other error gets a generic retry message.
            resetPayButton();
            Toast.makeText(this, e instanceof IllegalStateException
                    ? e.getMessage() : "支付订单生成失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    private void configurePaymentIcon(int buttonId, int iconId) {
        // mutate() gives this button its own drawable state, so the WeChat green tint does not
        // spread to other uses of the same resource.
        Drawable icon = getDrawable(iconId).mutate();
        if (buttonId == R.id.rb2) {
            icon.setTint(Color.rgb(7, 193, 96));
        }
        // Converts 24dp to pixels; with a density of 3.0 the icon is 72 by 72 px.
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        RadioButton button = findViewById(buttonId);
        button.setCompoundDrawablesRelative(icon, null, null, null);
    }

    /**
     * Builds a local floating placeholder with no plan_id or price_fen.
     */
    private static VipBean floatingPlan(String name, String duration, double price) {
        VipBean bean = new VipBean();
        bean.name = name;
        bean.date = duration;
        bean.price = price;
        bean.floatingOnly = true;
        return bean;
    }

    /**
     * Returns the first plan in list order whose date matches, or null for a null duration or no
     * match. "1个月" also matches a plan dated "1月".
     */
    private VipBean findPlan(boolean floatingOnly, String duration) {
        if (duration == null) return null;
        for (VipBean bean : floatingOnly ? mFloatingData : mMemberData) {
            if (bean.date.equals(duration)
                    || ("1个月".equals(duration) && "1月".equals(bean.date))) return bean;
        }
        return null;
    }

    private void switchPeriod(boolean annual) {
        // Ignored during an order, while awaiting confirmation, or when the period is already
        // active.
        if (placingOrder || awaitingMembership || annualPeriod == annual) return;
        annualPeriod = annual;
        // A lifetime selection is kept across periods; any other selection moves to the plan of
        // the same kind for the new duration, which may be null.
        if (selectBean != null && !"永久".equals(selectBean.date)) {
            selectPlan(findPlan(selectBean.floatingOnly, currentDuration()));
        }
        updateDisplayedPlans();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateDisplayedPlans() {
        // The main list shows the VIP plan for the period if it exists, then the floating plan for
        // the period.
        List<VipBean> plans = new ArrayList<>();
        VipBean primary = findPlan(false, currentDuration());
        if (primary != null) plans.add(primary);
        plans.add(findPlan(true, currentDuration()));
        adapter.setNewData(plans);
        // The lifetime plan has its own list, which is hidden when the catalogue has none.
        VipBean lifetime = findPlan(false, "永久");
        lifetimeAdapter.setNewData(lifetime == null ? Collections.emptyList()
                : Collections.singletonList(lifetime));
        findViewById(R.id.rv_member_lifetime).setVisibility(
                lifetime == null ? View.GONE : View.VISIBLE);
        TextView annualButton = findViewById(R.id.member_period_annual);
        TextView monthlyButton = findViewById(R.id.member_period_monthly);
        annualButton.setSelected(annualPeriod);
        monthlyButton.setSelected(!annualPeriod);
        annualButton.setTextColor(getResources().getColor(
                annualPeriod ? R.color.member_gold : R.color.text_secondary));
        monthlyButton.setTextColor(getResources().getColor(
                annualPeriod ? R.color.text_secondary : R.color.member_gold));
    }

    @SuppressLint("NotifyDataSetChanged")
    private void selectPlan(VipBean bean) {
        // Selection is frozen during an order so selectBean cannot change under the request that
        // uses it.
        if (awaitingMembership || placingOrder) return;
        selectBean = bean;
        // Only the exact object chosen is marked, across both catalogues; a null bean clears every
        // mark.
        for (VipBean item : mMemberData) item.select = item == bean;
        for (VipBean item : mFloatingData) item.select = item == bean;
        adapter.notifyDataSetChanged();
        lifetimeAdapter.notifyDataSetChanged();
        renderSelection();
    }

    private void renderSelection() {
        // Payable means a plan is selected, it is not already included, and floating plans have a
        // ready catalogue. needsLoad keeps the button enabled as a retry when a floating load is
        // neither done nor running.
        boolean floatingOnly = selectBean != null && selectBean.floatingOnly;
        boolean included = floatingAlreadyIncluded();
        boolean payable = selectBean != null && !included
                && (!floatingOnly || floatingCatalogReady);
        boolean needsLoad = floatingOnly && !included
                && !floatingCatalogReady && !floatingCatalogLoading;
        tv_login.setEnabled(payable || needsLoad);
        // stripTrailingZeros keeps the label short: 19.0 shows as "19" and 9.9 stays "9.9".
        String price = selectBean == null ? ""
                : java.math.BigDecimal.valueOf(selectBean.price).stripTrailingZeros().toPlainString();
        tv_login.setText(selectBean == null ? "请选择套餐"
                : included ? "永久VIP已包含悬浮窗，无需另购"
                : payable ? "立即开通 " + price + " 元"
                : floatingCatalogLoading ? "正在加载悬浮窗套餐…" : "重试加载悬浮窗套餐");
        tv_login.setTextColor(getResources().getColor(
                payable || needsLoad ? R.color.on_brand : R.color.action_disabled_text));
        tv_selected_plan.setText(selectBean == null ? "请选择套餐"
                : selectBean.name + " · "
                + ("永久".equals(selectBean.date) ? "含悬浮窗，无需另购" : selectBean.date));
        // The provider radios follow payability, so the provider cannot be changed on a plan that
        // cannot be bought.
        findViewById(R.id.rb1).setEnabled(payable);
        findViewById(R.id.rb2).setEnabled(payable);
    }

    @Override protected void onStart() {
        super.onStart();
        // Tells the current MainTabActivity, if that is what the activity manager reports, that
        // the purchase page is showing; onStop clears it again.
        setFloatingBlocked(true);
    }

    @Override protected void onStop() {
        super.onStop();
        setFloatingBlocked(false);
    }

    private void setFloatingBlocked(boolean blocked) {
        Activity host = AppActivityManager.getInstance().getCurrentActivity();
        if (host instanceof MainTabActivity) {
            ((MainTabActivity) host).setPurchasePageVisible(blocked);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cached data is shown at once, then refreshed. The view is redrawn only if the data
        // changed and the screen is not closing, and the selection is re-rendered only when no
        // order or confirmation label would be overwritten.
        handleUserPlanInfo();
        AccountMembershipRefresh.refresh(this, changed -> {
            if (!changed || isFinishing()) return;
            handleUserPlanInfo();
            if (!placingOrder && !awaitingMembership) renderSelection();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the period and the selection's date and floating flag are saved, because the plan
        // objects are fetched again after recreation.
        outState.putBoolean("annual_period", annualPeriod);
        if (selectBean != null) {
            outState.putString("selected_plan_date", selectBean.date);
            outState.putBoolean("selected_floating_plan", selectBean.floatingOnly);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The only two durations the period tabs can choose between.
     */
    private String currentDuration() {
        return annualPeriod ? "1年" : "1个月";
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Empty; this screen reacts to Alipay results in mHandler.
     */
    @Override
    protected void alipayConfirm(PayResult payResult) {

    }

    @Override
    protected void alipayFail(PayResult payResult) {

    }

    @Override
    protected void alipaySuccess(PayResult payResult) {

    }

    /**
     * Set in acceptPaymentOrder before payRunnable starts and read on the worker thread.
     */
    private String orderInfo = "";
    Runnable payRunnable = new Runnable() {

        @Override
        public void run() {
            // 构造PayTask 对象
            PayTask alipay = new PayTask(BecomeMemberActivity.this);
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(orderInfo, true);

            Message msg = new Message();
            msg.what = 123;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the creating thread, so the results below run
     * on the main thread where the views can be touched.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            /**
             * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */
            String resultInfo = payResult.getResultStatus();
            // resultStatus 为9000、8000或6004时向服务端查询结果
            if (TextUtils.equals(resultInfo, "9000") || TextUtils.equals(resultInfo, "8000") || TextUtils.equals(resultInfo, "6004")) {
                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                Toast.makeText(BecomeMemberActivity.this, "付款结果确认中", Toast.LENGTH_SHORT).show();
                Log.d("Payment", "查询本笔付款结果");
                // These three statuses all go to the server for confirmation, because the
                // client-side status alone does not prove that the order was paid.
                requestPaySuccess();
            } else if (!"6001".equals(resultInfo)
                    && paymentSession != null && paymentSession.isFloating()) {
                // 悬浮窗订单未取消时仍向服务端确认
                requestPaySuccess();
            } else {
                // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                resetPayButton();
                // Other statuses on VIP orders, and "6001" on any order, reset the button; "6001"
                // gets the cancellation message and every other status the unconfirmed message.
                Toast.makeText(BecomeMemberActivity.this,
                        "6001".equals(resultInfo)
                                ? "支付已取消" : "付款结果未确认，请稍后查询会员",
                        Toast.LENGTH_LONG).show();
            }
        }
    };
}
