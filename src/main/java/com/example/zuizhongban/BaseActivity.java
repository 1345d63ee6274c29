package com.example.zuizhongban;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Base of screens built from one layout: the content is set, then the data and the listeners are bound. */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initData(savedInstanceState);
        initListener();
    }

    public abstract int getLayoutId();

    public abstract void initData(Bundle savedInstanceState);

    public abstract void initListener();
}
