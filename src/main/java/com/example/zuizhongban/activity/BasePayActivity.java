package com.example.zuizhongban.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.bean.PayResult;
import com.example.zuizhongban.util.ThemeSystemBars;
import com.gyf.barlibrary.ImmersionBar;

/** Base of the purchase screens: system bars styled, clicks and the Alipay result outcomes left to the screen. */
public abstract class BasePayActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSystemBars.apply(this);
        ImmersionBar.with(this).init();
    }

    protected abstract void alipaySuccess(PayResult payResult);

    protected abstract void alipayConfirm(PayResult payResult);

    protected abstract void alipayFail(PayResult payResult);
}
