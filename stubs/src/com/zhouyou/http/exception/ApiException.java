// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: the error passed to CallBack.onError.
// code = HTTP status for non-2xx answers, else a network/parse code; the message names the cause's type
// ("ConnectException: ...", "SocketTimeoutException: timeout", "UnknownHostException: ...").
package com.zhouyou.http.exception;

public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;
    private final String message;

    public ApiException(Throwable throwable, int code) {
        super(throwable);
        this.code = code;
        this.message = throwable == null ? null
                : throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
