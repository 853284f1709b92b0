/* Stand-in for the small-video content SDK (not the real SDK): builds the small-video feed widget. */
package com.bytedance.sdk.dp;

public final class DPWidgetFactory {
    public IDPWidget createDraw(DPWidgetDrawParams params) {
        DPDrawFragment f = new DPDrawFragment();
        f.params = params;
        return f;
    }
}
