package com.example.zuizhongban.model;

/** The audit backend's answer (Gson): whether it succeeded, the record id, or the error text. */
public class AudioRecordResponse {
    private boolean success;
    private int id;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public int getId() {
        return id;
    }

    public String getError() {
        return error;
    }
}
