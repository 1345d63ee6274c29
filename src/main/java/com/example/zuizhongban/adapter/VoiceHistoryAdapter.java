/*
 * Shows saved voice recordings and handles each row's buttons: play or stop through one shared
 * MediaPlayer, inline rename, and speech-to-text through the platform SpeechRecognizer fed from
 * the recording file. The fields playingId, editingId and recognizingItem each mark at most one
 * row, and onBindViewHolder redraws every row from them, so each change to them is followed by a
 * notify call. Clicks go through Holder.act, which resolves the row's current position to its
 * item, does the adapter's own work and then tells the optional OnItemActionListener. The owner
 * calls release when done so the player and recognizer are freed.
 */
package com.example.zuizhongban.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.util.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** History list: plays an entry, renames it inline and recognizes its text before telling the listener. */
public class VoiceHistoryAdapter extends RecyclerView.Adapter<VoiceHistoryAdapter.Holder> {

    /**
     * Delete, send and item clicks are only forwarded; the adapter itself does not change the list
     * for them, so the owner passes the new list through updateData.
     */
    public interface OnItemActionListener {
        void onPlayClick(VoiceHistoryBean item, int position);

        void onDeleteClick(VoiceHistoryBean item, int position);

        void onItemClick(VoiceHistoryBean item, int position);

        /** Called after the recognized text was set on the item. */
        void onRecognizeTextClick(VoiceHistoryBean item, int position);

        void onSendToWechatClick(VoiceHistoryBean item, int position);

        void onSendToQQClick(VoiceHistoryBean item, int position);

        /** Called after the new display name was set on the item. */
        void onRenameClick(VoiceHistoryBean item, int position);
    }

    private final Context context;
    private final List<VoiceHistoryBean> data;
    private OnItemActionListener listener;
    /**
     * At most one player exists: play calls stopPlaying, which releases the old one before a new
     * one is made.
     */
    private MediaPlayer player;
    /**
     * Id of the entry playing now, or null; it decides the play button's label.
     */
    private String playingId;
    /**
     * Id of the entry in rename mode, or null; kept by id rather than position, so it follows the
     * entry across updateData.
     */
    private String editingId;
    private SpeechRecognizer recognizer;
    /**
     * Read-only descriptor passed to the recognizer as its audio source, held here so
     * finishRecognition can close it after results, errors or a new request.
     */
    private ParcelFileDescriptor recognizedAudio;
    /**
     * Non-null while a recognition runs; its row shows the status view and a disabled recognize
     * button.
     */
    private VoiceHistoryBean recognizingItem;

    public VoiceHistoryAdapter(Context context, List<VoiceHistoryBean> data) {
        this.context = context;
        // The adapter keeps its own list, so changes to the caller's list show only after
        // updateData.
        this.data = new ArrayList<>(data);
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Playing, editing and recognizing state survive the reload because they are matched by id,
     * not by position.
     */
    public void updateData(List<VoiceHistoryBean> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_voice_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        VoiceHistoryBean item = data.get(position);
        String id = item.getId();
        // getId must not return null here, since it is dereferenced for every row.
        boolean editing = id.equals(editingId);
        h.name.setText(item.getDisplayName());
        h.name.setVisibility(editing ? View.GONE : View.VISIBLE);
        h.editRow.setVisibility(editing ? View.VISIBLE : View.GONE);
        // The typed name survives rebinds; it is filled in once when editing starts.
        if (editing && !id.equals(h.nameInput.getTag())) h.nameInput.setText(item.getDisplayName());
        // The tag records which id the input was filled for. Example: editing A, the user types
        // "x"; a rebind keeps "x" because the tag is A; cancel clears the tag, so editing A again
        // refills the saved name.
        h.nameInput.setTag(editing ? id : null);
        h.size.setText(item.getFormattedFileSize());
        // getCreateTime is read as milliseconds since the epoch, as Date expects.
        h.time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(item.getCreateTime())));
        h.play.setText(id.equals(playingId) ? "停止" : "播放");
        boolean recognizing = recognizingItem != null && id.equals(recognizingItem.getId());
        h.recognitionStatus.setVisibility(recognizing ? View.VISIBLE : View.GONE);
        h.recognize.setEnabled(!recognizing);
        // TextUtils.isEmpty covers null too, so the row stays hidden until text was recognized.
        h.recognizedRow.setVisibility(TextUtils.isEmpty(item.getRecognizedText()) ? View.GONE : View.VISIBLE);
        h.recognizedText.setText(item.getRecognizedText());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Starts the entry, or stops it when it is the one playing. */
    private void play(VoiceHistoryBean item) {
        // Read before stopPlaying clears playingId: tapping the playing row only stops it, while
        // tapping another row stops the current one and starts the new one.
        boolean wasPlaying = item.getId().equals(playingId);
        stopPlaying();
        if (wasPlaying) return;
        try {
            player = new MediaPlayer();
            player.setDataSource(item.getFilePath());
            // When the file ends, the player is released and the row's label returns to play.
            player.setOnCompletionListener(mp -> stopPlaying());
            // prepare is synchronous, so the file is opened and read on the calling thread before
            // start.
            player.prepare();
            player.start();
            // Set only after start succeeded, so a failed start leaves no row marked as playing.
            playingId = item.getId();
            notifyDataSetChanged();
        } catch (IOException | RuntimeException e) {
            // Releases a player that was created but failed in setDataSource, prepare or start.
            stopPlaying();
            Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can be called with nothing playing; it then only clears the id and redraws.
     */
    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingId = null;
        notifyDataSetChanged();
    }

    public void release() {
        stopPlaying();
        finishRecognition();
    }

    /** Hands the entry's file to the platform recognizer (audio source extras exist from API 33). */
    private void recognize(VoiceHistoryBean item) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(context, "当前系统版本不支持识别录音文字", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cancels any recognition already running, on any row, and closes its descriptor, so only
        // one runs at a time.
        finishRecognition();
        File file = new File(item.getFilePath());
        try {
            // A missing file throws FileNotFoundException, an IOException, and the request stops
            // here.
            recognizedAudio = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            Toast.makeText(context, "音频文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, recognizedAudio);
        // Must run after the intent is built and before startListening, since it adds format
        // extras and moves the descriptor's read position past the WAV header.
        describeWav(file, intent);
        // Set before startListening so the redraw at the end already shows this row's status.
        recognizingItem = item;
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Captured first, because finishRecognition clears recognizingItem.
                VoiceHistoryBean target = recognizingItem;
                finishRecognition();
                if (texts == null || texts.isEmpty() || TextUtils.isEmpty(texts.get(0))) {
                    Toast.makeText(context, "未识别到文字", Toast.LENGTH_SHORT).show();
                    return;
                }
                // If the entry has been removed, position is -1: the captured bean is still
                // updated and the listener receives -1.
                int position = indexOf(target.getId());
                // The list may have been reloaded while recognizing: update the entry it now holds.
                if (position >= 0) target = data.get(position);
                target.setRecognizedText(texts.get(0));
                notifyDataSetChanged();
                if (listener != null) listener.onRecognizeTextClick(target, position);
            }

            @Override
            public void onError(int error) {
                finishRecognition();
                // Only ERROR_NO_MATCH gets the no-text message; any other error code is shown with
                // its number.
                Toast.makeText(context, error == SpeechRecognizer.ERROR_NO_MATCH ? "未识别到文字"
                        : "语音识别失败（" + error + "）", Toast.LENGTH_SHORT).show();
            }

            @Override public void onReadyForSpeech(Bundle params) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { }
            @Override public void onPartialResults(Bundle partialResults) { }
            @Override public void onEvent(int eventType, Bundle params) { }
        });
        recognizer.startListening(intent);
        notifyDataSetChanged();
    }

    /** For a 16-bit PCM WAV, tells the recognizer its format and moves the audio source to the samples. */
    private void describeWav(File file, Intent intent) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // A WAV starts with 12 bytes: "RIFF", a size, then "WAVE"; any other file returns here
            // with no format extras and the descriptor still at the start.
            byte[] head = new byte[12];
            in.readFully(head);
            if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) return;
            byte[] chunk = new byte[8];
            // Walks the chunks, each an 8-byte header of a tag and a little-endian 32-bit size; it
            // ends at the data chunk, or at end of file when readFully throws EOFException into
            // the catch.
            while (true) {
                in.readFully(chunk);
                String tag = new String(chunk, 0, 4, "US-ASCII");
                int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (tag.equals("data")) {
                    // The descriptor is a separate open of the file, so its offset is set to where
                    // the samples begin. Example: a plain 44-byte header gives 12 + 8 + 16 + 8 =
                    // 44.
                    new FileInputStream(recognizedAudio.getFileDescriptor()).getChannel().position(in.getFilePointer());
                    return;
                }
                if (tag.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    // Format tag 1 means uncompressed PCM and offset 14 holds bits per sample;
                    // anything other than 16-bit PCM returns before the format extras and the
                    // seek.
                    if (b.getShort(0) != 1 || b.getShort(14) != 16) return;
                    intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, (int) b.getShort(2))
                            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, b.getInt(4));
                    // The 16 bytes just read are already consumed, so only the rest is skipped,
                    // such as 2 bytes of an 18-byte fmt chunk.
                    size -= 16;
                }
                // Chunks are padded to an even length: a size of 17 skips 18 bytes.
                in.skipBytes(size + (size & 1));
            }
        } catch (IOException e) {
            // Not a readable WAV: the recognizer gets the file as it is.
        }
    }

    /**
     * Can be called repeatedly; it redraws only when a row was marked as recognizing, and each
     * part is nulled so a second call does nothing.
     */
    private void finishRecognition() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        if (recognizedAudio != null) {
            try {
                recognizedAudio.close();
            } catch (IOException ignored) {
            }
            recognizedAudio = null;
        }
        if (recognizingItem != null) {
            recognizingItem = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search by id; returns -1 when no entry has that id.
     */
    private int indexOf(String id) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    /**
     * A blank name keeps the row in rename mode. Otherwise the bean is changed in place and the
     * listener is told afterwards.
     */
    private void confirmRename(Holder h, VoiceHistoryBean item, int position) {
        String name = h.nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(context, "名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        item.setDisplayName(name);
        editingId = null;
        notifyItemChanged(position);
        if (listener != null) listener.onRenameClick(item, position);
    }

    /**
     * Click handlers are set once per holder, not per bind; act looks up the item at click time,
     * so a recycled or moved holder acts on the row it shows now.
     */
    class Holder extends RecyclerView.ViewHolder {
        final TextView name, size, time, play, recognize, recognizedText;
        final View editRow, recognitionStatus, recognizedRow;
        final EditText nameInput;

        Holder(View v) {
            super(v);
            name = v.findViewById(R.id.tv_display_name);
            size = v.findViewById(R.id.tv_file_size);
            time = v.findViewById(R.id.tv_save_time);
            play = v.findViewById(R.id.btn_play);
            recognize = v.findViewById(R.id.btn_recognize);
            recognizedText = v.findViewById(R.id.tv_recognized_text);
            editRow = v.findViewById(R.id.ll_edit_title);
            recognitionStatus = v.findViewById(R.id.ll_recognition_status);
            recognizedRow = v.findViewById(R.id.ll_recognized_text);
            nameInput = v.findViewById(R.id.et_display_name);
            // The listener is checked at click time, so one set after the holders were created
            // still gets clicks; with none set, the click does nothing.
            v.setOnClickListener(x -> act(listener == null ? null : (i, p) -> listener.onItemClick(i, p)));
            // The listener hears about every play tap, including taps that stopped playback or
            // failed to start.
            play.setOnClickListener(x -> act((i, p) -> {
                play(i);
                if (listener != null) listener.onPlayClick(i, p);
            }));
            // Recognition runs even with no listener; the listener is told only once text arrives.
            recognize.setOnClickListener(x -> act((i, p) -> recognize(i)));
            v.findViewById(R.id.btn_delete).setOnClickListener(x -> act(listener == null ? null : listener::onDeleteClick));
            v.findViewById(R.id.btn_send_wechat).setOnClickListener(x -> act(listener == null ? null : listener::onSendToWechatClick));
            v.findViewById(R.id.btn_send_qq).setOnClickListener(x -> act(listener == null ? null : listener::onSendToQQClick));
            // The bind that follows fills the input with the current name, because its tag does
            // not match this id yet.
            v.findViewById(R.id.btn_edit_title).setOnClickListener(x -> act((i, p) -> {
                editingId = i.getId();
                notifyItemChanged(p);
            }));
            v.findViewById(R.id.btn_confirm_edit).setOnClickListener(x -> act((i, p) -> confirmRename(this, i, p)));
            v.findViewById(R.id.btn_cancel_edit).setOnClickListener(x -> act((i, p) -> {
                editingId = null;
                notifyItemChanged(p);
            }));
        }

        /**
         * getBindingAdapterPosition is NO_POSITION while the row is being removed or not yet laid
         * out; such clicks are ignored.
         */
        private void act(Action action) {
            int p = getBindingAdapterPosition();
            if (action != null && p != RecyclerView.NO_POSITION) action.run(data.get(p), p);
        }
    }

    /**
     * Receives the item and its position as resolved at click time by act.
     */
    private interface Action {
        void run(VoiceHistoryBean item, int position);
    }
}
