/*
 * Binds the send dialog's choice grid: the two fixed shortcuts and a trailing other-apps entry get
 * click handlers, and each package stored by SendAppPreferences that still resolves and has a
 * launch intent is inflated as a removable item between them. A ConstraintLayout Flow orders the
 * items by a list of view ids that bind builds and each remove handler later edits, so that list
 * and the grid's children must change together. Stored packages that are uninstalled or not
 * launchable are pruned from preferences while binding.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.zuizhongban.R;

import java.util.ArrayList;
import java.util.List;

/** Fixed container for Wechat, QQ, and the user-selected system app. */
public final class SendAppChoices {
    private SendAppChoices() {
    }

    /**
     * The fixed shortcuts report their package and label straight to listener, while otherApps is
     * only run, so opening the full picker is left to the caller.
     */
    public static void bind(View root, SendAppPicker.OnAppSelectedListener listener, Runnable otherApps) {
        Context context = root.getContext();
        root.findViewById(R.id.ll_wechat).setOnClickListener(v -> listener.onAppSelected("com.tencent.mm", "微信"));
        root.findViewById(R.id.ll_qq)
                .setOnClickListener(v -> listener.onAppSelected("com.tencent.mobileqq", "QQ"));
        root.findViewById(R.id.ll_other_apps).setOnClickListener(v -> otherApps.run());

        ConstraintLayout grid = root.findViewById(R.id.send_choices_grid);
        Flow flow = root.findViewById(R.id.send_choices_flow);
        // Starts with the two fixed ids, custom items are appended in stored order, and the
        // other-apps id goes last; with two stored apps the Flow order is fixed, fixed, custom,
        // custom, other.
        List<Integer> orderedIds = new ArrayList<>();
        orderedIds.add(R.id.ll_wechat);
        orderedIds.add(R.id.ll_qq);

        PackageManager packageManager = context.getPackageManager();
        for (String packageName : SendAppPreferences.getPackages(context)) {
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                // An installed package with no launch intent cannot be opened, so it is dropped
                // from preferences instead of being shown.
                if (packageManager.getLaunchIntentForPackage(packageName) == null) {
                    SendAppPreferences.remove(context, packageName);
                    continue;
                }
                String appName = appInfo.loadLabel(packageManager).toString();
                View item = LayoutInflater.from(context).inflate(R.layout.item_send_shortcut, grid, false);
                // Flow references children by id, so each inflated item needs its own distinct id
                // before it is added.
                item.setId(View.generateViewId());
                item.setTag(packageName);
                ((ImageView) item.findViewById(R.id.send_app_icon)).setImageDrawable(appInfo.loadIcon(packageManager));
                ((TextView) item.findViewById(R.id.send_app_name)).setText(appName);
                View sendTarget = item.findViewById(R.id.send_app_target);
                sendTarget.setContentDescription("选择" + appName + "发送");
                sendTarget.setOnClickListener(v -> listener.onAppSelected(packageName, appName));
                View remove = item.findViewById(R.id.send_app_remove);
                remove.setContentDescription("从发送弹窗移除" + appName);
                remove.setOnClickListener(v -> {
                    SendAppPreferences.remove(context, packageName);
                    // Removes by Integer value rather than by index; dropping the id, removing the
                    // view and then resetting the Flow ids keeps the remaining items in their
                    // order.
                    orderedIds.remove(Integer.valueOf(item.getId()));
                    grid.removeView(item);
                    updateFlow(flow, orderedIds);
                });
                grid.addView(item);
                orderedIds.add(item.getId());
            } catch (PackageManager.NameNotFoundException ignored) {
                SendAppPreferences.remove(context, packageName);
            }
        }
        orderedIds.add(R.id.ll_other_apps);
        updateFlow(flow, orderedIds);
    }

    /**
     * Copies the boxed id list into the int array that Flow takes, and requestLayout makes the new
     * order take effect.
     */
    private static void updateFlow(Flow flow, List<Integer> ids) {
        int[] array = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            array[i] = ids.get(i);
        }
        flow.setReferencedIds(array);
        flow.requestLayout();
    }
}
