package com.example.zuizhongban.flow;

/** For SoundService: type 1 pauses and 2 resumes url, 3 stops; any other type plays url (null stops). */
public class PlaySoundEvent {
    private final String url;
    private final int type;

    public PlaySoundEvent(String url) {
        this(url, 0);
    }

    public PlaySoundEvent(String url, int type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }
}
