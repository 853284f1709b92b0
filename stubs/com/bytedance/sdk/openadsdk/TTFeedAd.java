/* Stand-in for the ad SDK (not the real SDK): a feed ad, always express. render() answers
   onRenderSuccess with the slot's size in dp; onAdShow when its view is attached. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

/**
 * render() here always ends in onRenderSuccess, while the real SDK can answer onRenderFail;
 * isExpress is fixed at true rather than following the loaded ad.
 */
public class TTFeedAd extends StandInAd {
    private MediationExpressRenderListener listener;

    TTFeedAd(Context context, AdSlot slot) {
        super(context, slot, "feed", 500);
    }

    public MediationNativeManager getMediationManager() {
        return new MediationNativeManager() {
            @Override
            public boolean isExpress() {
                return true;
            }

            @Override
            public MediationAdEcpmInfo getShowEcpm() {
                return showEcpm();
            }
        };
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        this.listener = listener;
    }

    public void render() {
        View view = view();
        later(() -> {
            if (listener != null) {
                listener.onRenderSuccess(view, widthDp(), heightDp(), true);
            }
        });
    }

    public View getAdView() {
        return view();
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislike = callback;
    }

    @Override
    void onShow() {
        if (listener != null) {
            listener.onAdShow();
        }
    }

    @Override
    void onClick() {
        if (listener != null) {
            listener.onAdClick();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
