/*
 * Gates voice conversions for the signed-in account and offers a one-time free unlock for opening
 * the device's app-market page. beginConversion lets paid entitlements through first, then tries a
 * free-trial conversion, then a review unlock. The caller receives a ConversionPermit that it ends
 * with succeed or cancel. showUnlockDialog checks for active reservations and remaining chances,
 * then shows a prompt whose confirm button opens a brand market and grants the unlock once a
 * market activity starts. Review-unlock state lives in one process-wide ledger, backed by private
 * SharedPreferences and keyed by the "src:id" identity.
 */
package com.example.zuizhongban.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.pm.PackageInfoCompat;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/** Backed by the signed-in account's durable ledger. */
public final class ReviewUnlockManager {
    private static final Uri HUAWEI_DETAILS = Uri.parse("market://com.huawei.appmarket.applink?appId=YOUR_APPGALLERY_APP_ID");
    private static final String HONOR_MARKET = "com.hihonor.appmarket";
    /**
     * Minimum Honor market version code at which the comment page is tried; supportsHonorComment
     * compares against it.
     */
    private static final long HONOR_COMMENT_MIN_VERSION = 160036301L;
    /**
     * Created lazily on first use and then shared by every call; access goes through the
     * synchronized ledger method.
     */
    private static ReviewUnlockLedger ledger;

    private ReviewUnlockManager() {}

    public interface Callback {
        void onReady(ConversionPermit permit);
        void onDenied(String message);
    }

    public interface Failure { void onFailure(String message); }

    @NonNull
    private static synchronized ReviewUnlockLedger ledger(@NonNull Context context) {
        if (ledger == null) {
            // The application context is used so the cached ledger does not keep the first
            // caller's activity alive.
            final SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences("review_unlock_v1", Context.MODE_PRIVATE);
            ledger = new ReviewUnlockLedger(new ReviewUnlockLedger.Store() {
                @Override public int read(@NonNull String identity) {
                    // An identity with no stored entry reads as 0, the unclaimed state.
                    return preferences.getInt(identity, 0);
                }

                @Override public boolean write(@NonNull String identity, int state) {
                    // commit writes synchronously and reports success, which ReviewUnlockLedger
                    // needs to decide whether to restore the previous state.
                    return preferences.edit().putInt(identity, state).commit();
                }
            });
        }
        return ledger;
    }

    @Nullable
    static String identity() { return identity(MyApplication.mUserData); }

    /** Returns "src:id" from the session JWT when its src claim is 1 or 2, otherwise null. */
    @Nullable
    private static String identity(@Nullable UserDetaiBean user) {
        // A session that isSessionCurrent rejects yields no identity, so no ledger is touched for
        // it.
        if (user == null || !MyApplication.isSessionCurrent(user.authon, user.id)) return null;
        try {
            // The second dot-separated segment of the token is the claims payload. A token without
            // one throws ArrayIndexOutOfBoundsException, which the RuntimeException catch turns
            // into null.
            String[] parts = user.authon.split("\\.");
            String claims = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP),
                    StandardCharsets.UTF_8);
            int src = new JsonParser().parse(claims).getAsJsonObject().get("src").getAsInt();
            // For example, src 2 and id 57 give "2:57". Any other src gives null, which callers
            // treat as signed out.
            return src == 1 || src == 2 ? src + ":" + user.id : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether either free conversion can be used immediately. */
    public static boolean hasAvailable(@NonNull Context context) {
        return availableCount(context) > 0;
    }

    public static int availableCount(@NonNull Context context) {
        String identity = identity();
        if (identity == null) return 0;
        // The count is at most two: one for an available free-trial conversion and one for an
        // available review unlock.
        return (FreeTrialManager.ledger(context)
                .isAvailable(FreeTrialLedger.Feature.CONVERSION, identity) ? 1 : 0)
                + (ledger(context).isAvailable(identity) ? 1 : 0);
    }

    public static boolean hasClaimed(@NonNull Context context) {
        String identity = identity();
        return identity != null && ledger(context).isClaimed(identity);
    }

    /**
     * Class-level locking keeps concurrent callers' reservation checks and reserve calls from
     * interleaving across the two ledgers.
     */
    public static synchronized void beginConversion(@NonNull Activity activity, boolean floating,
                                                    @NonNull Callback callback) {
        UserDetaiBean user = MyApplication.mUserData;
        String identity = identity(user);
        if (identity == null) {
            callback.onDenied("登录已过期，请重新登录");
            return;
        }
        // A paid entitlement yields a permit with no ledger permit, so its succeed and cancel
        // spend no free chance.
        if (MembershipEntitlements.paidConversion(floating, user.isVipActive(), user.isFloatingActive())) {
            callback.onReady(new ConversionPermit(identity, null));
            return;
        }
        // Free chances never cover floating, so the floating denial comes before any reservation
        // is attempted.
        if (floating) {
            callback.onDenied("悬浮窗需开通专项套餐或永久VIP");
            return;
        }

        ReviewUnlockLedger reviewLedger = ledger(activity);
        FreeTrialLedger trialLedger = FreeTrialManager.ledger(activity);
        // An outstanding permit on either ledger means a conversion is in progress. Denying here
        // keeps a second request from spending the other chance.
        if (trialLedger.isReserved(FreeTrialLedger.Feature.CONVERSION, identity) || reviewLedger.isReserved(identity)) {
            callback.onDenied("正在变声，请稍候");
            return;
        }
        // The free-trial chance is spent before the review unlock.
        ReviewUnlockLedger.Permit trial = trialLedger.reserve(FreeTrialLedger.Feature.CONVERSION, identity);
        if (trial != null) {
            callback.onReady(new ConversionPermit(identity, trial));
            return;
        }
        ReviewUnlockLedger.Permit review = reviewLedger.reserve(identity);
        if (review != null) {
            callback.onReady(new ConversionPermit(identity, review));
            return;
        }
        // With nothing to reserve, the caller is denied and the unlock dialog opens with no
        // onGranted callback.
        callback.onDenied("请先解锁变声机会");
        showUnlockDialog(activity, null);
    }

    /**
     * Wraps an optional ledger permit and finishes at most once; later succeed or cancel calls do
     * nothing.
     */
    public static final class ConversionPermit {
        @Nullable private final ReviewUnlockLedger.Permit permit;
        private final String identity;
        private boolean finished;

        private ConversionPermit(String identity, @Nullable ReviewUnlockLedger.Permit permit) {
            this.identity = identity;
            this.permit = permit;
        }

        public synchronized void succeed(Runnable onConfirmed, Failure onFailure) {
            if (finished) return;
            // If the signed-in identity changed since the permit was issued, the reservation is
            // released without being consumed and the caller gets a failure.
            if (!identity.equals(ReviewUnlockManager.identity())) {
                cancel();
                onFailure.onFailure("账号已改变，请重新操作");
                return;
            }
            // The permit is marked finished before the write, so a failed permit.succeed is not
            // retried through this wrapper. onConfirmed runs only when the chance was recorded as
            // consumed or no chance was involved.
            finished = true;
            if (permit != null && !permit.succeed()) {
                onFailure.onFailure("无法保存变声机会，请稍后重试");
                return;
            }
            onConfirmed.run();
        }

        public synchronized void cancel() {
            if (finished) return;
            finished = true;
            if (permit != null) permit.cancel();
        }
    }

    public static void showUnlockDialog(@NonNull Activity activity, @Nullable Runnable onGranted) {
        String identity = identity();
        if (identity == null) {
            Toast.makeText(activity, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }
        ReviewUnlockLedger ledger = ledger(activity);
        // Refuses while any conversion reservation is outstanding, so the unlock flow does not
        // start in the middle of a conversion.
        if (ledger.isReserved(identity) || FreeTrialManager.ledger(activity)
                .isReserved(FreeTrialLedger.Feature.CONVERSION, identity)) {
            Toast.makeText(activity, "正在变声，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        // An unused free-trial or review chance means no unlock is needed, and onGranted still
        // runs so the caller can continue.
        if (hasAvailable(activity)) {
            Toast.makeText(activity, "还有免费变声机会，请按住录音", Toast.LENGTH_SHORT).show();
            if (onGranted != null) onGranted.run();
            return;
        }
        // Reaching here means the review chance is claimed but not available, so it has been
        // consumed and the dialog points to membership instead.
        if (ledger.isClaimed(identity)) {
            showActivityDialog(activity, new AlertDialog.Builder(activity)
                    .setTitle("解锁机会已使用")
                    .setMessage("你已使用本次变声机会，开通VIP后即可继续变声。")
                    .setNegativeButton("稍后再说", null)
                    .setPositiveButton("开通VIP", (dialog, which) ->
                            activity.startActivity(new Intent(activity, BecomeMemberActivity.class)))
                    .create());
            return;
        }
        // The identity is captured now, and launchDeviceMarket checks it again against the current
        // session when the user confirms.
        showReviewPrompt(activity, () ->
                launchDeviceMarket(activity, identity,
                        BrandMarket.packagesFor(Build.BRAND, Build.MANUFACTURER), onGranted));
    }

    private static Dialog showReviewPrompt(@NonNull Activity activity, @NonNull Runnable review) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_review_unlock, null);
        dialog.setContentView(view);
        view.findViewById(R.id.review_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.review_go).setOnClickListener(v -> {
            dialog.dismiss();
            review.run();
        });
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        showActivityDialog(activity, dialog);
        float density = activity.getResources().getDisplayMetrics().density;
        // Width is 360dp, capped at the screen width minus 40dp. For example, at density 3 on a
        // 1080-pixel-wide screen, min(1080, 1080 - 120) = 960 pixels.
        window.setLayout(Math.min(Math.round(360 * density),
                activity.getResources().getDisplayMetrics().widthPixels - Math.round(40 * density)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private static void showActivityDialog(@NonNull Activity activity, @NonNull Dialog dialog) {
        // MainTabActivity shows dialogs through its own showInAppDialog; other activities show
        // them directly.
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity) activity).showInAppDialog(dialog);
        } else {
            dialog.show();
        }
    }

    private static void launchDeviceMarket(@NonNull Activity activity, @NonNull String identity,
                                           @NonNull String[] markets, @Nullable Runnable onGranted) {
        // Checked again at confirm time: a changed account or an already claimed unlock stops the
        // flow without any message.
        if (!identity.equals(identity()) || ledger(activity).isClaimed(identity)) return;
        if (markets.length == 0) {
            Toast.makeText(activity, "暂不支持此品牌的应用商店，暂未解锁", Toast.LENGTH_LONG).show();
            return;
        }
        // Candidate markets are tried in order, and the first that launches ends the loop.
        for (String market : markets) {
            if (launchMarket(activity, identity, market, onGranted)) return;
        }
        Toast.makeText(activity, "无法打开本机品牌应用商店，暂未解锁，请稍后重试", Toast.LENGTH_LONG).show();
    }

    private static boolean launchMarket(@NonNull Activity activity, @NonNull String identity,
                                        @NonNull String market, @Nullable Runnable onGranted) {
        // Returning true here also stops the loop in launchDeviceMarket without opening anything.
        if (!identity.equals(identity()) || ledger(activity).isClaimed(identity)) return true;
        try {
            startMarketPage(activity, market);
            // The grant is written only after startMarketPage returns without throwing, that is,
            // once a market activity has been started.
            if (!ledger(activity).grant(identity)) {
                Toast.makeText(activity, "未能保存解锁机会，请返回后重试", Toast.LENGTH_LONG).show();
            }
            // onGranted runs even when the grant could not be saved.
            if (onGranted != null) onGranted.run();
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // A market that is missing or refuses the intent returns false, which lets the loop
            // try the next package.
            return false;
        }
    }

    private static void startMarketPage(@NonNull Activity activity, @NonNull String market) {
        // The details URI names this app's own package, and setPackage pins the intent to the one
        // market being tried.
        Uri detail = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, detail)
                .setPackage(market)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Honor markets at or above the minimum version first get the details URI with its
        // authority replaced by comment. If that launch fails, the regular handling below takes
        // over.
        if (HONOR_MARKET.equals(market) && supportsHonorComment(activity)) {
            try {
                activity.startActivity(new Intent(intent)
                        .setData(detail.buildUpon().authority("comment").build()));
                return;
            } catch (ActivityNotFoundException
                    | SecurityException ignored) {
                // Fall back to the regular market page below.
            }
        }
        switch (market) {
            // Huawei's market gets its own applink URI instead of the details URI.
            case "com.huawei.appmarket" -> intent.setData(HUAWEI_DETAILS);
            case "com.hihonor.appmarket", "com.bbk.appstore" -> {
                // Honor and vivo markets first try the details URI under their own scheme with the
                // same query. Only ActivityNotFoundException falls back to the plain intent, while
                // a SecurityException reaches launchMarket.
                String scheme = HONOR_MARKET.equals(market) ? "honormarket" : "vivomarket";
                try {
                    activity.startActivity(new Intent(intent).setData(
                            detail.buildUpon().scheme(scheme).build()));
                    return;
                } catch (ActivityNotFoundException ignored) {
                    // Keep the detail page as a safe same-market fallback.
                }
            }
            default -> {
            }
        }
        // An ActivityNotFoundException or SecurityException thrown here makes launchMarket report
        // this market as unavailable.
        activity.startActivity(intent);
    }

    private static boolean supportsHonorComment(@NonNull Context context) {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(HONOR_MARKET, 0))
                    >= HONOR_COMMENT_MIN_VERSION;
        } catch (PackageManager.NameNotFoundException e) {
            // A device without the Honor market package is treated as not supporting the comment
            // page.
            return false;
        }
    }
}
