package com.example.zuizhongban.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public final class ImageUtil {
    private ImageUtil() {
    }

    /** Loads an image URL or file path into the view (Glide). */
    public static void setImage(String urlOrPath, ImageView target) {
        Glide.with(target).load(urlOrPath).into(target);
    }
}
