// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: GET request, params in the query.
package com.zhouyou.http.request;

import com.zhouyou.http.callback.CallBack;

import io.reactivex.disposables.Disposable;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequest extends BaseRequest<GetRequest> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    public <T> Disposable execute(CallBack<T> callBack) {
        return super.execute(callBack);
    }

    @Override
    boolean paramsInQuery() {
        return true;
    }

    @Override
    Request buildRequest(HttpUrl url) {
        return newRequestBuilder(url).get().build();
    }
}
