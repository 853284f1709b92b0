/* Stand-in for the drama content SDK (not the real SDK): the drama home page, a list of the catalogue. */
package com.bytedance.sdk.djx;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.fragment.app.Fragment;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;
import java.util.List;

public class DJXHomeFragment extends Fragment implements IDJXWidget {
    private static final String TAG = "DJXHome";
    DJXWidgetDramaHomeParams params;
    private LinearLayout page;
    private ScrollView scroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        Context c = requireContext();
        FrameLayout root = new FrameLayout(c);
        root.setId(View.generateViewId());
        root.setBackgroundColor(Color.BLACK);
        if (params == null) return root;
        page = new LinearLayout(c);
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(c);
        if (params.showBackBtn) DJXViews.add(top, DJXViews.button(c, "返回", v -> requireActivity().onBackPressed()));
        DJXViews.add(top, DJXViews.text(c, "短剧剧场", 18));
        page.addView(top);
        LinearLayout list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(c);
        scroll.addView(list);
        page.addView(scroll);
        root.addView(page);
        DJXSdk.service().requestAllDrama(1, 0, false, new IDJXService.IDJXCallback<List<DJXDrama>>() {
            @Override
            public void onSuccess(List<DJXDrama> dramas, DJXOthers others) {
                for (DJXDrama d : dramas) {
                    list.addView(row(c, d));
                }
            }

            @Override
            public void onError(DJXError error) {
                Log.e(TAG, "加载剧场失败: " + error);
                list.addView(DJXViews.text(c, "加载失败: " + error.msg, 14));
            }
        });
        return root;
    }

    private View row(Context c, DJXDrama d) {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundColor(DJXViews.color(d.id));
        int p = DJXViews.dp(c, 12);
        row.setPadding(p, p, p, p);
        row.addView(DJXViews.text(c, d.title, 16));
        row.addView(DJXViews.text(c, d.type + " · 共" + d.total + "集 · " + (d.status == 0 ? "完结" : "更新中"), 12));
        row.setOnClickListener(v -> {
            if (page == null) return;
            if (params.listener != null) params.listener.onItemClick(d, DJXViews.data(d, d.index));
            DJXViews.openDetail(this, page, d, params.detailConfig);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = DJXViews.dp(c, 4);
        row.setLayoutParams(lp);
        return row;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void destroy() {
        page = null;
    }

    @Override
    public boolean canBackPress() {
        return page == null || !DJXViews.closeDetail(this, page);
    }

    @Override
    public void backRefresh() {
        if (scroll != null) scroll.scrollTo(0, 0);
    }
}
