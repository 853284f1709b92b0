/* Stand-in for the drama content SDK (not the real SDK): a page of the SDK the app hosts as a fragment. */
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

public interface IDJXWidget {
    Fragment getFragment();

    void destroy();

    /** false when the widget handled back itself (closed a page of its own) */
    boolean canBackPress();

    /** back to the widget's first item */
    void backRefresh();
}
