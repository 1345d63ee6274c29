/*
 * Helpers for a horizontal voice list: orderedRoles decides item order, and bind wires paging
 * arrows to a RecyclerView found in a given root view. The arrows are enabled and dimmed from the
 * list's own scroll limits, rechecked after every scroll, every layout change and once after
 * binding.
 */
package com.example.zuizhongban.util;

import android.view.View;
import android.widget.Button;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;

import java.util.ArrayList;
import java.util.List;

public final class FloatingVoiceCarousel {
    private FloatingVoiceCarousel() {
    }

    public static List<MainBean> orderedRoles(List<MainBean> source) {
        // Works on a copy, so the caller's list is untouched; the first item whose nick matches
        // each fixed name moves to the front in that order, and all others keep their relative
        // order. Example: [a, ye, kiki, b] becomes [kiki, ye, a, b].
        List<MainBean> remaining = new ArrayList<>(source);
        List<MainBean> ordered = new ArrayList<>(source.size());
        String[] primaryOrder = {"kiki", "adxj", "ye", "ny1"};
        for (String nick : primaryOrder) {
            for (int i = 0; i < remaining.size(); i++) {
                if (nick.equals(remaining.get(i).getNick())) {
                    // Only the first match is moved; any later item with the same nick stays among
                    // the rest.
                    ordered.add(remaining.remove(i));
                    break;
                }
            }
        }
        ordered.addAll(remaining);
        return ordered;
    }

    public static void bind(View root) {
        RecyclerView recycler = root.findViewById(R.id.rv);
        View left = root.findViewById(R.id.voice_scroll_left);
        View right = root.findViewById(R.id.voice_scroll_right);
        setButtonAccessibility(left);
        setButtonAccessibility(right);
        Runnable updateArrows = () -> {
            updateArrow(left, recycler.canScrollHorizontally(-1));
            updateArrow(right, recycler.canScrollHorizontally(1));
        };
        // Each arrow scrolls by one full visible width, paging the list.
        left.setOnClickListener(v -> recycler.smoothScrollBy(-recycler.getWidth(), 0));
        right.setOnClickListener(v -> recycler.smoothScrollBy(recycler.getWidth(), 0));
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                updateArrows.run();
            }
        });
        recycler.addOnLayoutChangeListener((v, newLeft, newTop, newRight, newBottom, oldLeft, oldTop, oldRight, oldBottom) -> updateArrows.run());
        // Posted so the first check runs on a later turn of the main thread instead of during
        // bind.
        recycler.post(updateArrows);
    }

    private static void setButtonAccessibility(View button) {
        ViewCompat.setAccessibilityDelegate(button, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reports the arrow views to accessibility services as buttons.
                info.setClassName(Button.class.getName());
            }
        });
    }

    private static void updateArrow(View arrow, boolean enabled) {
        arrow.setEnabled(enabled);
        arrow.setAlpha(enabled ? 1f : 0.25f);
    }
}
