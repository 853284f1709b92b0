/* Stand-in for the uni-app host (not the real host): a component that holds other components' views
 * in its ViewGroup; the page's root is one. */
package io.dcloud.feature.uniapp.ui.component;

import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class AbsVContainer<T extends ViewGroup> extends UniComponent<T> {
    public AbsVContainer(UniSDKInstance instance, AbsVContainer<?> parent, AbsComponentData<?> data) {
        super(instance, parent, data);
    }
}
