// Stand-in for Glide's obfuscated builder class com.bumptech.glide.f_2 (no counterpart in the Glide
// 3.7.0 jar): holds the decode format that GlideConfiguration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    public DecodeFormat g;
}
