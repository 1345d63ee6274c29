// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: CallBack with an empty onStart.
package com.zhouyou.http.callback;

public abstract class SimpleCallBack<T> extends CallBack<T> {
    @Override
    public void onStart() {
    }
}
