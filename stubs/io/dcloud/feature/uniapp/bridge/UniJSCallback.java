/* Stand-in for the uni-app host (not the real host): the page's callback handed to a module or
 * component method. invoke delivers one result and spends it; invokeAndKeepAlive keeps it. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
