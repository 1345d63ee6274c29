/*
 * Walks the launch path a user sees and records each screen on the way. After the splash it
 * accepts the privacy dialog if one shows and skips the promotion if it appears. It then starts
 * whichever activity the splash launched and lets it settle for two seconds. report numbers each
 * screen through the shot counter, draws the activity and any dialog into a 1080 by 1920 PNG, and
 * prints the texts that collect finds.
 */
package com.example.zuizhongban;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): opens the app from its launcher activity under Robolectric against the stub
 * server, as a user would, and reports each screen it shows: the activity, its visible texts and a PNG under
 * target/screens/. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 phone
public class StartApp {
    /**
     * Grows by one for each report, giving the PNG files their order prefix.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        // The dialog view is passed only when a privacy dialog exists, so the first picture shows
        // it over the splash.
        report(splash, privacy == null ? null : privacy.getWindow().getDecorView());
        if (privacy != null && privacy.isShowing()) {
            System.out.println("-> 同意 (agree to the privacy policy)");
            privacy.findViewById(R.id.tv_confirm).performClick();
        }
        // Either the splash has finished because there is no promotion, or it has hidden its
        // default content to show one. Only the second case needs a report and a skip.
        TestServer.waitUntil(() -> splash.isFinishing()
                || splash.findViewById(R.id.splash_default_content).getVisibility() == View.GONE);
        if (!splash.isFinishing()) {
            report(splash, null);
            System.out.println("-> 跳过 (skip the promotion)");
            splash.findViewById(R.id.promotion_skip).performClick();
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class named in the splash's intent is loaded by reflection and started with that
        // same intent, so its extras arrive.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // waitUntil keeps running the looper, and here the condition is only elapsed time, giving
        // the server's answers two seconds to arrive.
        long settle = System.currentTimeMillis() + 2000; // lets the home page load its roles from the server
        TestServer.waitUntil(() -> System.currentTimeMillis() > settle);
        report(main, null);
    }

    private void report(Activity activity, View dialog) throws Exception {
        // Pre-increment, so the first screen is file 1.
        File png = new File("target/screens/" + (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        draw(activity.getWindow().getDecorView(), dialog, png);
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        if (dialog != null) collect(dialog, texts);
        System.out.println("== Screen " + shot + ": " + activity.getClass().getName() + (dialog != null ? " + dialog" : ""));
        System.out.println("   texts: " + texts);
        System.out.println("   picture: " + png.getAbsolutePath());
    }

    /** The texts of the views that are shown and lie on the screen (not on the pages beside it). */
    private static void collect(View view, List<String> out) {
        // Returns early for hidden views and for views with no visible area, skipping their
        // children too, so content lying off screen adds no texts.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void draw(View screen, View dialog, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View v : new View[] {screen, dialog}) {
            if (v == null) continue;
            // The screen is measured to exactly 1080 by 1920, while a dialog may be shorter
            // (AT_MOST). A dialog is then centred by moving it down half the spare height over a
            // translucent black fill; for example, a 920-px dialog moves down 500 px.
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, v == screen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            canvas.save();
            canvas.translate(0, (1920 - v.getMeasuredHeight()) / 2f * (v == screen ? 0 : 1));
            if (v != screen) canvas.drawColor(0x99000000);
            v.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
