/*
 * Glide module that makes Glide prefer decoding images in ARGB_8888, four bytes per pixel with
 * alpha, and registers no components of its own.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration
        implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // No components of its own.
    }
}
