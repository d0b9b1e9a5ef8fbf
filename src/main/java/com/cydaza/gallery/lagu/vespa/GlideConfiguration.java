package com.cydaza.gallery.lagu.vespa;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration
        implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
