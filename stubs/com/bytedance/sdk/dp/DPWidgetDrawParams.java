/* Stand-in for the small-video content SDK (not the real SDK): settings of a small-video feed widget. */
package com.bytedance.sdk.dp;

import android.view.View;

public class DPWidgetDrawParams {
    boolean hideClose, enableRefresh;
    View.OnClickListener closeListener;
    IDPDrawListener listener;

    public static DPWidgetDrawParams obtain() {
        return new DPWidgetDrawParams();
    }

    /** The stand-in's feed holds videos only. */
    public DPWidgetDrawParams drawContentType(int type) {
        return this;
    }

    /** Ads are not rebuilt: the feed holds no ad items. */
    public DPWidgetDrawParams adOffset(int offset) {
        return this;
    }

    /** onClose, when given, runs on a tap of the close control before the listener's onDPClose. */
    public DPWidgetDrawParams hideClose(boolean hide, View.OnClickListener onClose) {
        hideClose = hide;
        closeListener = onClose;
        return this;
    }

    /** true shows a refresh control */
    public DPWidgetDrawParams enableRefresh(boolean enable) {
        enableRefresh = enable;
        return this;
    }

    /** Videos have no running time in the stand-in, so no progress bar. */
    public DPWidgetDrawParams progressBarStyle(int style) {
        return this;
    }

    public DPWidgetDrawParams listener(IDPDrawListener listener) {
        this.listener = listener;
        return this;
    }
}
