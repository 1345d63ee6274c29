// Stand-in for EasyPay's WeChat channel (com.xgr.wechatpay), not served: no WeChat payment happens here, so
// every order answers unpaid: failed(...) on the main thread (incomplete order data or no payment service).
package com.xgr.wechatpay.wxpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xgr.easypay.base.IPayStrategy;
import com.xgr.easypay.callback.IPayCallback;

public class WXPay implements IPayStrategy<WXPayInfoImpli> {
    private static final int CODE_BAD_ORDER = -2;      // order fields missing
    private static final int CODE_UNAVAILABLE = -1;    // no WeChat payment in this build

    private static WXPay instance;

    private WXPay() {
    }

    public static synchronized WXPay getInstance() {
        if (instance == null) instance = new WXPay();
        return instance;
    }

    @Override
    public void pay(Activity activity, WXPayInfoImpli payInfo, final IPayCallback payCallback) {
        final int code;
        final String message;
        if (payInfo == null || empty(payInfo.appid) || empty(payInfo.partnerid) || empty(payInfo.prepayId)
                || empty(payInfo.nonceStr) || empty(payInfo.timestamp) || empty(payInfo.packageValue)
                || empty(payInfo.sign)) {
            code = CODE_BAD_ORDER;
            message = "支付参数错误";
        } else {
            code = CODE_UNAVAILABLE;
            message = "微信支付不可用";
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (payCallback != null) payCallback.failed(code, message);
            }
        });
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
