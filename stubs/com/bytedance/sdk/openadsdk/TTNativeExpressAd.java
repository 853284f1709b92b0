/* Stand-in for the ad SDK (not the real SDK): a banner express ad. Its view stays blank until render()
   (onRenderSuccess with its size in dp) and shows (onAdShow) once it is rendered and attached. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * render() here always ends in onRenderSuccess and never calls onRenderFail, which the real SDK
 * calls when an express ad fails to render.
 */
public class TTNativeExpressAd extends StandInAd {
    private ExpressAdInteractionListener listener;
    private boolean rendered;

    TTNativeExpressAd(Context context, AdSlot slot) {
        super(context, slot, "banner", 300);
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislike = callback;
    }

    public View getExpressAdView() {
        View view = view();
        if (!rendered) {
            view.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public void render() {
        View view = view();
        later(() -> {
            rendered = true;
            view.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onRenderSuccess(view, widthDp(), heightDp());
            }
            if (view.isAttachedToWindow()) {
                onShow();
            }
        });
    }

    @Override
    void onShow() {
        if (listener != null && rendered) {
            listener.onAdShow(view(), 0);
        }
    }

    @Override
    void onClick() {
        if (listener != null) {
            listener.onAdClicked(view(), 0);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
