/* Stand-in for the short-story content SDK (not the real SDK): a page of the SDK hosted as a fragment. */
package com.bytedance.sdk.nov;

import androidx.fragment.app.Fragment;

public interface INovWidget {
    Fragment getFragment();

    void destroy();

    /** false when the widget handled back itself (closed an open story) */
    boolean canBackPress();
}
