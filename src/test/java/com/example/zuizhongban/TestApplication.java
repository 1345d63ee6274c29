package com.example.zuizhongban;

/**
 * The app's own MyApplication, with the server setting pointed at this sandbox's stub server before it starts
 * (robolectric.properties names it), so each test class and the start command reach only the stub, run alone or not.
 */
public class TestApplication extends MyApplication {
    @Override
    public void onCreate() {
        TestServer.get();
        super.onCreate();
    }
}
