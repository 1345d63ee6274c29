/*
 * Shows the privacy policy page in a WebView under the themed system bars, with a back icon that
 * closes the screen.
 */
package com.example.zuizhongban.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.R;
import com.example.zuizhongban.util.ThemeSystemBars;
import com.example.zuizhongban.util.ThemeWebView;
import com.gyf.barlibrary.ImmersionBar;

/** 隐私政策页面：登录页用的同一份隐私政策。 */
public class XyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xy);
        ThemeSystemBars.apply(this);
        ImmersionBar.with(this).init();

        // Finishing returns to whichever screen opened this one.
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        WebView web = findViewById(R.id.web);
        // JavaScript is enabled before the theme setup and the load, so scripts on the page run.
        web.getSettings().setJavaScriptEnabled(true);
        ThemeWebView.configure(web);
        web.loadUrl("http://203.0.113.10/ChangeVoicePrivacy.html");
    }
}
