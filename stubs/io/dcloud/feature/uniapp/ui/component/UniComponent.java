/* Stand-in for the uni-app host (not the real host): base of a native component. The host builds it,
 * creates its host view through initComponentHostView, and fireEvent reaches the page. */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;
    private final AbsComponentData<?> mData;
    private T mHost;

    public UniComponent(UniSDKInstance instance, AbsVContainer<?> parent, AbsComponentData<?> data) {
        mUniSDKInstance = instance;
        mData = data;
    }

    protected abstract T initComponentHostView(Context context);

    /** Host side: builds the host view once. */
    public T createHostView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
        return mHost;
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mUniSDKInstance.getContext();
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.deliver("event", mData.getRef() + "." + type, params);
    }

    public void destroy() {
    }
}
