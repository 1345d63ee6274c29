package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.zuizhongban.R;
import com.example.zuizhongban.util.TabViewPagerAdapter;
import com.example.zuizhongban.util.ThemeSystemBars;
import com.example.zuizhongban.util.VipStartupDialog;
import com.gyf.barlibrary.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

/** The main screen: the home page, the voice packs and the mine page over a tab bar. */
public class MainTabActivity extends AppCompatActivity {
    private static final int[][] TABS = {{R.id.ll_1, R.id.iv1, R.id.tv1}, {R.id.ll_21, R.id.iv21, R.id.tv21},
            {R.id.ll_3, R.id.iv3, R.id.tv3}};
    private ViewPager vpMain;
    private final List<Dialog> inAppDialogs = new ArrayList<>();
    private boolean purchasePageVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ThemeSystemBars.apply(this);
        ImmersionBar.with(this).init();
        vpMain = findViewById(R.id.vp_main);
        List<Fragment> pages = new ArrayList<>();
        pages.add(new Fragment());
        pages.add(new com.example.zuizhongban.voice.VoicePackFragment());
        pages.add(new com.example.zuizhongban.MsgFragment());
        vpMain.setOffscreenPageLimit(pages.size());
        vpMain.setAdapter(new TabViewPagerAdapter(getSupportFragmentManager(), pages));
        vpMain.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        findViewById(R.id.ll_1).setOnClickListener(v -> vpMain.setCurrentItem(0));
        findViewById(R.id.ll_21).setOnClickListener(v -> vpMain.setCurrentItem(1));
        findViewById(R.id.ll_3).setOnClickListener(v -> vpMain.setCurrentItem(2));
        selectTab(0);
        new VipStartupDialog(this).checkAndShow();
    }

    /** Styles every tab as unselected. */
    private void setAll() {
        int normal = ContextCompat.getColor(this, R.color.text_secondary);
        for (int[] tab : TABS) {
            ((LinearLayout) findViewById(tab[0])).setBackground(null);
            ((ImageView) findViewById(tab[1])).setSelected(false);
            ((TextView) findViewById(tab[2])).setTextColor(normal);
        }
    }

    private void selectTab(int position) {
        setAll();
        if (position < 0 || position >= TABS.length) return;
        findViewById(TABS[position][0]).setBackgroundResource(R.drawable.nav_item_selected_bg);
        findViewById(TABS[position][1]).setSelected(true);
        ((TextView) findViewById(TABS[position][2])).setTextColor(ContextCompat.getColor(this, R.color.tv_select));
    }

    /** True while the purchase page (BecomeMemberActivity) is in front: the floating window stays blocked. */
    public void setPurchasePageVisible(boolean visible) {
        purchasePageVisible = visible;
    }

    /** Shows a dialog of this screen at once while the screen lives; it is dismissed with the screen. */
    public void showInAppDialog(Dialog dialog) {
        showInAppDialog(dialog, null);
    }

    public void showInAppDialog(Dialog dialog, DialogInterface.OnDismissListener onDismiss) {
        if (dialog == null || isFinishing() || isDestroyed()) return;
        inAppDialogs.add(dialog);
        dialog.setOnDismissListener(d -> {
            inAppDialogs.remove(dialog);
            if (onDismiss != null) onDismiss.onDismiss(d);
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        for (Dialog dialog : new ArrayList<>(inAppDialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        inAppDialogs.clear();
        super.onDestroy();
    }
}
