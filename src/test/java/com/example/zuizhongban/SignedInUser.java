/*
 * Signs in a new account through the test server's SMS flow and stores it as the app's current
 * login. create sends a code to a generated phone number, reads the code from the server's inbox,
 * logs in with it, then sets MyApplication.mUserData and saves it locally, so each call replaces
 * the previous user.
 */
package com.example.zuizhongban;

import com.example.zuizhongban.bean.UserDetaiBean;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A fresh non-VIP user from the stub's SMS login (new phone), stored the way the app stores a login. */
final class SignedInUser {
    private SignedInUser() {
    }

    static UserDetaiBean create() throws IOException {
        // 139 followed by the last eight digits of the nano clock, zero-padded, gives an
        // eleven-digit number that is usually new for each call.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100_000_000L);
        post("sendMobileCode", "mobile", phone);
        String json = post("mobileLogin", "name", phone, "code", TestServer.get().smsInbox(phone));
        MyApplication.mUserData = new Gson().fromJson(json, UserDetaiBean.class);
        MyApplication.saveUserDataToLocal(RuntimeEnvironment.getApplication());
        return MyApplication.mUserData;
    }

    private static String post(String path, String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        // form holds name and value pairs in turn.
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request request = new Request.Builder().url(TestServer.get().baseUrl() + path).post(body.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
