// Stand-in for the builder of the obfuscated Glide build that GlideConfiguration names; no
// registry serves that build. Only the decode format field that GlideConfiguration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
