/* Stand-in for the small-video content SDK (not the real SDK): a page of the SDK hosted as a fragment. */
package com.bytedance.sdk.dp;

import androidx.fragment.app.Fragment;

public interface IDPWidget {
    Fragment getFragment();

    void destroy();
}
