package com.example.zuizhongban.bean;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/** A saved converted recording, stored by VoiceHistoryManager as JSON. */
public class VoiceHistoryBean {
    private String id;
    private String displayName;
    private String filePath;
    private String voiceType;
    private long createTime;
    private long fileSize;
    private long duration;
    private String recognizedText;

    public VoiceHistoryBean(String displayName, String filePath, String voiceType, long createTime) {
        this.id = UUID.randomUUID().toString();
        this.displayName = displayName;
        this.filePath = filePath;
        this.voiceType = voiceType;
        this.createTime = createTime;
        // The save path does not call setFileSize, so the size is taken when the entry is made.
        this.fileSize = new File(filePath).length();
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getRecognizedText() {
        return recognizedText;
    }

    public void setRecognizedText(String recognizedText) {
        this.recognizedText = recognizedText;
    }

    public String getFormattedFileSize() {
        if (fileSize < 1024) return fileSize + " B";
        if (fileSize < 1024 * 1024) return String.format(Locale.US, "%.1f KB", fileSize / 1024f);
        return String.format(Locale.US, "%.1f MB", fileSize / (1024f * 1024f));
    }
}
