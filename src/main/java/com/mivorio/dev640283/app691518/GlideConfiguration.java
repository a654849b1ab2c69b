package com.mivorio.dev640283.app691518;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * A simple class for setting global Glide options. In this case we configure Glide for better image quality.
 */
public class GlideConfiguration implements a {
    /**
     * Prefer image quality over performance or image size.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 takes four bytes per pixel, twice RGB_565, so decoded images use more memory
        // in exchange for quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
