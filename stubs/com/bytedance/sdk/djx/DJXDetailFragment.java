/* Stand-in for the drama content SDK (not the real SDK): a drama's detail page, episode by episode;
   episodes past the config's free count go through its unlock listener. */
package com.bytedance.sdk.djx;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DJXDetailFragment extends Fragment implements IDJXWidget {
    DJXWidgetDramaDetailParams params;
    private DJXDrama drama;
    private DJXDramaDetailConfig config;
    private int episode, freeSet;
    private final Set<Integer> unlocked = new HashSet<>();
    private boolean destroyed;
    private TextView episodeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        Context c = requireContext();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        root.setClickable(true); // a detail opened over a list keeps taps off it
        if (params == null) return root;
        config = params.config;
        IDJXDramaListener l = config == null ? null : config.listener;
        if (l != null) l.onDJXRequestStart();
        drama = DJXSdk.catalog().drama(params.dramaId);
        if (drama == null) {
            root.addView(DJXViews.text(c, "短剧不存在: " + params.dramaId, 16));
            if (l != null) l.onDJXRequestFail(-6, "短剧不存在", null);
            return root;
        }
        if (l != null) l.onDJXRequestSuccess(DJXViews.data(drama, params.index));
        freeSet = config == null ? drama.total : config.freeSet;
        LinearLayout video = new LinearLayout(c);
        video.setOrientation(LinearLayout.VERTICAL);
        video.setGravity(Gravity.CENTER);
        video.setBackgroundColor(DJXViews.color(drama.id));
        video.addView(DJXViews.text(c, drama.title, 20));
        episodeText = DJXViews.text(c, "", 16);
        video.addView(episodeText);
        root.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout controls = new LinearLayout(c);
        DJXViews.add(controls, DJXViews.button(c, "上一集", v -> play(episode - 1)));
        DJXViews.add(controls, DJXViews.button(c, "下一集", v -> play(episode + 1)));
        TextView favor = DJXViews.button(c, drama.isFavor ? "已收藏" : "收藏", null);
        favor.setOnClickListener(v -> DJXViews.favor(drama, episode, config, favor));
        DJXViews.add(controls, favor);
        root.addView(controls);
        play(Math.min(Math.max(params.index, 1), drama.total));
        return root;
    }

    private void play(int n) {
        if (destroyed || n < 1 || n > drama.total) return;
        if (n > freeSet && !unlocked.contains(n)) {
            unlock(n);
            return;
        }
        episode = n;
        drama.index = n;
        episodeText.setText("第" + n + "集 / 共" + drama.total + "集");
        DJXSdk.catalog().watched(drama.id, n);
        if (config != null && config.listener != null) config.listener.onDJXDramaSelect(drama, DJXViews.data(drama, n));
    }

    /** unlockFlowStart, then the episodes onConfirm names unlock (once per flow), then unlockFlowEnd. */
    private void unlock(int n) {
        IDJXDramaUnlockListener unlocker = config == null ? null : config.unlockListener;
        episodeText.setText("第" + n + "集未解锁");
        if (unlocker == null) return;
        drama.index = n; // the episode asked for, while the flow runs
        Map<String, Object> data = DJXViews.data(drama, n);
        boolean[] answered = {false};
        unlocker.unlockFlowStart(drama, info -> DJXSdk.post(() -> {
            if (answered[0] || destroyed) return;
            answered[0] = true;
            boolean ok = info != null && !info.cancel && info.lockSet > 0;
            if (ok) {
                for (int i = n; i < n + info.lockSet && i <= drama.total; i++) unlocked.add(i);
                if (config.listener != null) config.listener.onDJXDramaUnlock(drama, data);
            }
            unlocker.unlockFlowEnd(drama, ok ? null : IDJXDramaUnlockListener.UnlockErrorStatus.UNLOCK_CANCEL, data);
            if (ok) play(n);
            else drama.index = episode;
        }), data);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    @Override
    public boolean canBackPress() {
        return true;
    }

    @Override
    public void backRefresh() {
        if (drama != null) play(1);
    }
}
