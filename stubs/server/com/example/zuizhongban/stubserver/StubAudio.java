// Part of the stand-in backend (StubServer): the "voice conversion" (RIFF PCM16 WAV resampled by a
// role's pitch factor), short tones for the voice packs, and small solid-colour PNG images.
package com.example.zuizhongban.stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class StubAudio {
    private StubAudio() {
    }

    /** A RIFF/WAVE PCM16 file resampled by factor (> 1: higher and shorter); else IllegalArgumentException. */
    static byte[] changeVoice(byte[] wav, double factor) {
        if (wav == null || wav.length < 12 || !tag(wav, 0).equals("RIFF") || !tag(wav, 8).equals("WAVE")) {
            throw new IllegalArgumentException("上传的文件不是WAV音频");
        }
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0, bits = 0, format = 0, dataStart = -1, dataSize = 0;
        for (int pos = 12; pos + 8 <= wav.length && dataStart < 0; ) {
            long chunk = in.getInt(pos + 4) & 0xffffffffL;
            if (tag(wav, pos).equals("fmt ") && pos + 24 <= wav.length) {
                format = in.getShort(pos + 8) & 0xffff;
                channels = in.getShort(pos + 10);
                rate = in.getInt(pos + 12);
                bits = in.getShort(pos + 22);
            } else if (tag(wav, pos).equals("data")) {
                dataStart = pos + 8; // a size never patched by the recorder (0 or too big) means "to the end"
                dataSize = (int) (chunk == 0 || chunk > wav.length - dataStart ? wav.length - dataStart : chunk);
            }
            pos = (int) Math.min(Integer.MAX_VALUE, pos + 8 + chunk + (chunk & 1));
        }
        if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1 || rate <= 0 || dataStart < 0) {
            throw new IllegalArgumentException("只支持16位PCM的WAV音频");
        }
        int frames = dataSize / (2 * channels), outFrames = (int) (frames / factor);
        if (frames < 2 || outFrames < 1) throw new IllegalArgumentException("音频为空");
        short[] out = new short[outFrames * channels];
        for (int i = 0; i < outFrames; i++) { // linear interpolation between neighbouring frames
            double src = i * factor;
            int j = Math.min((int) src, frames - 1), k = Math.min(j + 1, frames - 1);
            for (int c = 0; c < channels; c++) {
                short a = in.getShort(dataStart + (j * channels + c) * 2), b = in.getShort(dataStart + (k * channels + c) * 2);
                out[i * channels + c] = (short) Math.round(a + (b - a) * (src - j));
            }
        }
        return wav(out, channels, rate);
    }

    /** A mono sine tone with 10 ms fades, as a PCM16 WAV. */
    static byte[] tone(double hz, int millis, int rate) {
        int n = rate * millis / 1000, fade = rate / 100;
        short[] samples = new short[n];
        for (int i = 0; i < n; i++) {
            double envelope = Math.min(1.0, Math.min(i, n - 1 - i) / (double) fade);
            samples[i] = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 9000 * envelope);
        }
        return wav(samples, 1, rate);
    }

    static byte[] wav(short[] samples, int channels, int rate) {
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) out.putShort(s);
        return out.array();
    }

    /** A PNG: a colour picked from the key's hash, with a lighter band across the middle. */
    static byte[] png(int width, int height, String key) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        float hue = (key.hashCode() & 0xffff) / 65536f;
        int dark = Color.HSBtoRGB(hue, 0.55f, 0.85f), light = Color.HSBtoRGB(hue, 0.25f, 1f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, y * 5 / height == 2 ? light : dark);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static String tag(byte[] data, int offset) {
        return new String(data, offset, 4, StandardCharsets.ISO_8859_1);
    }
}
