/*
 * A Glide module that makes Glide prefer the ARGB_8888 decode format, giving full-colour bitmaps
 * at four bytes per pixel.
 */
package com.cymevo.DjArabOfflineMp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay as they are.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
