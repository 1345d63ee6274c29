/*
 * Drives VoiceHistoryAdapter with a single row hosted in a RecyclerView on a bare Activity. Each
 * listener callback is logged as a string in calls, so a test can assert exactly which callbacks
 * fired, with what position and data. Views are looked up again after each click, and the main
 * looper is idled first, so state changes made by a click are visible. Speech recognition is
 * played out through Robolectric's ShadowSpeechRecognizer, which records the latest recognizer and
 * its intent.
 */
package com.example.zuizhongban.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.R;
import com.example.zuizhongban.adapter.VoiceHistoryAdapter;
import com.example.zuizhongban.bean.VoiceHistoryBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceHistoryTest {
    /**
     * Filled by the listener built in showOne. An empty list means no callback reached the
     * listener.
     */
    private final List<String> calls = new ArrayList<>();
    private RecyclerView list;

    /** A 16 kHz mono 16-bit WAV of 0.1 s. */
    static File wav(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The 44 bytes are the canonical PCM header, followed by 0.1 s × 16000 samples × 2 bytes =
        // 3200 data bytes. The buffer is zero-filled, so the audio is silence.
        ByteBuffer b = ByteBuffer.allocate(44 + 3200).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 3200). The byte rate is 16000 × 1 channel
        // × 2 bytes = 32000, and the block align is 2.
        b.put("RIFF".getBytes()).putInt(36 + 3200).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(3200);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // array() returns the whole backing array, so all 3244 bytes are written regardless of
            // the buffer's position.
            out.write(b.array());
        }
        return file;
    }

    /**
     * Each test calls this first. It sets up a fresh Activity with one history item that points at
     * a real WAV in the app's files dir, then installs the recording listener.
     */
    private void showOne() throws IOException {
        Activity activity = Robolectric.setupActivity(Activity.class);
        File file = wav(activity.getFilesDir(), "one.wav");
        VoiceHistoryBean item = new VoiceHistoryBean("one.wav", file.getPath(), "变声录音", 1000);
        VoiceHistoryAdapter adapter = new VoiceHistoryAdapter(activity, Collections.singletonList(item));
        // Each entry is "action position" plus, for text and rename, the bean field as it stands
        // when the callback runs.
        adapter.setOnItemActionListener(new VoiceHistoryAdapter.OnItemActionListener() {
            public void onPlayClick(VoiceHistoryBean i, int p) { calls.add("play " + p); }
            public void onDeleteClick(VoiceHistoryBean i, int p) { calls.add("delete " + p); }
            public void onItemClick(VoiceHistoryBean i, int p) { calls.add("item " + p); }
            public void onRecognizeTextClick(VoiceHistoryBean i, int p) { calls.add("text " + p + " " + i.getRecognizedText()); }
            public void onSendToWechatClick(VoiceHistoryBean i, int p) { calls.add("wechat " + p); }
            public void onSendToQQClick(VoiceHistoryBean i, int p) { calls.add("qq " + p); }
            public void onRenameClick(VoiceHistoryBean i, int p) { calls.add("rename " + p + " " + i.getDisplayName()); }
        });
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the looper lets the RecyclerView lay out and bind row 0 before row() looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Always reads adapter position 0, the only row. If the row is not laid out,
        // findViewHolderForAdapterPosition gives null and the test fails with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    @Test
    public void renameRefusesABlankName() throws IOException {
        showOne();
        // Opens the edit area; the assertion below expects ll_edit_title to still be visible after
        // the refused confirm.
        row(R.id.btn_edit_title).performClick();
        ((EditText) row(R.id.et_display_name)).setText("  ");
        row(R.id.btn_confirm_edit).performClick();
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(R.id.ll_edit_title).getVisibility());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void recognitionReadsTheFileAndSetsTheTextBeforeCallingBack() throws IOException {
        showOne();
        row(R.id.btn_recognize).performClick();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent intent = recognizer.getLastRecognizerIntent();
        // The audio reaches the recognizer as a file descriptor, not from the microphone. The rate
        // of 16000 matches the header written by wav().
        assertTrue(intent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE) instanceof ParcelFileDescriptor);
        assertEquals(16000, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0));
        assertEquals(View.VISIBLE, row(R.id.ll_recognition_status).getVisibility());

        // Error path: ERROR_NO_MATCH gives a toast and no callback.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("未识别到文字", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());

        // A second click creates a new recognizer, so the latest one is fetched again instead of
        // reusing recognizer.
        row(R.id.btn_recognize).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("你好世界")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // The listener reads getRecognizedText() when it is called. Seeing 你好世界 here proves that
        // the bean was updated before the callback.
        assertEquals(Collections.singletonList("text 0 你好世界"), calls);
        assertEquals(View.GONE, row(R.id.ll_recognition_status).getVisibility());
        assertEquals("你好世界", ((TextView) row(R.id.tv_recognized_text)).getText().toString());
    }
}
