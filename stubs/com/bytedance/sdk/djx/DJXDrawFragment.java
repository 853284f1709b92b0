/* Stand-in for the drama content SDK (not the real SDK): the draw feed page, one drama at a time. */
package com.bytedance.sdk.djx;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DJXDrawFragment extends Fragment implements IDJXWidget {
    DJXWidgetDrawParams params;
    private final List<DJXDrama> feed = new ArrayList<>();
    private int pos;
    private FrameLayout page, item;
    private TextView state, like, favor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        Context c = requireContext();
        FrameLayout root = new FrameLayout(c);
        root.setId(View.generateViewId());
        root.setBackgroundColor(Color.BLACK);
        if (params == null) return root;
        page = new FrameLayout(c);
        item = new FrameLayout(c);
        page.addView(item);
        LinearLayout bar = new LinearLayout(c);
        bar.setOrientation(LinearLayout.VERTICAL);
        DJXViews.add(bar, DJXViews.button(c, "下一个", v -> move(pos + 1)));
        like = DJXViews.button(c, "点赞", v -> like.setText("点赞".contentEquals(like.getText()) ? "已赞" : "点赞"));
        if (!params.hideLikeButton) DJXViews.add(bar, like);
        favor = DJXViews.button(c, "收藏", v -> {
            if (!feed.isEmpty()) DJXViews.favor(feed.get(pos), feed.get(pos).index, params.detailConfig, favor);
        });
        if (!params.hideFavorButton) DJXViews.add(bar, favor);
        if (!params.hideDramaEnter) DJXViews.add(bar, DJXViews.button(c, "看全集", v -> enter()));
        page.addView(bar, DJXViews.at(Gravity.BOTTOM | Gravity.END));
        if (!params.hideClose) page.addView(DJXViews.button(c, "×", v -> close()), DJXViews.at(Gravity.TOP | Gravity.END));
        root.addView(page);
        load();
        return root;
    }

    private void load() {
        IDJXDrawListener l = params.listener;
        if (l != null) l.onDJXRequestStart();
        DJXSdk.post(() -> {
            if (page == null) return;
            if (!DJXSdk.isStartSuccess()) {
                if (l != null) l.onDJXRequestFail(-3, "短剧SDK未启动", null);
                return;
            }
            feed.clear();
            feed.addAll(params.drawChannelType == 1 ? DJXSdk.catalog().recommended() : DJXSdk.catalog().all());
            for (int i = 0; i < feed.size(); i++) {
                if (feed.get(i).id == params.topDramaId) feed.add(0, feed.remove(i));
            }
            if (l != null) l.onDJXRequestSuccess(Collections.singletonMap("count", feed.size()));
            if (!feed.isEmpty()) show(0);
        });
    }

    private void show(int i) {
        pos = i;
        DJXDrama d = feed.get(i);
        Context c = item.getContext();
        item.removeAllViews();
        item.setBackgroundColor(DJXViews.color(d.id));
        if (!params.hideChannelName) item.addView(DJXViews.text(c, params.drawChannelType == 1 ? "推荐" : "剧场", 14), DJXViews.at(Gravity.TOP | Gravity.START));
        if (!params.hideDramaInfo) item.addView(DJXViews.text(c, d.title + "\n第" + d.index + "集 · " + d.type, 16), DJXViews.at(Gravity.BOTTOM | Gravity.START));
        state = DJXViews.text(c, isResumed() ? "播放中" : "已暂停", 12);
        item.addView(state, DJXViews.at(Gravity.CENTER));
        like.setText("点赞");
        favor.setText(d.isFavor ? "已收藏" : "收藏");
        if (params.listener != null) {
            View custom = params.listener.createCustomView(item, DJXViews.data(d, d.index));
            if (custom != null) item.addView(custom);
        }
    }

    private void move(int i) {
        if (feed.isEmpty()) return;
        IDJXDrawListener l = params.listener;
        if (l != null) l.onPageScrollStateChanged(1);
        show(i % feed.size());
        if (l != null) l.onPageScrollStateChanged(0);
    }

    private void enter() {
        if (feed.isEmpty()) return;
        DJXDrama d = feed.get(pos);
        if (params.detailConfig != null && params.detailConfig.listener != null) params.detailConfig.listener.onDJXDramaEnter(d);
        DJXViews.openDetail(this, page, d, params.detailConfig);
    }

    private void close() {
        if (params.closeListener != null) params.closeListener.onClick(page);
        if (params.listener != null) params.listener.onDJXClose();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (state != null) state.setText("播放中");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (state != null) state.setText("已暂停");
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void destroy() {
        feed.clear();
        page = null;
    }

    @Override
    public boolean canBackPress() {
        return page == null || !DJXViews.closeDetail(this, page);
    }

    @Override
    public void backRefresh() {
        if (page != null && !feed.isEmpty()) show(0);
    }
}
