/* Stand-in for the uni-app host (not the real host): a plug-in's app hook, named as hooksClass in
 * assets/dcloud_uniplugins.json and called by the host's Application at app start. */
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    /** Called in the app's main process. */
    void onCreate(Application application);

    /** Called instead of onCreate in any other process of the app. */
    void onSubProcessCreate(Application application);
}
