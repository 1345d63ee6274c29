package com.example.zuizhongban.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Saved recordings, kept as one JSON list in SharedPreferences so every new instance sees them. */
public class VoiceHistoryManager {
    private static final String KEY = "history_list";
    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    public VoiceHistoryManager(Context context) {
        sp = context.getSharedPreferences("voice_history", Context.MODE_PRIVATE);
    }

    public void addHistory(VoiceHistoryBean bean) {
        List<VoiceHistoryBean> list = load();
        list.add(0, bean);
        save(list);
    }

    /** Newest first; entries made in the same millisecond keep the later-added one first. */
    public List<VoiceHistoryBean> getHistoryList() {
        List<VoiceHistoryBean> list = load();
        Collections.sort(list, (a, b) -> Long.compare(b.getCreateTime(), a.getCreateTime()));
        return list;
    }

    /** Replaces the stored entry with the same id; false when none matches. */
    public boolean updateHistory(VoiceHistoryBean bean) {
        List<VoiceHistoryBean> list = load();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(bean.getId())) {
                list.set(i, bean);
                save(list);
                return true;
            }
        }
        return false;
    }

    /** Removes the entry and its audio file; false when no entry has this id. */
    public boolean deleteHistory(String id) {
        List<VoiceHistoryBean> list = load();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(id)) {
                new File(list.remove(i).getFilePath()).delete();
                save(list);
                return true;
            }
        }
        return false;
    }

    public void clearAllHistory() {
        for (VoiceHistoryBean bean : load()) {
            new File(bean.getFilePath()).delete();
        }
        sp.edit().remove(KEY).apply();
    }

    private List<VoiceHistoryBean> load() {
        List<VoiceHistoryBean> list = gson.fromJson(sp.getString(KEY, "[]"),
                new TypeToken<List<VoiceHistoryBean>>() {}.getType());
        return list != null ? list : new ArrayList<>();
    }

    private void save(List<VoiceHistoryBean> list) {
        sp.edit().putString(KEY, gson.toJson(list)).apply();
    }
}
