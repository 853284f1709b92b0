package io.dcloud.uniplugin.drama;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albedex.host.AppDriver;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Predicate;

/** Test helpers: a DramaModule call's answer, and the views an activity shows. */
final class PageViews {
    private PageViews() {
    }

    static JSONObject call(AppDriver app, String method, String options) {
        app.callModule("DramaModule", method, JSON.parseObject(options));
        return (JSONObject) app.last("DramaModule." + method);
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The first shown view of this class under v, or null. */
    static <T extends View> T find(View v, Class<T> cls) {
        return cls.cast(first(v, cls::isInstance));
    }

    /** Whether a shown TextView under v has exactly this text. */
    static boolean shows(View v, String text) {
        return first(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText())) != null;
    }

    /** Whether a shown TextView of the top activity contains part. */
    static boolean shows(AppDriver app, String part) {
        return first(root(app.top()), x -> x instanceof TextView && ((TextView) x).getText().toString().contains(part)) != null;
    }

    private static View first(View v, Predicate<View> match) {
        if (!v.isShown()) return null;
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }
}
