/*
 * Launch screen that asks for privacy consent if it has not been agreed, then loads an optional
 * promotion and shows it for a three-second countdown before opening MainTabActivity. Control runs
 * initData, then the privacy dialog when needed, then loadPromotion, showPromotion, Glide's ready
 * callback and startCountdown, after which the tick runnable repeats on the main handler. The
 * countdown state (remainingMs, resumedAt, countdownRunning) is folded up in onPause, restarted in
 * onResume and saved across recreation together with openedDestination. Every exit goes through
 * navigateToMain, whose hasNavigated guard lets it run only once. Tapping the promotion opens its
 * link, and returning to this screen afterwards goes straight to the main screen.
 */
package com.example.zuizhongban;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.promotion.PromotionLinkLauncher;
import com.example.zuizhongban.promotion.SplashPromotion;
import com.example.zuizhongban.promotion.SplashPromotionRepository;
import com.example.zuizhongban.util.ThemeSystemBars;
import com.example.zuizhongban.util.ThemeWebView;
import com.example.zuizhongban.util.Toast;
import com.gyf.barlibrary.ImmersionBar;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Total time the promotion stays on screen while the activity is resumed.
     */
    private static final long PROMOTION_MS = 3000L;
    /**
     * Interval at which the skip label is refreshed.
     */
    private static final long PROMOTION_TICK_MS = 100L;
    private static final String STATE_REMAINING = "promotionRemaining";
    private static final String STATE_OPENED = "promotionOpened";

    /**
     * Bound to the main looper, so tick and its label updates run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once navigateToMain passes its guard; late callbacks check it and do nothing.
     */
    private boolean hasNavigated = false;
    private boolean promotionVisible;
    private boolean countdownRunning;
    private boolean openedDestination;
    private boolean resumed;
    /**
     * Time left as of resumedAt; it changes only when the countdown pauses, and while running the
     * elapsed time is subtracted on the fly.
     */
    private long remainingMs = PROMOTION_MS;
    private long resumedAt;
    private SplashPromotion promotion;
    private SplashPromotionRepository promotionRepository;
    private TextView skip;
    FrameLayout splashAdContainer;
    View splashDefaultContent;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Example: remainingMs 3000 and 1250 ms since resumedAt give 1750, shown as (1750 +
            // 999) / 1000 = 2 seconds, which rounds up so the label never reads 0 before the end.
            long remaining = remainingMs
                    - (SystemClock.elapsedRealtime() - resumedAt);
            if (remaining <= 0) {
                navigateToMain();
                return;
            }
            skip.setText(getString(R.string.splash_promotion_skip,
                    (int) ((remaining + 999) / 1000)));
            // The delay is capped at the time left, so with 40 ms remaining the next tick lands at
            // zero and navigates instead of waiting a full 100 ms.
            mHandler.postDelayed(this, Math.min(PROMOTION_TICK_MS, remaining));
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        splashAdContainer = findViewById(R.id.splash_ad_container);
        splashDefaultContent = findViewById(R.id.splash_default_content);
        ImmersionBar.with(this).init();
        ThemeSystemBars.apply(this);

        // After recreation the countdown resumes from the saved time; if the promotion link had
        // already been opened, loading is skipped and onResume sends the user to main.
        if (savedInstanceState != null) {
            remainingMs = savedInstanceState.getLong(STATE_REMAINING, PROMOTION_MS);
            openedDestination = savedInstanceState.getBoolean(STATE_OPENED, false);
        }
        if (openedDestination) return;

        MyApplication app = (MyApplication) getApplication();
        if (app.isPrivacyAgreed()) {
            loadPromotion();
        } else {
            Log.i(TAG, "用户未同意隐私政策，先显示隐私政策弹窗");
            showPrivacyDialog();
        }
    }

    /** 弹出隐私政策弹窗，用户同意后才启动广告加载 */
    private void showPrivacyDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_xy, null);
        WebView webView = v.findViewById(R.id.web);
        TextView cancelTv = v.findViewById(R.id.tv_cancel);
        TextView confirmTv = v.findViewById(R.id.tv_confirm);

        // JavaScript is enabled so the privacy page can run in the dialog's WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        ThemeWebView.configure(webView);
        webView.loadUrl("http://203.0.113.10/ChangeVoicePrivacy.html");

        Dialog privacyDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = privacyDialog.getWindow();
        window.setContentView(v);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);

        // Back and outside touches cannot close the dialog; only cancel, which finishes this
        // screen, or confirm, which records consent and loads the promotion.
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setCancelable(false);
        cancelTv.setOnClickListener(vv -> {
            privacyDialog.dismiss();
            SplashActivity.this.finish();
        });
        confirmTv.setOnClickListener(vv -> {
            privacyDialog.dismiss();
            MyApplication app = (MyApplication) SplashActivity.this.getApplication();
            app.grantPrivacyConsent();
            loadPromotion();
        });
        privacyDialog.show();
    }

    private void loadPromotion() {
        // Kept in a field so onDestroy can close it.
        promotionRepository = new SplashPromotionRepository(this);
        promotionRepository.load(ready -> {
            // The load result can arrive after the user skipped, or after the activity finished or
            // was destroyed; those results are dropped.
            if (hasNavigated || isFinishing() || isDestroyed()) return;
            if (!ready.config.enabled) {
                navigateToMain();
                return;
            }
            showPromotion(ready);
        });
    }

    private void showPromotion(SplashPromotionRepository.Ready ready) {
        promotion = ready.config;
        View content = LayoutInflater.from(this)
                .inflate(R.layout.view_splash_promotion, splashAdContainer, false);
        // Stays invisible until the image is ready, so the default content remains on screen while
        // Glide loads.
        content.setVisibility(View.INVISIBLE);
        splashAdContainer.addView(content);
        skip = content.findViewById(R.id.promotion_skip);
        skip.setOnClickListener(v -> navigateToMain());
        content.findViewById(R.id.promotion_open).setOnClickListener(v -> openPromotion());
        ImageView image = content.findViewById(R.id.promotion_image);
        image.setContentDescription(promotion.title);
        image.setOnClickListener(v -> openPromotion());

        // Uses the bundled drawable when the repository supplies no image.
        Object source = ready.image != null ? ready.image : Integer.valueOf(R.drawable.calculator_promotion);
        Glide.with(this)
                .load(source)
                .fitCenter()
                .listener(new RequestListener<Drawable>() {
                    @Override public boolean onLoadFailed(GlideException error,
                            Object model, Target<Drawable> target, boolean first) {
                        // A failed image skips the promotion entirely; posting through the view
                        // puts the navigation on the UI thread's queue.
                        content.post(SplashActivity.this::navigateToMain);
                        return false;
                    }

                    @Override public boolean onResourceReady(Drawable resource,
                            Object model, Target<Drawable> target, DataSource source,
                            boolean first) {
                        content.post(() -> {
                            // Rechecked because the user may have left while the image was
                            // loading.
                            if (hasNavigated || isFinishing() || isDestroyed()) return;
                            splashDefaultContent.setVisibility(View.GONE);
                            content.setVisibility(View.VISIBLE);
                            promotionVisible = true;
                            // The light-status-bar flag exists only from API 23, so older versions
                            // get a different bar color without it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                getWindow().setStatusBarColor(0xfffff8f3);
                                getWindow().getDecorView().setSystemUiVisibility(
                                        getWindow().getDecorView().getSystemUiVisibility()
                                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            } else {
                                getWindow().setStatusBarColor(0xff373231);
                            }
                            // The countdown starts only once the image is visible, so loading time
                            // does not use up the three seconds.
                            startCountdown();
                        });
                        return false;
                    }
                })
                .into(image);
    }

    private void openPromotion() {
        // Ignores taps before the image shows, repeated taps after the link was opened, and taps
        // after navigation.
        if (!promotionVisible || openedDestination || hasNavigated) return;
        pauseCountdown();
        // Set before launching so that onResume, on return from the link, navigates to main.
        openedDestination = true;
        if (!PromotionLinkLauncher.open(this, promotion)) {
            // No app could open the link: the flag is reverted and the countdown continues from
            // the time paused at.
            openedDestination = false;
            Toast.makeText(this, R.string.splash_promotion_no_browser,
                    Toast.LENGTH_SHORT).show();
            startCountdown();
        }
    }

    private void startCountdown() {
        // Needs the activity resumed and the promotion visible; whichever of onResume and the
        // image-ready callback comes second actually starts it, and countdownRunning prevents a
        // second start.
        if (!resumed || !promotionVisible || hasNavigated || openedDestination
                || countdownRunning) return;
        countdownRunning = true;
        resumedAt = SystemClock.elapsedRealtime();
        // Clears any queued tick so only one chain of ticks runs.
        mHandler.removeCallbacks(tick);
        mHandler.post(tick);
    }

    private void pauseCountdown() {
        if (countdownRunning) {
            // Folds elapsed time into remainingMs. Example: 3000 ms left and paused after 1200 ms
            // leaves 1800, from which the next start counts down; the max keeps it at 0 rather
            // than negative.
            remainingMs = Math.max(0, remainingMs
                    - (SystemClock.elapsedRealtime() - resumedAt));
        }
        countdownRunning = false;
        // Removes every pending message on the handler, including the queued tick.
        mHandler.removeCallbacksAndMessages(null);
    }

    /** 跳转到主页 */
    private void navigateToMain() {
        if (hasNavigated || isFinishing() || isDestroyed()) return;
        hasNavigated = true;
        // Stops the tick so it cannot fire after the main screen is started.
        mHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
        // These flags reuse an existing MainTabActivity on the task's stack rather than stacking a
        // second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /** 跳转到主页 */
    @Deprecated
    public void startActivity() {
        // Kept only as a delegate to navigateToMain.
        navigateToMain();
    }

    @Override
    public void initListener() {

    }


    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The user is returning from the promotion link, so the countdown is not resumed.
        if (openedDestination) {
            navigateToMain();
        } else {
            startCountdown();
        }
    }

    @Override
    public void onPause() {
        // Pauses while resumed is still true, so the elapsed time is saved before the countdown
        // stops.
        pauseCountdown();
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Computes the current time left without changing state, since the activity may keep
        // running after saving.
        outState.putLong(STATE_REMAINING, countdownRunning
                ? Math.max(0, remainingMs - (SystemClock.elapsedRealtime() - resumedAt))
                : remainingMs);
        outState.putBoolean(STATE_OPENED, openedDestination);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        // Null when the privacy dialog was never confirmed, so no repository was created.
        if (promotionRepository != null) promotionRepository.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and leads to the main screen instead of closing the splash; only the
        // down action navigates.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                navigateToMain();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
