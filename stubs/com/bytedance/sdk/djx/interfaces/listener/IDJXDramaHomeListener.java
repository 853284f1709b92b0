/* Stand-in for the drama content SDK (not the real SDK): events of the drama home widget. */
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.model.DJXDrama;
import java.util.Map;

public abstract class IDJXDramaHomeListener {
    /** A drama of the home list was tapped; its detail opens next. */
    public void onItemClick(DJXDrama drama, Map<String, Object> params) {
    }
}
