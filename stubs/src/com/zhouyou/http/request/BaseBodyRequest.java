// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: body requests (form params or upJson).
package com.zhouyou.http.request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BaseBodyRequest<R extends BaseBodyRequest> extends BaseRequest<R> {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private String json;

    protected BaseBodyRequest(String url) {
        super(url);
    }

    /** Sends this JSON text as the body; params then go into the query. */
    public R upJson(String json) {
        this.json = json;
        return (R) this;
    }

    @Override
    boolean paramsInQuery() {
        return json != null;
    }

    @Override
    Request buildRequest(HttpUrl url) {
        RequestBody body;
        if (json != null) {
            body = RequestBody.create(json, JSON);
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) form.add(e.getKey(), e.getValue());
            }
            body = form.build();
        }
        return newRequestBuilder(url).post(body).build();
    }
}
