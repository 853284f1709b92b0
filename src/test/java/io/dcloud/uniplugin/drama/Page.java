package io.dcloud.uniplugin.drama;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albedex.host.AppDriver;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Test helpers: a DramaModule call's answer, and whether the top activity shows a text. */
final class Page {
    private Page() {
    }

    static JSONObject call(AppDriver app, String method, String options) {
        app.callModule("DramaModule", method, JSON.parseObject(options));
        return (JSONObject) app.last("DramaModule." + method);
    }

    /** A shown text view of the top activity contains part. */
    static boolean shows(AppDriver app, String part) {
        return find(app.top().getWindow().getDecorView(), part);
    }

    private static boolean find(View v, String part) {
        if (!v.isShown()) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (find(((ViewGroup) v).getChildAt(i), part)) return true;
        }
        return false;
    }
}
