/* Stand-in for the small-video content SDK (not the real SDK): the small-video feed page over the
   videos.json file shipped beside it, one video at a time. */
package com.bytedance.sdk.dp;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import org.json.JSONArray;
import org.json.JSONObject;

public class DPDrawFragment extends Fragment implements IDPWidget {
    private static final String TAG = "DPDraw";
    DPWidgetDrawParams params;
    private final List<Map<String, Object>> feed = new ArrayList<>();
    private int pos = -1;
    private boolean paused;
    private FrameLayout item;
    private TextView like;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        Context c = requireContext();
        FrameLayout root = new FrameLayout(c);
        root.setBackgroundColor(Color.BLACK);
        if (params == null || params.listener == null) return root;
        item = new FrameLayout(c);
        root.addView(item);
        LinearLayout bar = new LinearLayout(c);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.addView(button(c, "下一个", v -> {
            if (!feed.isEmpty()) show((pos + 1) % feed.size());
        }));
        like = button(c, "点赞", v -> {
            if (pos < 0) return;
            boolean liked = "点赞".contentEquals(like.getText());
            like.setText(liked ? "已赞" : "点赞");
            params.listener.onDPClickLike(liked, feed.get(pos));
        });
        bar.addView(like);
        if (params.enableRefresh) bar.addView(button(c, "刷新", v -> load(true)));
        root.addView(bar, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        if (!params.hideClose) {
            root.addView(button(c, "×", v -> {
                if (params.closeListener != null) params.closeListener.onClick(v);
                params.listener.onDPClose();
            }), new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        }
        load(false);
        return root;
    }

    private static TextView button(Context c, String s, View.OnClickListener onClick) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(15);
        t.setTextColor(Color.WHITE);
        t.setBackgroundColor(0x66000000);
        t.setPadding(24, 12, 24, 12);
        t.setOnClickListener(onClick);
        return t;
    }

    private void load(boolean refresh) {
        IDPDrawListener l = params.listener;
        l.onDPRequestStart(null);
        DPSdk.post(() -> {
            if (item == null) return;
            IDPPrivacyController privacy = DPSdk.config == null ? null : DPSdk.config.privacyController;
            if (!DPSdk.isStartSuccess() || privacy != null && privacy.isTeenagerMode()) {
                l.onDPRequestFail(-1, DPSdk.isStartSuccess() ? "青少年模式下不提供小视频" : "小视频SDK未启动", null);
                return;
            }
            feed.clear();
            // Reads the videos.json file packaged beside this class on every load, so each refresh
            // gives the same list, unlike the real SDK, whose feed comes from its service.
            try (InputStream in = DPDrawFragment.class.getResourceAsStream("videos.json")) {
                JSONArray a = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    Map<String, Object> m = new HashMap<>();
                    m.put("group_id", o.getLong("group_id"));
                    m.put("title", o.getString("title"));
                    m.put("author", o.getString("author"));
                    feed.add(m);
                }
            } catch (Exception e) {
                Log.e(TAG, "读取小视频失败", e);
                l.onDPRequestFail(-3, "读取小视频失败", null);
                return;
            }
            l.onDPRequestSuccess(new ArrayList<>(feed));
            pos = -1;
            show(0);
            if (refresh) l.onDPRefreshFinish();
        });
    }

    private void show(int i) {
        IDPDrawListener l = params.listener;
        if (pos >= 0 && pos != i) {
            l.onDPVideoOver(feed.get(pos));
            l.onDPPageChange(i);
        }
        pos = i;
        Map<String, Object> v = feed.get(i);
        item.removeAllViews();
        // A tinted block with the title and author stands for the video, where the real feed plays
        // it; the hue turns 67 degrees for each index, e.g. index 2 gives 134.
        item.setBackgroundColor(Color.HSVToColor(new float[]{(i * 67) % 360, 0.5f, 0.4f}));
        TextView info = button(item.getContext(), v.get("title") + "\n@" + v.get("author"), null);
        info.setClickable(false);
        item.addView(info, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
        like.setText("点赞");
        l.onDPVideoPlay(v);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pos >= 0 && !paused) {
            paused = true;
            params.listener.onDPVideoPause(feed.get(pos));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pos >= 0 && paused) {
            paused = false;
            params.listener.onDPVideoContinue(feed.get(pos));
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void destroy() {
        feed.clear();
        pos = -1;
        item = null;
    }
}
