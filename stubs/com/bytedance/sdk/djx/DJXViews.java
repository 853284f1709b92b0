/* Stand-in for the drama content SDK (not the real SDK): plain views and controls its pages share. */
package com.bytedance.sdk.djx;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import java.util.HashMap;
import java.util.Map;

final class DJXViews {
    private static final String TAG = "DJXViews";
    private static final int WRAP = FrameLayout.LayoutParams.WRAP_CONTENT;

    private DJXViews() {
    }

    static TextView text(Context c, String s, float sp) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Color.WHITE);
        return t;
    }

    static TextView button(Context c, String s, View.OnClickListener onClick) {
        TextView t = text(c, s, 15);
        int p = dp(c, 10);
        t.setPadding(p, p / 2, p, p / 2);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundColor(0x66000000);
        t.setOnClickListener(onClick);
        return t;
    }

    /** adds v to a column or row with a gap before it */
    static void add(LinearLayout parent, View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lp.setMargins(dp(parent.getContext(), 6), dp(parent.getContext(), 6), 0, 0);
        parent.addView(v, lp);
    }

    static FrameLayout.LayoutParams at(int gravity) {
        return new FrameLayout.LayoutParams(WRAP, WRAP, gravity);
    }

    static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density);
    }

    /** the solid block standing for a drama's video */
    static int color(long id) {
        return Color.HSVToColor(new float[]{(id * 47) % 360, 0.5f, 0.4f});
    }

    static Map<String, Object> data(DJXDrama d, int episode) {
        Map<String, Object> m = new HashMap<>();
        m.put("drama_id", d.id);
        m.put("title", d.title);
        m.put("episode", episode);
        return m;
    }

    /** Opens the drama's detail over host's page (host's root view holds it), page hidden below. */
    static void openDetail(Fragment host, View page, DJXDrama d, DJXDramaDetailConfig config) {
        DJXDetailFragment f = new DJXDetailFragment();
        f.params = DJXWidgetDramaDetailParams.obtain(d.id, Math.max(d.index, 1), config);
        host.getChildFragmentManager().beginTransaction()
                .add(host.requireView().getId(), f).addToBackStack(null).commitAllowingStateLoss();
        page.setVisibility(View.GONE);
    }

    /** Closes a detail opened by openDetail; false when none was open. */
    static boolean closeDetail(Fragment host, View page) {
        if (!host.isAdded() || host.getChildFragmentManager().getBackStackEntryCount() == 0) return false;
        host.getChildFragmentManager().popBackStack();
        page.setVisibility(View.VISIBLE);
        return true;
    }

    /** The favourite control: asks the router's onLogin first and toggles only on true. */
    static void favor(DJXDrama d, int episode, DJXDramaDetailConfig config, TextView button) {
        IDJXService.IDJXCallback<Object> done = new IDJXService.IDJXCallback<Object>() {
            @Override
            public void onSuccess(Object data, DJXOthers others) {
                d.isFavor = ((DJXDrama) data).isFavor;
                button.setText(d.isFavor ? "已收藏" : "收藏");
                if (config != null && config.listener != null) config.listener.onDJXDramaFavor(d);
            }

            @Override
            public void onError(DJXError error) {
                Log.e(TAG, "收藏失败: " + error);
            }
        };
        IDJXService.IDJXCallback<Boolean> login = new IDJXService.IDJXCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ok, DJXOthers others) {
                if (Boolean.TRUE.equals(ok)) DJXSdk.service().favorDrama(d.id, episode, !d.isFavor, done);
                else Log.d(TAG, "未登录，不收藏: " + d.title);
            }

            @Override
            public void onError(DJXError error) {
                Log.e(TAG, "登录失败: " + error);
            }
        };
        IDJXRouter router = DJXSdk.router();
        if (router == null) login.onSuccess(true, null);
        else router.onLogin(login);
    }
}
