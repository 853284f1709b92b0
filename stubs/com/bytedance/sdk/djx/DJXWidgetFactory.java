/* Stand-in for the drama content SDK (not the real SDK): builds the SDK's pages as widgets. */
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;

public final class DJXWidgetFactory {
    public IDJXWidget createDraw(DJXWidgetDrawParams params) {
        DJXDrawFragment f = new DJXDrawFragment();
        f.params = params;
        return f;
    }

    public IDJXWidget createDramaHome(DJXWidgetDramaHomeParams params) {
        DJXHomeFragment f = new DJXHomeFragment();
        f.params = params;
        return f;
    }

    public IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams params) {
        DJXDetailFragment f = new DJXDetailFragment();
        f.params = params;
        return f;
    }
}
