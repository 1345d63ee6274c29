/*
 * Builds the full app picker view: launcher activities are queried from PackageManager, sorted by
 * display name, and reduced to one entry per exported package other than this app, then shown in a
 * GridView with an empty view. Tapping an item reports its package and label to
 * OnAppSelectedListener, and the manual button reports a null package. instructions turns either
 * result into the guide text. The cancel button only runs the caller's Runnable, so dismissing the
 * dialog is left to the caller.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.zuizhongban.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Launchable-app picker used by the send dialog. */
public final class SendAppPicker {
    /**
     * Also used by SendAppChoices, so fixed shortcuts, stored shortcuts and this picker all
     * deliver their choice through the same callback.
     */
    public interface OnAppSelectedListener {
        /** null packageName means the user chose manual/unknown. */
        void onAppSelected(@Nullable String packageName, String appName);
    }

    private SendAppPicker() {
    }

    public static View createView(Context context, OnAppSelectedListener listener, Runnable cancel) {
        PackageManager pm = context.getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Copied into a new list so it can be sorted in place.
        List<ResolveInfo> apps = new ArrayList<>(pm.queryIntentActivities(query, 0));
        // Sorting before the dedup loop means that when one package has several launcher
        // activities, the one whose label sorts first is the one kept.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        List<ResolveInfo> packageApps = new ArrayList<>();
        Set<String> seenPackages = new HashSet<>();
        for (ResolveInfo app : apps) {
            String packageName = app.activityInfo.packageName;
            // seenPackages.add comes last, so a package is marked seen only after it passes the
            // other checks; it returns false for a repeat, which skips it.
            if (app.activityInfo.exported
                    && !context.getPackageName().equals(packageName)
                    && seenPackages.add(packageName)) {
                packageApps.add(app);
            }
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_send_app_picker, null);
        float density = context.getResources().getDisplayMetrics().density;
        View card = content.findViewById(R.id.send_app_card);
        // The card is 320dp wide but capped at the screen width minus 48dp; at density 3 on a
        // 1080px-wide screen that is min(960, 1080 - 144) = 936px.
        card.getLayoutParams().width =
                Math.min(Math.round(320 * density), context.getResources().getDisplayMetrics().widthPixels - Math.round(48 * density));
        GridView grid = content.findViewById(R.id.send_app_list);
        grid.setEmptyView(content.findViewById(R.id.send_app_empty));

        ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(context, R.layout.item_send_app, packageApps) {
            @NonNull
            @Override
            public View getView(int position, View convert, @NonNull ViewGroup parent) {
                // Reuses the recycled row when the grid passes one in, so only the icon and label
                // are set on each call.
                View row = convert != null ? convert : inflater.inflate(R.layout.item_send_app, parent, false);
                ResolveInfo app = getItem(position);
                ((ImageView) row.findViewById(R.id.send_app_icon)).setImageDrawable(app.loadIcon(pm));
                ((TextView) row.findViewById(R.id.send_app_name)).setText(app.loadLabel(pm));
                return row;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, itemView, position, id) -> {
            ResolveInfo app = adapter.getItem(position);
            listener.onAppSelected(app.activityInfo.packageName, app.loadLabel(pm).toString());
        });
        content.findViewById(R.id.send_app_cancel).setOnClickListener(v -> cancel.run());
        // The manual choice sends a null package with a generic label, which instructions turns
        // into the text telling the user to open the target app themselves.
        content.findViewById(R.id.send_app_manual).setOnClickListener(v -> listener.onAppSelected(null, "目标应用"));
        return content;
    }

    /**
     * The first paragraph depends on the choice: with a null package the user goes back to the
     * home screen and opens the app alone, otherwise appName is named. Fixed paragraphs about
     * holding the voice button and media volume always follow.
     */
    public static String instructions(@Nullable String packageName, String appName) {
        String firstParagraph = packageName == null
                ? "确认后将返回桌面，请自行打开目标应用，并选择要发送的聊天对象。"
                : "打开" + appName + "，选择要发送的聊天对象。";
        return firstParagraph + "\n\n"
                + "按住聊天中的语音键，会自动播放所选变声音频；播放完再松开发送。\n\n"
                + "请开启媒体音量。可在浮窗或返回本应用暂停/继续播放。";
    }
}
