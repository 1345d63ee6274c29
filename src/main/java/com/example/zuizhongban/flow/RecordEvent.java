/*
 * Event-bus message that asks the sound service to start or stop recording, or reports a result;
 * the type is one of the four codes below, and for a start request the URL is the file the
 * recording is saved to.
 */
package com.example.zuizhongban.flow;

public class RecordEvent {
    public static final int RECORD_START = 1;
    public static final int RECORD_STOP = 2;
    public static final int RECORD_SUCCESS = 3;
    public static final int RECORD_FAILED = 4;

    private String url;
    private int type;
    private final Object owner;

    public RecordEvent(int type, String url) {
        this(type, url, null);
    }

    public RecordEvent(int type, String url, Object owner) {
        this.url = url;
        this.type = type;
        this.owner = owner;
    }

    /**
     * The single-argument form defaults to a success result with no owner.
     */
    public RecordEvent(String url) {
        this(RECORD_SUCCESS, url);
    }

    /**
     * Compares by identity. An event built without an owner belongs to nothing, not even to a null
     * candidate.
     */
    public boolean belongsTo(Object candidate) {
        return owner != null && owner == candidate;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
