package com.example.zuizhongban.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Loads a picture (URL or path) into an ImageView with Glide. */
public final class ImageUtil {
    private ImageUtil() {
    }

    public static void setImage(String urlOrPath, ImageView target) {
        Glide.with(target.getContext()).load(urlOrPath).into(target);
    }
}
