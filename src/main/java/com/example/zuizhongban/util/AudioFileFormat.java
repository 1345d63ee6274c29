/*
 * Identifies an audio container from its leading bytes and writes raw data to a temp file with the
 * matching extension. Both public detect methods share one private check that tests signatures in
 * a fixed order and throws IOException when nothing matches. write detects the format before
 * creating any file, so unrecognised data never leaves a file behind.
 */
package com.example.zuizhongban.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public enum AudioFileFormat {
    WAV(".wav", "audio/wav"),
    M4A(".m4a", "audio/mp4"),
    AAC(".aac", "audio/aac"),
    MP3(".mp3", "audio/mpeg"),
    OGG(".ogg", "audio/ogg"),
    FLAC(".flac", "audio/flac"),
    AMR(".amr", "audio/amr");

    public final String extension;
    public final String mimeType;

    AudioFileFormat(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public static AudioFileFormat detect(File file) throws IOException {
        // 16 bytes cover the furthest signature checked, "WAVE" at offsets 8 to 11.
        byte[] header = new byte[16];
        try (FileInputStream input = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked for, hence the loop. For a short file the
            // real count is passed on, so checks beyond it fail instead of matching zero padding.
            while (read < header.length) {
                int chunk = input.read(header, read, header.length - read);
                if (chunk == -1) {
                    break;
                }
                read += chunk;
            }
            return detect(header, read);
        }
    }

    public static AudioFileFormat detect(byte[] data) throws IOException {
        return detect(data, data.length);
    }

    private static AudioFileFormat detect(byte[] data, int length) throws IOException {
        if (matches(data, length, 0, "RIFF") && matches(data, length, 8, "WAVE")) {
            return WAV;
        }
        // "ftyp" at offset 4 already needs 8 bytes. length >= 12 also requires the four bytes that
        // follow it.
        if (matches(data, length, 4, "ftyp") && length >= 12) {
            return M4A;
        }
        if (matches(data, length, 0, "OggS")) {
            return OGG;
        }
        if (matches(data, length, 0, "fLaC")) {
            return FLAC;
        }
        if (matches(data, length, 0, "#!AMR\n")) {
            return AMR;
        }
        // ADTS AAC以12位sync（0xFFF）开头，且layer字段为0。
        if (length >= 7 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xF6) == 0xF0) {
            return AAC;
        }
        // MPEG帧需要校验帧头的同步位与版本/Layer/比特率/采样率保留值，避免把任意0xFF数据误判为MP3。
        if (matches(data, length, 0, "ID3")
                || (length >= 4
                && (data[0] & 0xFF) == 0xFF
                && ((data[1] & 0xE0) == 0xE0)
                && ((data[1] & 0x06) != 0)
                && ((data[1] & 0x18) != 0x08)
                && ((data[2] & 0xF0) != 0xF0)
                && ((data[2] & 0x0C) != 0x0C))) {
            return MP3;
        }
        throw new IOException("无法识别音频格式");
    }

    private static boolean matches(byte[] data, int length, int offset, String signature) {
        // Signatures are ASCII, so each byte is compared with its char value. A byte of 0x80 or
        // above is negative in Java and never matches.
        if (length < offset + signature.length()) {
            return false;
        }
        for (int i = 0; i < signature.length(); i++) {
            if (data[offset + i] != signature.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static File write(byte[] data, File directory) throws IOException {
        AudioFileFormat format = detect(data);
        // The name is "converted-", then a unique part, then the detected extension, for example
        // ".mp3".
        File file = File.createTempFile("converted-", format.extension, directory);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
            return file;
        } catch (IOException exception) {
            // The partial file is removed on a write failure. If deletion also fails, that is
            // recorded as a suppressed exception on the original, which is rethrown.
            if (!file.delete()) {
                exception.addSuppressed(new IOException("无法清理未完成的音频文件"));
            }
            throw exception;
        }
    }
}
