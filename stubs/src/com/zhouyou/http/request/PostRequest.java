// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: POST request, params as a form body
// (or a JSON body with upJson).
package com.zhouyou.http.request;

import com.zhouyou.http.callback.CallBack;

import io.reactivex.disposables.Disposable;

public class PostRequest extends BaseBodyRequest<PostRequest> {
    public PostRequest(String url) {
        super(url);
    }

    @Override
    public <T> Disposable execute(CallBack<T> callBack) {
        return super.execute(callBack);
    }
}
