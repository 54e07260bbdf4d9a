/*
 * Stores DecodeFormat.PREFER_ARGB_8888 in the builder's g field, so Glide prefers 32-bit ARGB
 * decoding.
 */
package com.brametix.ringtonesmotorola;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
