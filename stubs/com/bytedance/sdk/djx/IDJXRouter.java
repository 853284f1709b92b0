/* Stand-in for the drama content SDK (not the real SDK): the app's answer to the SDK's login requests. */
package com.bytedance.sdk.djx;

public interface IDJXRouter {
    /** Asked before a favourite: answer onSuccess(true) to go on, onSuccess(false) to stop. */
    void onLogin(IDJXService.IDJXCallback<Boolean> callback);
}
