/*
 * Hosts two pages, MainFragment and MsgFragment, in a ViewPager bound to a TabLayout, which
 * supplies the tab icons and labels. setCurrent lets callers switch pages by index.
 */
package com.example.zuizhongban;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.zuizhongban.util.TabViewPagerAdapter;
import com.example.zuizhongban.util.ThemeSystemBars;
import com.google.android.material.tabs.TabLayout;
import com.gyf.barlibrary.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

public class MangerActivity extends AppCompatActivity {

    private ViewPager vp_main;
    private TabLayout tab_main;
    private List<Fragment> mFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manger);

        vp_main = findViewById(R.id.vp_main);
        tab_main = (TabLayout) findViewById(R.id.tab_main);

        mFragments = new ArrayList<>();

        ImmersionBar.with(this).init();
        ThemeSystemBars.apply(this);

        mFragments.add(new MainFragment());
        mFragments.add(new MsgFragment());

        TabViewPagerAdapter viewPagerAdapter = new TabViewPagerAdapter(getSupportFragmentManager(), mFragments);
        vp_main.setAdapter(viewPagerAdapter);
        // A limit of 2 exceeds the single other page, so both fragments stay created while
        // swiping.
        vp_main.setOffscreenPageLimit(2);
        // setupWithViewPager creates one tab per adapter page, so getTabAt must be called after
        // it; before, it would return null.
        tab_main.setupWithViewPager(vp_main);

        tab_main.getTabAt(0).setIcon(R.drawable.tab_select_main).setText("首页");
        tab_main.getTabAt(1).setIcon(R.drawable.tab_select_moudle).setText("我的");
    }

    public void setCurrent(int pos) {
        // ViewPager clamps positions that are out of range, so for example 5 shows the last page.
        vp_main.setCurrentItem(pos);
    }
}
