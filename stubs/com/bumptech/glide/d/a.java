// Stand-in for Glide's obfuscated module interface com.bumptech.glide.d.a (no counterpart in the
// Glide 3.7.0 jar): the options hook GlideConfiguration implements. Nothing calls it.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);
}
