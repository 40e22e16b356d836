// Stand-in for the module interface of the obfuscated Glide build that GlideConfiguration names;
// no registry serves that build. Only the member that GlideConfiguration implements.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
