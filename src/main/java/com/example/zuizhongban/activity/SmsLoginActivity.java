/*
 * Signs a user in with a phone verification code, or hands off to WeChat authorization, once the
 * agreement box is ticked. onCreate registers the WeChat API and this activity on EventBus, then
 * wires the views and listeners. The get-code button posts the number and, when the reply reports
 * success, starts a 60-second countdown that blocks resends through isTimerRunning. The login
 * button posts the code, the number and device details, checks the returned user against the
 * application's session, stores it in MyApplication and opens MainTabActivity. A WeChat
 * authorization response arriving over EventBus goes to WXEntryActivity.logIn, and onDestroy
 * unregisters this activity and cancels the timer.
 */
package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.Constants;
import com.example.zuizhongban.MainActivity;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.DeviceInfoUtil;
import com.example.zuizhongban.util.SingleLineInputs;
import com.example.zuizhongban.util.StringUtil;
import com.example.zuizhongban.util.ThemeSystemBars;
import com.example.zuizhongban.util.ThemeWebView;
import com.example.zuizhongban.util.Toast;
import com.example.zuizhongban.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.request.PostRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 验证码登录页面
 * 支持手机号验证码登录和微信登录
 */
public class SmsLoginActivity extends AppCompatActivity {
    
    private EditText etPhone;
    private EditText etCode;
    private TextView tvGetCode;
    private TextView btnLogin;
    private CheckBox cbAgreement;
    
    /**
     * Holds the running timer so onDestroy can cancel it; it stays null until the first successful
     * code send.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set true in startCountDown and false in onFinish; while it is true the get-code handler
     * returns early, so extra taps during the 60 seconds send no request.
     */
    private boolean isTimerRunning = false;
    
    // 微信登录相关
    private IWXAPI wxApi;
    /**
     * Endpoint handed to WXEntryActivity.logIn in onWechatAuth, where the authorization code is
     * exchanged.
     */
    private static final String WECHAT_LOGIN_URL = "http://203.0.113.1:9081/wechatLogin";
    private String msg;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_login);
        SingleLineInputs.bind(this, R.id.et_phone, R.id.et_code);
        
        ImmersionBar.with(this).init();
        ThemeSystemBars.apply(this);
        
        // 初始化微信API
        initWechatAPI();
        // Registration has to come before any WeChat response is posted, because onWechatAuth
        // receives SendAuth.Resp on the default bus; onDestroy undoes it.
        EventBus.getDefault().register(this);
        
        initView();
        initListener();
    }
    
    /**
     * 初始化微信API
     */
    private void initWechatAPI() {
        // The true flag asks the SDK to check the app signature, and registerApp with the same id
        // has to run before sendReq in startWechatLogin.
        wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        wxApi.registerApp(Constants.APP_ID);
        android.util.Log.d("WechatLogin", "微信API初始化成功，AppID: " + Constants.APP_ID);
    }
    
    /**
     * 启动微信登录
     */
    private void startWechatLogin() {
        // 检查微信是否安装
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 发送微信授权请求
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for user profile access, and the state appends the current milliseconds,
        // so each request carries a different value.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_login_" + System.currentTimeMillis();
        
        // A true result only means the request was handed over; the outcome arrives later as a
        // SendAuth.Resp through onWechatAuth.
        boolean result = wxApi.sendReq(req);
        if (result) {
            android.util.Log.d("WechatLogin", "微信授权请求发送成功");
        } else {
            android.util.Log.e("WechatLogin", "微信授权请求发送失败");
            Toast.makeText(this, "微信授权请求发送失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void initView() {
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_get_code);
        btnLogin = findViewById(R.id.btn_login);
        cbAgreement = findViewById(R.id.cb);
        TextView tvUserAgreement = findViewById(R.id.tv_xy);
        TextView tvPrivacyPolicy = findViewById(R.id.tv_xy1);
        TextView tvAccountLogin = findViewById(R.id.tv_account_login);

        // 微信登录按钮
        LinearLayout btnWechatLogin = findViewById(R.id.btn_wechat_login);
        // This agreement check mirrors the one on the login button; sending a code does not
        // require it.
        btnWechatLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查是否同意协议
                if (!cbAgreement.isChecked()) {
                    Toast.makeText(SmsLoginActivity.this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // 启动微信登录
                startWechatLogin();
            }
        });
        
        // 账号密码登录
        tvAccountLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and
                // removes the activities above it, and finish then drops this screen.
                Intent intent = new Intent(SmsLoginActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
        
        // 用户协议
        tvUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap inflates a fresh dialog_xy view with its own WebView. With a null root,
                // the XML root's layout params are not applied, so setLayout below sets the size.
                View dialogView = LayoutInflater.from(SmsLoginActivity.this).inflate(R.layout.dialog_xy, null);
                WebView webView = dialogView.findViewById(R.id.web);
                TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
                TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);
                
                // 加载用户协议
                webView.getSettings().setJavaScriptEnabled(true);
                ThemeWebView.configure(webView);
                webView.loadUrl("http://203.0.113.1:3001/user-agreement.html");
                
                Dialog dialog = new Dialog(SmsLoginActivity.this, R.style.ActionSheetDialogStyle);
                Window window = dialog.getWindow();
                window.setContentView(dialogView);
                window.setGravity(Gravity.CENTER);
                // The dialog takes the full width and only as much height as the content needs.
                window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                window.setWindowAnimations(R.style.dialogAnim);
                // Outside touches do not close the dialog; only the two buttons dismiss it.
                dialog.setCanceledOnTouchOutside(false);
                
                tvCancel.setOnClickListener(view -> dialog.dismiss());
                // Confirm only dismisses this dialog; unlike the privacy dialog, it records no
                // consent.
                tvConfirm.setOnClickListener(view -> dialog.dismiss());
                
                dialog.show();
            }
        });
        
        // 隐私政策
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View dialogView = LayoutInflater.from(SmsLoginActivity.this).inflate(R.layout.dialog_xy, null);
                WebView webView = dialogView.findViewById(R.id.web);
                TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
                TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);
                
                // 加载隐私政策
                webView.getSettings().setJavaScriptEnabled(true);
                ThemeWebView.configure(webView);
                webView.loadUrl("http://203.0.113.1/ChangeVoicePrivacy.html");
                
                Dialog dialog = new Dialog(SmsLoginActivity.this, R.style.ActionSheetDialogStyle);
                Window window = dialog.getWindow();
                window.setContentView(dialogView);
                window.setGravity(Gravity.CENTER);
                window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                window.setWindowAnimations(R.style.dialogAnim);
                dialog.setCanceledOnTouchOutside(false);
                
                tvCancel.setOnClickListener(view -> dialog.dismiss());
                // Confirming the privacy policy is the only path on this screen that calls
                // grantPrivacyConsent; cancel closes the dialog without it.
                tvConfirm.setOnClickListener(view -> {
                    dialog.dismiss();
                    ((MyApplication) getApplication()).grantPrivacyConsent();
                });
                
                dialog.show();
            }
        });
    }
    
    private void initListener() {
        // 获取验证码
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTimerRunning) {
                    return;
                }
                
                String phone = etPhone.getText().toString().trim();
                // Only the length is checked, so any 11 characters after trimming pass:
                // "12345678901" is sent, while a 10-digit entry shows the toast.
                if (phone.length() != 11) {
                    Toast.makeText(SmsLoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // 调用发送验证码接口
                PostRequest post = EasyHttp.post("sendMobileCode")
                        .params("mobile", phone)
                        .timeStamp(true);
                // execute runs asynchronously. The countdown starts only when the reply's JSON
                // says success, so an error or an unparseable body leaves the button free for
                // another try.
                post.execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        android.util.Log.e("SmsLogin", "获取验证码失败: " + e.getMessage());
                        Toast.makeText(SmsLoginActivity.this, "获取验证码失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing success key counts as failure because of the false
                            // default.
                            boolean success = json.optBoolean("success", false);
                            
                            if (success) {
                                Toast.makeText(SmsLoginActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                                startCountDown();
                            } else {
                                Toast.makeText(SmsLoginActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            android.util.Log.e("http", e.toString());
                            Toast.makeText(SmsLoginActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        
        // 登录按钮
        btnLogin.setOnClickListener(v -> {
            
            // 检查是否同意协议
            if (!cbAgreement.isChecked()) {
                Toast.makeText(this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Only the code is checked here; the phone number is not revalidated before sending.
            String code = etCode.getText().toString().trim();
            
            if (StringUtil.isEmpty(code)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 记录设备信息
            DeviceInfoUtil.logDeviceInfo();
            
            // 调用手机号登录接口
            // The number sent is the one the session gets, whatever the field holds when the answer comes.
            String phoneNumber = etPhone.getText().toString().trim();
            // This uses an absolute address, unlike the relative sendMobileCode. The phone number
            // goes in the name parameter, and the API level is turned into a string like the other
            // device fields.
            PostRequest post = EasyHttp.post("https://203.0.113.2:6604/mobileLogin")
                    .params("code", code)
                    .params("name",   phoneNumber)
                    .params("device_brand", DeviceInfoUtil.getDeviceBrand())
                    .params("device_model", DeviceInfoUtil.getDeviceModel())
                    .params("device_android_version", DeviceInfoUtil.getAndroidVersion())
                    .params("device_api_level", String.valueOf(DeviceInfoUtil.getApiLevel()))
                    .params("device_fingerprint", DeviceInfoUtil.getDeviceFingerprint())
                    .timeStamp(true);
            post.execute(new SimpleCallBack<String>() {
                @Override
                public void onError(ApiException e) {
                    android.util.Log.e("SmsLogin", "登录失败: " + e.getMessage());
                    Toast.makeText(SmsLoginActivity.this, "登录失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String s) {
                    try {
                        // An empty body is rejected before Gson runs.
                        if (StringUtil.isEmpty(s)) {
                            Toast.makeText(SmsLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Malformed JSON makes Gson throw, and the catch below reports it as a
                        // failed login.
                        UserDetaiBean userDetaiBean = new Gson().fromJson(s, UserDetaiBean.class);
                        // All three must hold: a non-null bean, a positive id, and a session that
                        // MyApplication.isSessionCurrent accepts for authon and id. For example,
                        // an id of 0 stops here with the failure toast.
                        if (userDetaiBean == null || userDetaiBean.id <= 0
                                || !MyApplication.isSessionCurrent(userDetaiBean.authon, userDetaiBean.id)) {
                            Toast.makeText(SmsLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 设置手机号用户的标识
                        // 先输出当前手机号
                        android.util.Log.e("AdminLogin", "当前手机号: " + phoneNumber);
                        android.util.Log.e("AdminLogin", "登录前用户信息: vip=" + userDetaiBean.vip + 
                                           ", vip_date=" + userDetaiBean.vip_date);
                        
                        // The server's name is replaced by the number read at tap time, so
                        // isAdminPhoneNumber below sees that number.
                        userDetaiBean.name = phoneNumber; // 设置为手机号
                        userDetaiBean.login_type = "mobile"; // 添加登录类型标识
                        
                        android.util.Log.d("LoginType", "[登录方式] 手机号登录成功，设置login_type=mobile, 手机号=" + phoneNumber);
                        
                        // Because isAdmin is forced false, the admin branch below is taken only
                        // when isAdminPhoneNumber accepts the phone number.
                        userDetaiBean.isAdmin = false; // 默认设置为非管理员
                        
                        // 再次检查用户数据
                        android.util.Log.e("AdminLogin", "保存前再次检查用户数据: isAdmin=" + userDetaiBean.isAdmin + 
                                           ", vip=" + userDetaiBean.vip + ", vip_date=" + userDetaiBean.vip_date);
                        
                        // 保存用户数据
                        MyApplication.mUserData = userDetaiBean;
                        
                        // 如果是管理员，确保赋予管理员权限
                        if (userDetaiBean.isAdmin || MyApplication.isAdminPhoneNumber(userDetaiBean.name)) {
                            android.util.Log.e("AdminLogin", "调用ensureAdminPrivileges确保管理员权限");
                            // This runs after mUserData is assigned and before the save below, so
                            // any change it makes to the stored user is part of what gets saved.
                            MyApplication.ensureAdminPrivileges();
                        }
                        
                        // Persists the user now held in MyApplication.mUserData before switching
                        // screens.
                        MyApplication.saveUserDataToLocal(SmsLoginActivity.this);
                        
                        // Success opens MainTabActivity, whereas the account-login link goes to
                        // MainActivity.
                        Intent intent = new Intent(SmsLoginActivity.this, MainTabActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        Toast.makeText(SmsLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } catch (Exception e) {
                        // If an exception occurs after mUserData was assigned, the global user
                        // stays set even though this shows a failure and remains on this screen.
                        android.util.Log.e("http", e.toString());
                        Toast.makeText(SmsLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });
    }
    
    /**
     * 开始倒计时
     */
    private void startCountDown() {
        // The flag and the disabled state are set before the timer starts, so the guard in the
        // get-code handler holds from the first tick.
        isTimerRunning = true;
        tvGetCode.setEnabled(false);
        tvGetCode.setTextColor(getResources().getColor(R.color.text_tertiary));
        
        // The timer runs for 60000 ms with a tick every 1000 ms. The seconds shown are truncated,
        // so 59,980 ms left displays as 59.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                tvGetCode.setText(seconds + "秒后重试");
            }
            
            @Override
            public void onFinish() {
                // Clears the flag and restores the enabled state, text and link colour, so a new
                // code can be requested.
                isTimerRunning = false;
                tvGetCode.setEnabled(true);
                tvGetCode.setText("获取验证码");
                tvGetCode.setTextColor(getResources().getColor(R.color.text_link));
            }
        }.start();
    }
    
    /** WeChat's authorised answer (WXEntryActivity): the code is exchanged at this screen's WECHAT_LOGIN_URL. */
    @Subscribe
    public void onWechatAuth(SendAuth.Resp resp) {
        // With the default thread mode, this runs on whichever thread posted the response.
        WXEntryActivity.logIn(this, WECHAT_LOGIN_URL, resp.code);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with onCreate, and cancelling stops later ticks from writing to
        // tvGetCode after the activity is gone.
        EventBus.getDefault().unregister(this);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
