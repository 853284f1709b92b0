/* Stand-in for the uni-app host (not the real host): base of a native module. The host creates a
 * module once per page instance, sets mUniSDKInstance and passes the page activity's pause, resume
 * and destroy to it. */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
