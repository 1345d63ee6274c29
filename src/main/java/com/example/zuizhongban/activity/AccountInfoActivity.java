/*
 * Shows the signed-in user's profile. onCreate reads MyApplication.mUserData once and fills five
 * text views from its getters, so the values do not change while the screen stays open. With no
 * user it shows a login prompt and closes.
 */
package com.example.zuizhongban.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.ThemeSystemBars;
import com.example.zuizhongban.util.Toast;
import com.gyf.barlibrary.ImmersionBar;

/** 账号信息：当前登录用户的资料。 */
public class AccountInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        ThemeSystemBars.apply(this);
        ImmersionBar.with(this).init();

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        UserDetaiBean user = MyApplication.mUserData;
        // This check must come before any getter call on the user. finish() does not end onCreate,
        // so the return is what keeps the text views from being filled from a null user.
        if (user == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_display_name)).setText(user.getDisplayName());
        ((TextView) findViewById(R.id.tv_user_id)).setText(user.getUniqueId());
        ((TextView) findViewById(R.id.tv_member_status)).setText(user.getUserTypeDescription());
        ((TextView) findViewById(R.id.tv_vip_status)).setText(user.getDetailedUserStatus());
        ((TextView) findViewById(R.id.tv_data)).setText(user.getFullDeviceInfo());
    }
}
