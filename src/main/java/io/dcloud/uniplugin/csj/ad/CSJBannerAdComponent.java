/*
 * Shows an express banner ad inside a uni-app page as a native component whose host view is a
 * FrameLayout. The page sets width and height props, and setting adId starts loadAd. loadAd polls
 * the ad SDK's readiness on a main-looper handler, builds an AdSlot from the stored sizes and
 * requests a banner. On success the first returned ad gets its listeners bound, is rendered, and
 * its view is swapped into the container. Each outcome reaches the page as an onAdLoad, onAdShow,
 * onAdClick, onAdDislike or onAdError event, and destroy() cancels pending retries and releases
 * the held ad.
 */
package io.dcloud.uniplugin.csj.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniComponentProp;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 穿山甲Banner广告原生组件
 * 用于在uni-app页面中展示Banner广告
 */
public class CSJBannerAdComponent extends UniComponent<FrameLayout> {

    private static final String TAG = "CSJBannerAdComponent";
    /**
     * With RETRY_DELAY, the readiness wait lasts at most 10 × 500 ms = 5 seconds before onAdError
     * is fired.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private static final int RETRY_DELAY = 500;
    
    private FrameLayout mContainer;
    private String mAdId;
    /**
     * Stored in dp; any value of zero or less makes loadAd fall back to the screen width.
     */
    private int mAdWidth = 0;   // 默认使用屏幕宽度
    /**
     * Any value of zero or less is sent to the SDK as 0.
     */
    private int mAdHeight = 0;  // 默认自适应高度
    private TTAdNative mTTAdNative;
    /**
     * Null until the first successful load, and null again after destroy().
     */
    private TTNativeExpressAd mBannerAd;
    /**
     * Counts readiness polls for the current wait and is reset to 0 only once the SDK is ready, so
     * after a timeout it stays at MAX_RETRY_COUNT and a later setAdId fails at once unless the SDK
     * has become ready.
     */
    private int mRetryCount = 0;
    /**
     * Set by destroy() so that an ad response arriving later is released instead of shown.
     */
    private boolean mDestroyed;
    /**
     * Bound to the main looper, so the delayed loadAd retries run on the UI thread; destroy()
     * clears everything queued on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public CSJBannerAdComponent(UniSDKInstance instance, AbsVContainer absVContainer, AbsComponentData basicComponentData) {
        super(instance, absVContainer, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // 创建容器
        mContainer = new FrameLayout(context);
        mContainer.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        
        // 初始化广告SDK
        if (context instanceof Activity) {
            // Only an Activity context gets an AdNative; otherwise mTTAdNative stays null and
            // every loadAd reports onAdError with code -1.
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
            Log.d(TAG, "Banner广告组件初始化成功");
        } else {
            Log.e(TAG, "Context不是Activity，无法创建AdNative");
        }
        
        return mContainer;
    }

    // 广告位ID
    @UniComponentProp(name = "adId")
    public void setAdId(String adId) {
        mAdId = adId;
        Log.d(TAG, "✅ 设置广告位ID: " + adId);
        
        if (mAdId != null && !mAdId.isEmpty()) {
            // Only this prop starts a load, so width and height must be set before adId to apply;
            // a later size change takes effect only when adId is set again.
            loadAd();
        }
    }

    // 广告宽度（dp）
    @UniComponentProp(name = "width")
    public void setWidth(String width) {
        try {
            // A non-numeric or null value throws NumberFormatException, which is caught and leaves
            // the previous width in place.
            mAdWidth = Integer.parseInt(width);
            Log.d(TAG, "✅ 设置广告宽度: " + width + "dp");
        } catch (NumberFormatException e) {
            Log.e(TAG, "❌ 宽度格式错误: " + width);
        }
    }

    // 广告高度（dp）
    @UniComponentProp(name = "height")
    public void setHeight(String height) {
        try {
            // Same parsing rule as setWidth: bad input keeps the previous height.
            mAdHeight = Integer.parseInt(height);
            Log.d(TAG, "✅ 设置广告高度: " + height + "dp");
        } catch (NumberFormatException e) {
            Log.e(TAG, "❌ 高度格式错误: " + height);
        }
    }

    /**
     * 加载Banner广告
     */
    private void loadAd() {
        if (mTTAdNative == null) {
            Log.e(TAG, "AdNative未初始化");
            fireEvent("onAdError", createEventData(-1, "SDK未初始化"));
            return;
        }

        if (mAdId == null || mAdId.isEmpty()) {
            Log.e(TAG, "广告位ID为空");
            fireEvent("onAdError", createEventData(-1, "广告位ID为空"));
            return;
        }
        
        // 检查SDK是否已初始化完成，如果没有则延迟重试
        if (!TTAdSdk.isSdkReady()) {
            Log.w(TAG, "⚠️ SDK尚未就绪，等待SDK初始化完成... (重试次数: " + mRetryCount + "/" + MAX_RETRY_COUNT + ")");
            
            // Each retry re-runs all of loadAd, including the null checks, after RETRY_DELAY ms.
            if (mRetryCount < MAX_RETRY_COUNT) {
                mRetryCount++;
                mHandler.postDelayed(() -> loadAd(), RETRY_DELAY);
                return;
            } else {
                Log.e(TAG, "❌ SDK初始化超时，已达到最大重试次数");
                fireEvent("onAdError", createEventData(-1, "SDK初始化超时"));
                return;
            }
        }
        
        // 重置重试计数器
        mRetryCount = 0;
        Log.d(TAG, "✅ SDK已就绪，开始加载广告");

        Context context = getHostView().getContext();
        
        // 将像素转换为dp
        float density = context.getResources().getDisplayMetrics().density;
        // Screen width in dp, truncated: 1080 px at density 2.75 gives 392.7, which is stored as
        // 392.
        int screenWidth = (int) (context.getResources().getDisplayMetrics().widthPixels / density);
        
        // 使用设置的尺寸或默认值
        int width = mAdWidth > 0 ? mAdWidth : screenWidth;
        // When no height was set, the SDK receives the width and a height of 0.
        int height = mAdHeight > 0 ? mAdHeight : 0;

        Log.d(TAG, "========== 加载Banner广告 ==========");
        Log.d(TAG, "广告位ID: " + mAdId);
        Log.d(TAG, "尺寸: " + width + "dp x " + height + "dp");

        // 构建广告请求
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mAdId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(width, height)
                .build();

        // 加载Banner广告
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "Banner广告加载失败: code=" + code + ", msg=" + message);
                // The SDK's own code and message are forwarded unchanged to the page.
                fireEvent("onAdError", createEventData(code, message));
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    Log.e(TAG, "Banner广告列表为空");
                    fireEvent("onAdError", createEventData(-1, "广告列表为空"));
                    return;
                }

                // Only the first returned ad is used and the rest are ignored. The previous ad is
                // destroyed when the new one replaces it, and an ad that arrives after destroy() is
                // released at once.
                if (mBannerAd != null) {
                    mBannerAd.destroy();
                }
                if (mDestroyed) {
                    ads.get(0).destroy();
                    return;
                }
                mBannerAd = ads.get(0);
                
                // 设置广告交互监听
                bindAdListener(mBannerAd);
                // A render failure arrives later through onRenderFail as onAdError, while onAdLoad
                // below fires whatever the render outcome.
                mBannerAd.render();
                
                // 获取广告View
                View adView = mBannerAd.getExpressAdView();
                if (adView != null && mContainer != null) {
                    // 在主线程中添加广告View
                    mContainer.post(() -> {
                        mContainer.removeAllViews();
                        mContainer.addView(adView);
                    });
                }
                
                Log.d(TAG, "✅ Banner广告加载成功");
                // Code 0 marks success in the event data, set against the -1 used for local
                // failures.
                fireEvent("onAdLoad", createEventData(0, "广告加载成功"));
            }
        });
    }

    /**
     * 绑定广告交互监听
     */
    private void bindAdListener(TTNativeExpressAd ad) {
        // Click and show events carry no data, while render failure forwards the SDK code and
        // message.
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Log.d(TAG, "✅ Banner广告点击");
                fireEvent("onAdClick", null);
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.d(TAG, "✅ Banner广告展示");
                fireEvent("onAdShow", null);
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e(TAG, "❌ Banner广告渲染失败: " + msg);
                fireEvent("onAdError", createEventData(code, msg));
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.d(TAG, "✅ Banner广告渲染成功: " + width + "dp x " + height + "dp");
            }
        });
        
        // 设置不喜欢反馈
        if (getContext() instanceof Activity) {
            // Skipped when the component context is not an Activity, so no dislike handling is set
            // up then.
            ad.setDislikeCallback((Activity) getContext(), new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                    Log.d(TAG, "不喜欢弹窗展示");
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    Log.d(TAG, "用户不喜欢此广告: " + value);
                    
                    // 移除广告
                    if (mContainer != null) {
                        // This only detaches the view. mBannerAd stays alive until destroy() or the
                        // next load.
                        mContainer.removeAllViews();
                    }
                    
                    // The position and value of the dislike choice are reused as the event's code
                    // and message.
                    fireEvent("onAdDislike", createEventData(position, value));
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "取消不喜欢");
                }
            });
        }
    }

    /**
     * 创建事件数据
     */
    private Map<String, Object> createEventData(int code, String message) {
        // Every event payload has the same two keys, code and message, so the page reads errors,
        // loads and dislikes the same way.
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        data.put("message", message);
        return data;
    }

    /**
     * 销毁组件
     */
    @Override
    public void destroy() {
        super.destroy();
        // Set before the ad is released so that a load callback still in flight destroys its ad
        // rather than attaching it.
        mDestroyed = true;
        
        // 清理Handler
        if (mHandler != null) {
            // A null token removes every pending retry posted by loadAd.
            mHandler.removeCallbacksAndMessages(null);
        }
        
        // 销毁广告
        if (mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }
        
        // 清理容器
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
        
        Log.d(TAG, "Banner广告组件销毁");
    }
}
