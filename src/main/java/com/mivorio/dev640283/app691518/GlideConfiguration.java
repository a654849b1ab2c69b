package com.mivorio.dev640283.app691518;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * A simple class for setting global Glide options. In this case we configure Glide for better image quality.
 */
public class GlideConfiguration implements GlideModule {
    /**
     * Prefer image quality over performance or image size.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 takes four bytes per pixel, twice RGB_565, so decoded images use more memory
        // in exchange for quality.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
