package com.example.zuizhongban.flow;

/** A finished recording (posted by SoundService): the path of its file, for the conversion. */
public class RequestEvent {
    private final String url;

    public RequestEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
