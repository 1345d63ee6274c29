/*
 * Refreshes the signed-in user's membership status and reports the outcome through a single
 * boolean callback. It captures the current user data and a VipPaymentSession before the request.
 * The response is merged into that snapshot and saved locally only if the session is still
 * current. The callback receives false if capture throws IllegalStateException, the session is no
 * longer current, the merge or save throws, or the request fails.
 */
package com.example.zuizhongban.util;

import android.content.Context;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

public final class AccountMembershipRefresh {
    public interface Callback {
        void complete(boolean success);
    }

    private AccountMembershipRefresh() {
    }

    public static void refresh(Context context, Callback callback) {
        // Taken before the request, so the merge builds on the data as it was when the refresh
        // began, not on any later change to mUserData.
        UserDetaiBean snapshot = MyApplication.mUserData;
        VipPaymentSession session;
        try {
            session = VipPaymentSession.capture();
        } catch (IllegalStateException exception) {
            callback.complete(false);
            return;
        }
        EasyHttp.get("https://app.example/changevoice/api/membership/status")
                .params("userId", String.valueOf(session.userId))
                .params("user_source", session.userSource)
                .headers("Authorization", "Bearer " + session.authon)
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // When isCurrent reports false, the response is discarded and
                            // mUserData is left untouched.
                            if (!session.isCurrent()) {
                                callback.complete(false);
                                return;
                            }
                            MyApplication.mUserData = MembershipStatusResponse
                                    .merge(response, snapshot, true);
                            MyApplication.saveUserDataToLocal(context);
                            callback.complete(true);
                        } catch (Exception exception) {
                            callback.complete(false);
                        }
                    }

                    @Override
                    public void onError(ApiException exception) {
                        callback.complete(false);
                    }
                });
    }
}
