package com.cymevo.DjArabOfflineMp3;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets the Glide builder to prefer ARGB_8888 decoding, four bytes per pixel with alpha.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Apply options to the builder.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
