/* Stand-in for the drama content SDK (not the real SDK): events of the drama draw feed widget. */
package com.bytedance.sdk.djx.interfaces.listener;

import android.view.View;
import android.view.ViewGroup;
import java.util.Map;

public abstract class IDJXDrawListener {
    /** Called for every item shown; the view returned is laid over the item. */
    public View createCustomView(ViewGroup container, Map<String, Object> data) {
        return null;
    }

    /** 1 while moving to another item, 0 once it settled. */
    public void onPageScrollStateChanged(int state) {
    }

    public void onDJXClose() {
    }

    public void onDJXRequestStart() {
    }

    public void onDJXRequestFail(int code, String msg, Map<?, ?> map) {
    }

    public void onDJXRequestSuccess(Map<?, ?> map) {
    }

    /** Ads are not rebuilt: the stand-in never calls this. */
    public void onDJXAdShow(Map<?, ?> map) {
    }

    /** Ads are not rebuilt: the stand-in never calls this. */
    public void onDJXAdClick(Map<?, ?> map) {
    }
}
