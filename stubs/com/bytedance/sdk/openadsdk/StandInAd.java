/* Stand-in for the ad SDK (not the real SDK): what every ad shares. An ad has its slot, its own request id
   and eCPM; its view is a solid block showing 广告 and the slot id at the accepted size, with a × control
   that runs the dislike flow; attaching the view shows the ad. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

import java.util.UUID;

abstract class StandInAd {
    final Context context;
    final AdSlot slot;
    private final String kind;
    private final String ecpm;
    private final String requestId = UUID.randomUUID().toString();
    boolean shown;
    private boolean destroyed;
    private View view;
    TTAdDislike.DislikeInteractionCallback dislike;

    /** kind names the ad's type in its eCPM data; ecpm is its price in fen per thousand shows. */
    StandInAd(Context context, AdSlot slot, String kind, int ecpm) {
        this.context = context;
        this.slot = slot;
        this.kind = kind;
        this.ecpm = String.valueOf(ecpm);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Runs r on the main looper unless the ad is destroyed by then. */
    void later(Runnable r) {
        post(() -> {
            if (!destroyed) {
                r.run();
            }
        });
    }

    void destroy() {
        destroyed = true;
    }

    MediationAdEcpmInfo showEcpm() {
        return shown && !destroyed ? new MediationAdEcpmInfo(slot.codeId, requestId, ecpm, kind) : null;
    }

    MediationRewardManager rewardManager() {
        return new MediationRewardManager() {
            @Override
            public MediationAdEcpmInfo getShowEcpm() {
                return showEcpm();
            }

            @Override
            public void destroy() {
                StandInAd.this.destroy();
            }
        };
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    float widthDp() {
        return slot.expressWidth > 0 ? slot.expressWidth : slot.imageWidth / density();
    }

    /** An adaptive height (0) is a quarter of the width. */
    float heightDp() {
        if (slot.expressHeight > 0) {
            return slot.expressHeight;
        }
        return slot.imageHeight > 0 ? slot.imageHeight / density() : widthDp() / 4;
    }

    View view() {
        if (view == null) {
            FrameLayout block = new FrameLayout(context);
            block.setBackgroundColor(0xFF3D6FB6);
            block.setLayoutParams(new ViewGroup.LayoutParams(Math.round(widthDp() * density()), Math.round(heightDp() * density())));
            text(block, "广告", Gravity.CENTER);
            text(block, slot.codeId, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            text(block, "×", Gravity.TOP | Gravity.END).setOnClickListener(v -> {
                TTAdDislike.DislikeInteractionCallback callback = dislike;
                if (callback != null) {
                    later(callback::onShow);
                    later(() -> callback.onSelected(0, "不感兴趣", false));
                }
            });
            block.setOnClickListener(v -> later(this::onClick));
            block.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    shown = true;
                    later(StandInAd.this::onShow);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            view = block;
        }
        return view;
    }

    private TextView text(FrameLayout block, String text, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(12, 6, 12, 6);
        block.addView(view, new FrameLayout.LayoutParams(-2, -2, gravity));
        return view;
    }

    /** The view was attached to a window. */
    void onShow() {
    }

    /** The block was tapped. */
    void onClick() {
    }
}
