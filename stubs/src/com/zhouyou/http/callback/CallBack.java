// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: the request callback, called on the main
// thread. T is taken from the subclass's type argument (String = the response body text).
package com.zhouyou.http.callback;

import com.zhouyou.http.exception.ApiException;

public abstract class CallBack<T> {
    public abstract void onStart();

    public abstract void onError(ApiException e);

    public abstract void onSuccess(T t);
}
