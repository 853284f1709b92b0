package io.dcloud.uniplugin.csj.ad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albedex.host.AppDriver;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/** The page's side of the ad tests: the app started through the host, CSJAdModule calls, the ads shown. */
abstract class AdPage {
    AppDriver app;

    @Before
    public void boot() {
        app = new AppDriver().boot();
    }

    /** Calls a CSJAdModule method with options as key, value pairs; answers its newest result. */
    JSONObject call(String method, Object... kv) {
        app.callModule("CSJAdModule", method, new JSONObject(attrs(kv)));
        return (JSONObject) app.last("CSJAdModule." + method);
    }

    int code(String method, Object... kv) {
        return call(method, kv).getIntValue("code");
    }

    static Map<String, Object> attrs(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    Map<?, ?> event(String name) {
        return (Map<?, ?>) app.last(name);
    }

    /** The ad block on the page showing this slot id (the ad SDK's view shows it), or null. */
    View ad(String slotId) {
        View text = find(app.top().getWindow().getDecorView(), slotId);
        return text == null ? null : (View) text.getParent();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The user closes the ad through its × control and picks a reason. */
    void dislike(View ad) {
        find(ad, "×").performClick();
        app.settle();
    }

    int px(int dp) {
        return (int) (dp * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density + 0.5f);
    }

    static void config(String appId) {
        TTAdSdk.init(RuntimeEnvironment.getApplication(), new TTAdConfig.Builder().appId(appId).build());
    }

    /** Leaves the ad SDK not ready, as after a start that failed. */
    void sdkDown() {
        config("");
        TTAdSdk.start(new TTAdSdk.Callback() {
            public void success() {
            }

            public void fail(int code, String msg) {
            }
        });
        app.settle();
    }
}
