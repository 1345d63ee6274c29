/*
 * Shows a membership offer dialog once per process for each logged-in non-VIP user, with a looping
 * video, three plan cards and a choice between Alipay and WeChat Pay. checkAndShow checks
 * MyApplication.mUserData and the static shownUserIds set, then inflates the views, builds the
 * dialog, wires the listeners and shows it, through MainTabActivity when that is the context.
 * Pressing pay captures a VipPaymentSession and requests an order for the selected plan from the
 * server. The order goes to the Alipay SDK on a worker thread or to the WeChat pay wrapper. A
 * success or pending result calls handlePaymentSuccess, which asks the session to refresh; a
 * confirmed membership updates the stored user and closes the dialog, while a pending answer turns
 * the pay button into a refresh action.
 */
package com.example.zuizhongban.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;

import com.alipay.sdk.app.PayTask;
import com.example.zuizhongban.Constants;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.bean.PayResult;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.bean.WxPayBean;
import com.google.gson.Gson;
import com.xgr.easypay.EasyPay;
import com.xgr.easypay.callback.IPayCallback;
import com.xgr.wechatpay.wxpay.WXPay;
import com.xgr.wechatpay.wxpay.WXPayInfoImpli;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * VIP开机弹窗组件
 * 规则：每次APP启动都检查一次，只要用户非会员就显示一次，显示过一次就不再显示
 */
public class VipStartupDialog {
    private static final int MIN_PLAY_TIME = 3000;
    private static final String TAG = "VipStartupDialog";
    
    // 视频地址
    private static final String VIDEO_URL = "http://203.0.113.10/videos/open.mp4";
    
    // 记录已显示过弹窗的用户ID列表（本次APP运行期间有效）
    private static final Set<Integer> shownUserIds = new HashSet<>();
    
    // 支付方案数据
    private static final String[] PLAN_NAMES = {"月度会员", "年度会员", "永久"};
    /**
     * PLAN_NAMES, PLAN_DURATIONS and PLAN_PRICES line up index for index and are read with
     * selectedPlan, which the three card listeners set to 0, 1 or 2, so a new plan needs an entry
     * in all three arrays plus a card.
     */
    private static final String[] PLAN_DURATIONS = {"1个月", "1年", "永久"};
    /**
     * Prices are sent as the money parameter by string concatenation, so 38.0 is sent as "38.0".
     */
    private static final double[] PLAN_PRICES = {18.0, 38.0, 88.0};
    
    /**
     * Both payment paths cast this to Activity, so paying works only when the dialog was built
     * with an Activity.
     */
    private Context context;
    private Dialog dialog;
    /**
     * Moves button updates onto the main thread from network, SDK and refresh callbacks; dismiss
     * removes anything still queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    
    // UI组件
    private VideoView videoView;
    private ProgressBar progressLoading;
    private ImageView ivClose;
    private LinearLayout btnPay;
    
    // 支付相关UI组件
    private RadioGroup rgPayment;
    private View layoutAlipay;
    private View layoutWechat;
    private CardView cardMonthly;
    private CardView cardYearly;
    private CardView cardLifetime;
    
    // 状态管理
    private boolean canClose = false;
    private int selectedPlan = 0; // 0-月度, 1-年度, 2-永久
    private int paymentType = 0; // 0-支付宝, 1-微信（默认支付宝）
    /**
     * Set on each pay press and read by the order requests and by handlePaymentSuccess; it stays
     * null until the first pay press.
     */
    private VipPaymentSession paymentSession;
    /**
     * Becomes true once any payment reports success or pending and is never set back to false in
     * this class; from then on the pay button re-queries membership instead of creating a new
     * order.
     */
    private boolean awaitingMembership = false;
    /**
     * Holds the Alipay order string for the worker thread in startAlipayPayment; dismiss empties
     * it.
     */
    private String orderInfo = "";
    
    // 支付处理器
    private Handler payHandler = new Handler(Looper.getMainLooper()) {
        // Receives the Alipay result that the worker thread sends under message code 123; it runs
        // on the main looper, so the toasts and button changes happen on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 123) {
                // The object is the map returned by PayTask.payV2 in startAlipayPayment.
                Map<String, String> resultInfo = (Map<String, String>) msg.obj;
                PayResult payResult = new PayResult(resultInfo);
                
                String resultStatus = payResult.getResultStatus();
                
                // None of these three statuses grants membership here; they only lead to
                // handlePaymentSuccess, where the server refresh decides.
                if (TextUtils.equals(resultStatus, "9000") || TextUtils.equals(resultStatus, "8000") 
                    || TextUtils.equals(resultStatus, "6004")) {
                    // 支付成功或确认中
                    Toast.makeText(context, "付款结果确认中", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "查询本笔付款结果");
                    handlePaymentSuccess();
                } else {
                    // 支付失败
                    Log.e(TAG, "支付宝支付失败或取消: " + resultStatus);
                    resetPayButton();
                    String msg2 = "支付失败";
                    // Only 6001 and 6002 get their own message; any other status keeps the generic
                    // failure text.
                    switch (resultStatus) {
                        case "6001": msg2 = "支付已取消"; break;
                        case "6002": msg2 = "网络连接出错"; break;
                    }
                    Toast.makeText(context, msg2, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    
    /**
     * Construction shows nothing; checkAndShow does the checks and the display.
     */
    public VipStartupDialog(Context context) {
        this.context = context;
    }
    
    /**
     * 检查并显示VIP弹窗
     * 规则：用户非会员且未显示过弹窗时显示
     */
    public void checkAndShow() {
        // 检查是否应该显示弹窗
        if (!shouldShowDialog()) {
            Log.d(TAG, "用户已是VIP或管理员，不显示弹窗");
            return;
        }
        
        // 检查是否已经显示过弹窗（本次APP启动）
        if (hasShownDialog()) {
            Log.d(TAG, "VIP弹窗已经显示过，不再重复显示");
            return;
        }
        
        // 显示弹窗
        Log.d(TAG, "用户非会员且弹窗未显示过，显示VIP弹窗");
        // The user is marked right after the dialog is shown, so the same user id is skipped for
        // the rest of the process even if the dialog is closed without paying; resetDialogShown
        // undoes the mark.
        showDialog();
        
        // 标记用户已显示过弹窗
        markDialogShown();
    }
    
    /**
     * 检查是否应该显示弹窗
     * 条件：用户登录且非VIP用户
     */
    private boolean shouldShowDialog() {
        // The shared logged-in user; null means nobody is logged in.
        UserDetaiBean user = MyApplication.mUserData;
        
        // 用户未登录，不显示
        if (user == null) {
            Log.d(TAG, "用户未登录");
            return false;
        }
        
        // VIP用户（会员/管理员），不显示
        if (user.isVipActive()) {
            Log.d(TAG, "用户是管理员或VIP，不显示弹窗");
            return false;
        }
        
        // 非VIP用户，应该显示
        Log.d(TAG, "非VIP用户，应该显示弹窗");
        return true;
    }
    
    /**
     * 检查当前用户是否已显示过弹窗
     */
    private boolean hasShownDialog() {
        UserDetaiBean user = MyApplication.mUserData;
        if (user == null) {
            // Reports "already shown" when there is no user, so a call to this method on its own
            // also leads to skipping.
            return true; // 用户未登录时不显示
        }
        // Keyed by user id, so if another account logs in during the same run, that user still
        // sees the dialog once.
        return shownUserIds.contains(user.id);
    }
    
    /**
     * 标记当前用户已显示过弹窗
     */
    private void markDialogShown() {
        UserDetaiBean user = MyApplication.mUserData;
        if (user == null) {
            return;
        }
        // Adding an id that is already in the set changes nothing.
        shownUserIds.add(user.id);
        Log.d(TAG, "已标记用户 " + user.id + " 的VIP弹窗已显示（本次APP运行期间）");
    }
    
    /**
     * 重置用户的弹窗显示状态（用于特殊情况）
     */
    public static void resetDialogShown(android.content.Context context, int userId) {
        // The set is static, so clearing an id here affects every instance; handlePaymentSuccess
        // calls this after a confirmed membership.
        shownUserIds.remove(userId);
        Log.d(TAG, "已重置用户 " + userId + " 的VIP弹窗显示状态");
    }
    
    /**
     * 显示弹窗
     */
    private void showDialog() {
        // A second call on the same instance while the dialog is visible does nothing; after a
        // dismiss, everything is rebuilt from a fresh layout.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        
        // Inflated without a parent; the size comes from window.setLayout in setupDialog.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_vip_startup, null);
        // Order matters: initViews fills the fields that setupVideo and the listeners use, and
        // setupDialog must create dialog before setupClickListeners looks up the agreement text
        // through it.
        initViews(view);
        setupDialog(view);
        setupVideo();
        setupClickListeners();
        
        // 使用 MainTabActivity 的 showInAppDialog 方法显示
        showManagedDialog(dialog);
        
        Log.d(TAG, "VIP弹窗已显示");
    }
    
    /**
     * 使用 MainTabActivity 的 showInAppDialog 方法显示弹窗
     */
    private void showManagedDialog(Dialog dialog) {
        // A MainTabActivity context gets the dialog through showInAppDialog; any other context
        // shows it directly.
        if (context instanceof MainTabActivity) {
            // 如果 context 是 MainTabActivity，使用其 showInAppDialog 方法
            ((MainTabActivity) context).showInAppDialog(dialog);
        } else {
            // 否则直接显示
            dialog.show();
        }
    }
    
    /**
     * 初始化View组件
     */
    private void initViews(View view) {

        // All of these ids must exist in dialog_vip_startup, because later code uses the fields
        // without null checks.
        videoView = view.findViewById(R.id.video_view);
        progressLoading = view.findViewById(R.id.progress_loading);
        ivClose = view.findViewById(R.id.iv_close);
        
        btnPay = view.findViewById(R.id.btn_pay);
        
        // 初始化支付相关UI组件
        rgPayment = view.findViewById(R.id.rg_payment);
        cardMonthly = view.findViewById(R.id.card_monthly);
        cardYearly = view.findViewById(R.id.card_yearly);
        cardLifetime = view.findViewById(R.id.card_lifetime);
        layoutAlipay = view.findViewById(R.id.layout_alipay);
        layoutWechat = view.findViewById(R.id.layout_wechat);
        
        // 默认选择年度会员
        selectedPlan = 1;
        // The yearly plan is preselected over the field's default of 0, so pressing pay without
        // choosing buys index 1, which is 38.0 for "1年".
        updateCardSelection();
        
        // 默认选择支付宝
        updatePaymentSelection();
        
        // 默认允许退出
        ivClose.setVisibility(View.VISIBLE);
        // The close icon and the pay button start out usable, so the user can leave at once.
        btnPay.setEnabled(true);
        btnPay.setAlpha(1.0f);
        canClose = true;

    }
    
    /**
     * 设置Dialog
     */
    private void setupDialog(View view) {
        // A new Dialog is made on each showDialog; dismiss only hides it and stops the video.
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(view);
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.dialogAnim);
        }
        // With outside touches and the back key both disabled, the dialog closes only through
        // dismiss(), which the close icon, a confirmed membership or an outside caller triggers.
        dialog.setCanceledOnTouchOutside(false); // 不可点击外部关闭
        dialog.setCancelable(false); // 不可返回键关闭
        
    }
    
    /**
     * 设置视频
     */
    private void setupVideo() {
        try {
            // The video streams from the network, and the spinner stays visible until the prepared
            // or error listener hides it.
            Uri videoUri = Uri.parse(VIDEO_URL);
            videoView.setVideoURI(videoUri);
            
            // 设置视频准备监听器
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "视频准备完成，开始播放");
                    progressLoading.setVisibility(View.GONE);
                    // Looping is set once the player is prepared, and the completion listener
                    // restarts playback too.
                    mp.setLooping(true); // 设置循环播放
                    videoView.start();
                }
            });
            
            // 设置错误监听器
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "视频播放错误: what=" + what + ", extra=" + extra);
                    progressLoading.setVisibility(View.GONE);
                    // Returning true tells VideoView the error is handled, so its own error
                    // handling and the completion listener do not run.
                    return true;
                }
            });
            
            // 设置播放完成监听器
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "视频播放完成，自动重新播放");
                    videoView.start(); // 自动重新播放
                }
            });
            
        } catch (Exception e) {
            // A setup failure only hides the spinner; the dialog still opens without video.
            Log.e(TAG, "设置视频播放失败", e);
            progressLoading.setVisibility(View.GONE);
           
        }
    }
    
    /**
     * 设置点击监听器
     */
    private void setupClickListeners() {
        // 关闭按钮
        ivClose.setOnClickListener(v -> dismiss());

        
        // 套餐选择
        cardMonthly.setOnClickListener(v -> {
            // Each card listener stores its index and repaints all three cards through
            // updateCardSelection.
            selectedPlan = 0;
            updateCardSelection();
        });
        
        cardYearly.setOnClickListener(v -> {
            selectedPlan = 1;
            updateCardSelection();
        });
        
        cardLifetime.setOnClickListener(v -> {
            selectedPlan = 2;
            updateCardSelection();
        });
        
        // 支付方式选择
        layoutAlipay.setOnClickListener(v -> {
            // 0 means Alipay; startDirectPayment treats any other value as WeChat.
            paymentType = 0;
            updatePaymentSelection();
        });
        
        layoutWechat.setOnClickListener(v -> {
            paymentType = 1;
            updatePaymentSelection();
        });
        
        // 支付按钮
        btnPay.setOnClickListener(v -> startDirectPayment());
        
        // 协议点击
        TextView tvAgreement = dialog.findViewById(R.id.tv_agreement);
        // The agreement text is optional in the layout and is looked up through dialog, which
        // setupDialog has already created.
        if (tvAgreement != null) {
            tvAgreement.setOnClickListener(v -> showVipAgreement());
        }
    }
    
    /**
     * 更新方案卡片选择状态
     */
    private void updateCardSelection() {
        // 重置所有卡片样式
        resetCardStyle(cardMonthly);
        // Every card is reset before one is highlighted, so exactly one card looks selected for
        // each valid index.
        resetCardStyle(cardYearly);
        resetCardStyle(cardLifetime);
        
        // 高亮选中的卡片
        CardView selectedCard = null;
        // An index outside 0 to 2 leaves all three cards in their normal style.
        switch (selectedPlan) {
            case 0: selectedCard = cardMonthly; break;
            case 1: selectedCard = cardYearly; break;
            case 2: selectedCard = cardLifetime; break;
        }
        
        if (selectedCard != null) {
            // The selected look is this color, elevation 8 and the selected drawable;
            // resetCardStyle applies the normal color, elevation 4 and the normal drawable.
            selectedCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_selected_card));
            selectedCard.setCardElevation(8);
            // 添加选中状态的背景
            selectedCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_selected_bg));
        }
    }
    
    /**
     * 重置卡片样式
     */
    private void resetCardStyle(CardView card) {
        card.setCardBackgroundColor(context.getResources().getColor(R.color.vip_card_normal));
        card.setCardElevation(4);
        // 移除选中状态的背景
        card.setBackground(context.getResources().getDrawable(R.drawable.vip_card_normal_bg));
    }
    
    /**
     * 更新支付方式选择状态
     */
    private void updatePaymentSelection() {
        // These casts require layout_alipay and layout_wechat to be CardViews in the layout.
        CardView alipayCard = (CardView) layoutAlipay;
        CardView wechatCard = (CardView) layoutWechat;
        
        if (paymentType == 0) {
            // 支付宝选中
            alipayCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_selected_card));
            alipayCard.setCardElevation(6);
            alipayCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_selected_bg));
            // 微信未选中
            wechatCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_card_normal));
            wechatCard.setCardElevation(4);
            wechatCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_normal_bg));
            // 显示支付宝选中图标
            updatePaymentCheckIcon(layoutAlipay, true);
            // The check mark is switched on for the chosen method and off for the other, so only
            // one shows at a time.
            updatePaymentCheckIcon(layoutWechat, false);
        } else {
            // 微信选中
            wechatCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_selected_card));
            wechatCard.setCardElevation(6);
            wechatCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_selected_bg));
            // 支付宝未选中
            alipayCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_card_normal));
            alipayCard.setCardElevation(4);
            alipayCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_normal_bg));
            // 显示微信选中图标
            updatePaymentCheckIcon(layoutWechat, true);
            updatePaymentCheckIcon(layoutAlipay, false);
        }
    }
    
    /**
     * 更新支付方式选中图标
     */
    private void updatePaymentCheckIcon(View paymentLayout, boolean isSelected) {
        try {
            if (paymentLayout instanceof CardView) {
                CardView cardView = (CardView) paymentLayout;
                // Depends on the layout: the card's first child must be a LinearLayout whose third
                // child is the check TextView; a wrong cast is caught and logged, and the icon
                // stays as it was.
                LinearLayout container = (LinearLayout) cardView.getChildAt(0);
                if (container != null && container.getChildCount() >= 3) {
                    TextView checkIcon = (TextView) container.getChildAt(2);
                    checkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "更新支付方式选中图标失败", e);
        }
    }
    
    /**
     * 开始直接支付
     */
    private void startDirectPayment() {
        // After a reported payment, pressing pay again only asks the server for the membership
        // state; the button stays disabled until resetPayButton or dismiss runs.
        if (awaitingMembership) {
            btnPay.setEnabled(false);
            handlePaymentSuccess();
            return;
        }
        // With the defaults this logs the yearly plan, 38.0 and Alipay.
        Log.d(TAG, "开始直接支付流程 - 套餐: " + PLAN_NAMES[selectedPlan] + 
              ", 价格: " + PLAN_PRICES[selectedPlan] + 
              ", 支付方式: " + (paymentType == 0 ? "支付宝" : "微信"));
        
        try {
            // capture throws IllegalStateException when a session cannot be formed; its message is
            // shown as a toast and the button stays enabled.
            paymentSession = VipPaymentSession.capture();
        } catch (IllegalStateException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled before the asynchronous request so a second press cannot create another order;
        // each failure path below turns it back on through resetPayButton.
        btnPay.setEnabled(false);
        
        // 更新按钮文字
        TextView btnText = (TextView) btnPay.getChildAt(1);
        // The button's second child is its label TextView; resetPayButton relies on the same
        // position.
        btnText.setText("处理中...");
        
        // 构建套餐参数
        String vipDate = PLAN_DURATIONS[selectedPlan].replace("个", "");
        // vip_date is built from the duration: "1个月" becomes "1月", "1年" stays "1年", and "永久"
        // becomes "100年".
        if ("永久".equals(vipDate)) {
            vipDate = "100年"; // 永久会员用100年表示
        }
        
        // Both paths read selectedPlan and paymentSession again when the request is built.
        if (paymentType == 0) {
            // 构建支付宝支付
            startAlipayPayment(vipDate);
        } else {
            // 构建微信支付
            startWechatPayment(vipDate);
        }
    }
    
    /**
     * 构建支付宝支付
     */
    private void startAlipayPayment(String vipDate) {
        // Requests an Alipay order with the session's user id, source and bearer token, the plan
        // price and vip_date.
        EasyHttp.get("getAliPay")
                .params("userId", String.valueOf(paymentSession.userId))
                .params("user_source",paymentSession.userSource)
                .headers("Authorization", "Bearer " + paymentSession.authon)
                .params("money", PLAN_PRICES[selectedPlan] + "")
                .params("vip_date", vipDate)
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e(TAG, "支付宝支付接口失败: " + e.getMessage());
                        resetPayButton();
                        Toast.makeText(context, "支付接口暂时不可用，请稍后重试", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            // The raw response goes to the session before the order string is
                            // extracted; if either step throws, the catch below resets the button.
                            paymentSession.bindOrder(response);
                            orderInfo = PaymentOrderResponse.alipayInfo(response);
                            
                            // payV2 blocks while the Alipay flow runs, so it is called on a new
                            // thread and its result goes back to payHandler on the main looper.
                            Thread thread = new Thread(() -> {
                                String orderResult = orderInfo;
                                PayTask alipay = new PayTask((Activity) context);
                                Map<String, String> result = alipay.payV2(orderResult, true);
                                Message msg = new Message();
                                // 123 must match the code that payHandler checks, or the result is
                                // ignored.
                                msg.what = 123;
                                msg.obj = result;
                                payHandler.sendMessage(msg);
                            });
                            thread.start();
                            
                        } catch (Exception e) {
                            // Covers both a rejected response and a failed extraction; no payment
                            // has started at this point.
                            Log.e(TAG, "解析支付宝订单失败: " + e.toString());
                            resetPayButton();
                            Toast.makeText(context, "支付订单生成失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    
    /**
     * 构建微信支付
     */
    private void startWechatPayment(String vipDate) {
        // The same parameters as the Alipay request, sent to the WeChat order endpoint.
        EasyHttp.get("getWxPay")
                .params("userId", String.valueOf(paymentSession.userId))
                .params("user_source", paymentSession.userSource)
                .headers("Authorization", "Bearer " + paymentSession.authon)
                .params("money", PLAN_PRICES[selectedPlan] + "")
                .params("vip_date", vipDate)
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e(TAG, "微信支付接口失败: " + e.getMessage());
                        resetPayButton();
                        Toast.makeText(context, "支付接口暂时不可用，请稍后重试", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            paymentSession.bindOrder(response);
                            // The response is validated before Gson parses it, so an error
                            // response goes to the catch instead of producing an empty bean.
                            PaymentOrderResponse.validateWechat(response);
                            
                            Gson gson = new Gson();
                            WxPayBean payBean = gson.fromJson(response, WxPayBean.class);
                            // The shared static Constants.APP_ID is replaced with the appid from
                            // this order before the payment starts.
                            Constants.APP_ID = payBean.appid;
                            
                            // Every field of the payment request is copied from the parsed server
                            // response; nothing is computed on the device.
                            WXPay instance = WXPay.getInstance();
                            WXPayInfoImpli wxPayInfo = new WXPayInfoImpli();
                            wxPayInfo.setTimestamp(payBean.timestamp);
                            wxPayInfo.setSign(payBean.sign);
                            wxPayInfo.setPrepayId(payBean.prepayId);
                            wxPayInfo.setPartnerid(payBean.partnerId);
                            wxPayInfo.setAppid(payBean.appid);
                            wxPayInfo.setNonceStr(payBean.nonceStr);
                            wxPayInfo.setPackageValue(payBean.packageVal);

                            // 发起微信支付
                            EasyPay.pay(instance, (Activity) context, wxPayInfo, new IPayCallback() {
                                @Override
                                public void success() {
                                    // As with Alipay, a WeChat success only starts the membership
                                    // refresh; it does not grant anything by itself.
                                    Log.d(TAG, "微信支付成功");
                                    handlePaymentSuccess();
                                }

                                @Override
                                public void failed(int errCode, String errMsg) {
                                    Log.e(TAG, "微信支付失败: " + errMsg);
                                    // A failure or cancel makes the button usable again, without a
                                    // membership refresh.
                                    resetPayButton();
                                    Toast.makeText(context, "支付失败: " + errMsg, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void cancel() {
                                    Log.d(TAG, "微信支付取消");
                                    resetPayButton();
                                    Toast.makeText(context, "支付已取消", Toast.LENGTH_SHORT).show();
                                }
                            });
                            
                        } catch (Exception e) {
                            Log.e(TAG, "微信支付处理失败: " + e.toString());
                            resetPayButton();
                            Toast.makeText(context, "支付处理失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    
    /**
     * 重置支付按钮
     */
    private void resetPayButton() {
        // Posted to the main handler because the callers include network, SDK and refresh
        // callbacks; a post still queued when dismiss runs is removed.
        handler.post(() -> {
            btnPay.setEnabled(true);
            TextView btnText = (TextView) btnPay.getChildAt(1);
            // The label follows awaitingMembership, so once a payment has been reported the button
            // offers a status refresh instead of a new purchase.
            btnText.setText(awaitingMembership ? "刷新会员状态" : "立即开通VIP");
        });
    }
    
    /**
     * 处理支付成功
     */
    private void handlePaymentSuccess() {
        // Without a session no order was started, so there is nothing to refresh.
        if (paymentSession == null) {
            return;
        }
        // Set before the refresh, so even a pending answer makes the next press a refresh.
        awaitingMembership = true;
        paymentSession.refresh(new VipPaymentSession.Callback() {
            @Override
            public void confirmed(UserDetaiBean user) {
                // The confirmed user replaces the shared user data, and the new data is saved
                // locally.
                MyApplication.mUserData = user;
                MyApplication.saveUserDataToLocal(context);
                // Clears this user's shown mark now that the membership is confirmed.
                resetDialogShown(context, user.id);
                Toast.makeText(context,
                        "服务端已确认会员，到期时间: " + user.vip_date,
                        Toast.LENGTH_LONG).show();
                dismiss();
            }

            @Override
            public void pending(String message) {
                // A pending answer re-enables the button with the refresh label and shows the
                // server's message.
                resetPayButton();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * 显示VIP会员协议弹窗
     */
    private void showVipAgreement() {
        // The agreement is a separate dialog; cancel and confirm both only close it and record
        // nothing.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_vip_xy, null);
        WebView webView = view.findViewById(R.id.webview_vip);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        
        // 配置WebView
        webView.getSettings().setJavaScriptEnabled(true);
        ThemeWebView.configure(webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        
        // 加载VIP会员协议H5
        webView.loadUrl("http://203.0.113.10/ChangeVoiceVIP.html");
        
        // 创建Dialog
        Dialog agreementDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        Window window = agreementDialog.getWindow();
        if (window != null) {
            window.setContentView(view);
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.dialogAnim);
        }
        // Only outside touches are disabled here, so the back key can still cancel the agreement
        // dialog.
        agreementDialog.setCanceledOnTouchOutside(false);
        
        // 设置点击监听器
        tvCancel.setOnClickListener(v -> agreementDialog.dismiss());
        tvConfirm.setOnClickListener(v -> agreementDialog.dismiss());
        
        // 显示弹窗，使用管理器
        showManagedDialog(agreementDialog);
    }
    
    /**
     * 关闭弹窗
     */
    public void dismiss() {
        // The isShowing check means repeated calls, or calls before showDialog, skip the dismissal
        // and only do the cleanup below.
        if (dialog != null && dialog.isShowing()) {
            try {
                // 停止视频播放并释放资源
                if (videoView != null) {
                    // Playback is stopped before the dialog closes so the looping stream does not
                    // keep running.
                    videoView.stopPlayback();
                }
                dialog.dismiss();
                Log.d(TAG, "VIP弹窗已关闭");
            } catch (Exception e) {
                Log.e(TAG, "关闭弹窗时出错", e);
            }
        }
        
        // 清理资源
        handler.removeCallbacksAndMessages(null);
        // Pending button resets and any Alipay result still queued are dropped.
        payHandler.removeCallbacksAndMessages(null);
        canClose = false;
        // Clearing the order string makes the next Alipay attempt depend only on a fresh server
        // response.
        orderInfo = "";
    }
    
    /**
     * 是否正在显示
     */
    public boolean isShowing() {
        // False before the first showDialog and after any dismissal.
        return dialog != null && dialog.isShowing();
    }
}
