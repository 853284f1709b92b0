/* Stand-in for the uni-app host (not the real host): the host's UniJSCallback, which carries a
 * result to the page that made the call. Public, since callers reach invokeAndKeepAlive by
 * reflection on its class. */
package io.dcloud.feature.uniapp.bridge;

import android.util.Log;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class PageJSCallback implements UniJSCallback {
    private static final String TAG = "PageJSCallback";
    private final UniSDKInstance mInstance;
    private final String mName;
    private boolean mSpent;

    public PageJSCallback(UniSDKInstance instance, String name) {
        mInstance = instance;
        mName = name;
    }

    @Override
    public void invoke(Object data) {
        deliver(data, false);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        deliver(data, true);
    }

    private void deliver(Object data, boolean keepAlive) {
        synchronized (this) {
            if (mSpent) {
                Log.w(TAG, "回调已失效，丢弃结果: " + mName + " " + data);
                return;
            }
            mSpent = !keepAlive;
        }
        mInstance.deliver("callback", mName, data);
    }
}
