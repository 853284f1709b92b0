/*
 * Shows one feed ad inside a uni component, using a FrameLayout as both host view and ad
 * container. The slot id comes from the initial attributes or the adId prop, the ad loader is
 * created in initComponentHostView, and loadAd requests an ad once the ad SDK reports ready,
 * polling on a main-looper handler until then. A loaded ad goes to bindAdListener. Template ads
 * are rendered and the container is resized to fit them, while self-rendered ads have their view
 * added directly. The page learns of results through events: onAdLoad, onAdShow with eCPM fields,
 * onAdClick, onAdDislike and onAdError with a code and message. destroy() cancels pending retries,
 * releases the held ad and sets a flag so that a result arriving later is released as well.
 */
package io.dcloud.uniplugin.csj.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniComponentProp;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信息流广告组件
 * 封装穿山甲 FeedAd 信息流广告
 */
public class CSJFeedAdComponent extends UniComponent<FrameLayout> {

    private static final String TAG = "CSJFeedAdComponent";
    /**
     * Created only in initComponentHostView, and only for an Activity context; while it is null
     * every loadAd ends in onAdError.
     */
    private TTAdNative mTTAdNative;
    /**
     * The ad currently held. It is replaced on each successful load, read by onAdShow for eCPM,
     * and released in destroy().
     */
    private TTFeedAd mFeedAd;
    /**
     * The same object that initComponentHostView returns as the host view. Ad views are added
     * here, and its layout params are resized after a template render.
     */
    private FrameLayout mContainer;

    /**
     * Set from the constructor attributes or the adId prop; loadAd refuses a null or empty value.
     */
    private String mAdId;
    /**
     * Requested size in dp, where 0 means unset. An unset width falls back to the screen width in
     * pixels; an unset height is sent as 0 and leaves the container height to the rendered ad.
     */
    private int mAdWidth = 0;
    private int mAdHeight = 0;
    private int mAdCount = 1;

    /**
     * Used only for SDK-ready retries, so destroy() can drop every pending retry with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler;
    /**
     * With 500 ms between tries and at most 10 retries, loadAd waits about 5 seconds for the SDK
     * before giving up.
     */
    private static final int RETRY_DELAY = 500;
    private static final int MAX_RETRY_COUNT = 10;
    /**
     * Reset to 0 only once the SDK is ready. After a timeout it stays at 10, so a later call with
     * the SDK still not ready fails at once.
     */
    private int mRetryCount = 0;
    /**
     * Set in destroy() and checked when a load result arrives afterwards.
     */
    private boolean mDestroyed;

    /**
     * Looks up the slot id under adId first and then under ad-id, so adId wins when both keys are
     * present.
     */
    public CSJFeedAdComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);
        Log.d(TAG, "========== CSJFeedAdComponent构造函数被调用 ==========");

        // Created before any load can start, so the first loadAd already has a handler for
        // scheduling retries.
        mHandler = new Handler(Looper.getMainLooper());

        if (componentData != null && componentData.getAttrs() != null) {
            Log.d(TAG, "========== componentData.getAttrs(): " + componentData.getAttrs().toString() + " ==========");
            Object adIdObj = componentData.getAttrs().get("adId");
            if (adIdObj == null) {
                adIdObj = componentData.getAttrs().get("ad-id");
            }
            if (adIdObj != null) {
                // String.valueOf turns a numeric attribute into its decimal text, so an id given
                // as a number still works.
                mAdId = String.valueOf(adIdObj);
                Log.d(TAG, "✅ 从componentData获取到广告位ID: " + mAdId);
            } else {
                Log.e(TAG, "❌ 从componentData中未找到adId或ad-id属性");
            }
        } else {
            Log.e(TAG, "❌ componentData或attrs为空");
        }
    }

    /**
     * Builds the container with full width and wrap-content height; a later template render
     * replaces these with exact pixel sizes.
     */
    @Override
    protected FrameLayout initComponentHostView(Context context) {
        Log.d(TAG, "========== initComponentHostView被调用 ==========");

        mContainer = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        mContainer.setLayoutParams(params);

        if (context instanceof Activity) {
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
            Log.d(TAG, "✅ 信息流广告组件初始化成功");

            if (mAdId != null && !mAdId.isEmpty()) {
                Log.d(TAG, "✅ 检测到广告位ID，准备加载广告");
                // The post runs loadAd on a later pass of the main loop, after this method has
                // returned the container that loadAd reaches through getHostView().
                mContainer.post(() -> loadAd());
            } else {
                Log.d(TAG, "⚠️ 尚未设置广告位ID");
            }
        } else {
            Log.e(TAG, "❌ Context不是Activity，无法创建AdNative");
        }

        return mContainer;
    }

    /**
     * Each non-empty value starts a new load. If this runs before initComponentHostView, the
     * loader is still null and onAdError fires instead.
     */
    @UniComponentProp(name = "adId")
    public void setAdId(String adId) {
        Log.d(TAG, "========== setAdId被调用: " + adId + " ==========");
        mAdId = adId;
        if (mAdId != null && !mAdId.isEmpty()) {
            loadAd();
        }
    }

    /**
     * Accepts an Integer or a decimal string; any other type, or a string that fails to parse,
     * keeps the previous value. The setter does not reload, so a new value only affects the next
     * loadAd.
     */
    @UniComponentProp(name = "width")
    public void setWidth(Object width) {
        Log.d(TAG, "========== setWidth被调用: " + width + " (类型: " + (width != null ? width.getClass().getSimpleName() : "null") + ") ==========");
        if (width instanceof Integer) {
            mAdWidth = (Integer) width;
        } else if (width instanceof String) {
            try {
                mAdWidth = Integer.parseInt((String) width);
            } catch (NumberFormatException e) {
                Log.e(TAG, "❌ 宽度格式错误: " + width);
            }
        }
        Log.d(TAG, "✅ 广告宽度设置为: " + mAdWidth + "dp");
    }

    /**
     * Same parsing rules as setWidth. The height is used twice: for the requested image size in
     * loadAd and, when positive, for the container height after a template render.
     */
    @UniComponentProp(name = "height")
    public void setHeight(Object height) {
        Log.d(TAG, "========== setHeight被调用: " + height + " (类型: " + (height != null ? height.getClass().getSimpleName() : "null") + ") ==========");
        if (height instanceof Integer) {
            mAdHeight = (Integer) height;
        } else if (height instanceof String) {
            try {
                mAdHeight = Integer.parseInt((String) height);
            } catch (NumberFormatException e) {
                Log.e(TAG, "❌ 高度格式错误: " + height);
            }
        }
        Log.d(TAG, "✅ 广告高度设置为: " + mAdHeight + "dp");
    }

    /**
     * 加载信息流广告
     */
    private void loadAd() {
        Log.d(TAG, "========== loadAd方法被调用 ==========");

        // The checks run in this order: missing loader, missing slot id, then SDK not ready. Each
        // check reports onAdError with code -1 and returns, except that SDK not ready reschedules
        // until the retries run out.
        if (mTTAdNative == null) {
            Log.e(TAG, "❌ AdNative未初始化");
            fireEvent("onAdError", createEventData(-1, "SDK未初始化"));
            return;
        }

        if (mAdId == null || mAdId.isEmpty()) {
            Log.e(TAG, "❌ 广告位ID为空");
            fireEvent("onAdError", createEventData(-1, "广告位ID为空"));
            return;
        }

        if (!TTAdSdk.isSdkReady()) {
            Log.w(TAG, "⚠️ SDK尚未就绪，等待SDK初始化完成... (重试次数: " + mRetryCount + "/" + MAX_RETRY_COUNT + ")");

            if (mRetryCount < MAX_RETRY_COUNT) {
                mRetryCount++;
                // A retry re-enters loadAd from the top, so the loader and id checks are run again
                // before the SDK check.
                mHandler.postDelayed(() -> loadAd(), RETRY_DELAY);
            } else {
                Log.e(TAG, "❌ SDK初始化超时，已达到最大重试次数");
                fireEvent("onAdError", createEventData(-1, "SDK初始化超时"));
            }
            return;
        }

        Log.d(TAG, "✅ SDK已就绪，开始加载广告");
        mRetryCount = 0;

        // 计算广告尺寸（dp转px）
        Context context = getHostView().getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // When no width prop was given, the requested width is the full screen width in pixels.
        int width = context.getResources().getDisplayMetrics().widthPixels;

        if (mAdWidth > 0) {
            // Adding 0.5 before truncation rounds to the nearest pixel; for example, 101 dp at
            // density 2.75 gives 277.75 + 0.5 = 278.25, which becomes 278 px.
            width = (int) (mAdWidth * density + 0.5f);
        }

        int height = 0;
        if (mAdHeight > 0) {
            height = (int) (mAdHeight * density + 0.5f);
        }

        Log.d(TAG, "========== 开始加载信息流广告 ==========");
        Log.d(TAG, "广告位ID: " + mAdId);
        Log.d(TAG, "尺寸: " + width + "px x " + height + "px");

        // The slot is built fresh on every call, so size props changed after a load only apply to
        // the next request.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mAdId)
                .setImageAcceptedSize(width, height)
                .setAdCount(mAdCount)
                .build();

        // Failures report only through events and leave any ad already held and shown in place.
        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "❌ 信息流广告加载失败: code=" + code + ", msg=" + message);
                fireEvent("onAdError", createEventData(code, message));
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // An empty list is reported with code -1, the same code the local checks above
                // use.
                if (ads == null || ads.isEmpty()) {
                    Log.e(TAG, "❌ 信息流广告列表为空");
                    fireEvent("onAdError", createEventData(-1, "广告列表为空"));
                    return;
                }

                // Only the first ad is kept. mAdCount is always 1 here. The previous ad is destroyed
                // when the new one replaces it, and an ad that arrives after destroy() is released.
                if (mFeedAd != null) {
                    mFeedAd.destroy();
                }
                if (mDestroyed) {
                    ads.get(0).destroy();
                    return;
                }
                mFeedAd = ads.get(0);
                // onAdLoad fires after bindAdListener returns, which for a template ad is once
                // render() has been called, not once onRenderSuccess has arrived.
                bindAdListener(mFeedAd);
                Log.d(TAG, "✅ 信息流广告加载成功");

                Log.d(TAG, "========== 准备触发 onAdLoad 事件 ==========");
                fireEvent("onAdLoad", createEventData(0, "广告加载成功"));
                Log.d(TAG, "========== onAdLoad 事件已触发 ==========");
            }
        });
    }

    /**
     * 绑定广告监听器
     */
    private void bindAdListener(TTFeedAd ad) {
        Log.d(TAG, "========== bindAdListener被调用 ==========");

        // The path depends on the mediation manager. A non-null manager that reports express gets
        // a render listener and render(); any other ad, including one with no manager, is treated
        // as self-rendered and its getAdView() is added as is.
        boolean isMediation = ad.getMediationManager() != null;
        boolean isExpressAd = isMediation && ad.getMediationManager().isExpress();

        Log.d(TAG, "广告类型检查: isMediation=" + isMediation + ", isExpress=" + isExpressAd);

        if (isExpressAd) {
            Log.d(TAG, "✅ 这是模板广告，设置模板渲染监听器");

            ad.setExpressRenderListener(new MediationExpressRenderListener() {
                // The width and height arrive in dp. The callback's view argument is only logged;
                // the view that gets attached is the one returned by ad.getAdView().
                @Override
                public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                    Log.d(TAG, "✅ 信息流广告渲染成功: " + width + "dp x " + height + "dp");
                    Log.d(TAG, "渲染回调中的view参数: " + view);

                    // 通过ad.getAdView()获取真正的广告View
                    View adView = ad.getAdView();
                    Log.d(TAG, "通过ad.getAdView()获取到的view: " + adView);

                    // The container work is posted to the main looper. When either view is null,
                    // the only action is a log line.
                    if (mContainer != null && adView != null) {
                        mContainer.post(() -> {
                            // 先从可能的原父容器中移除广告View
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                                Log.d(TAG, "从原父容器中移除了广告View");
                            }

                            // The ad view is detached from any old parent first because addView
                            // rejects a child that already has a parent. Clearing the container
                            // here leaves the new ad as its only child.
                            mContainer.removeAllViews();

                            // 广告渲染尺寸默认单位是dp
                            float density = mContainer.getContext().getResources().getDisplayMetrics().density;

                            // 计算广告View的目标高度（转换为px）
                            int targetHeight = (int) (height * density + 0.5f);

                            Log.d(TAG, "广告渲染尺寸: " + width + "dp x " + height + "dp");
                            Log.d(TAG, "density: " + density + ", 计算高度: " + targetHeight + "px");
                            Log.d(TAG, "mAdHeight属性值: " + mAdHeight + "dp");

                            // 优先使用nvue的height属性（支持精确控制）
                            if (mAdHeight > 0) {
                                // For example, a height prop of 250 dp at density 3.0 gives 750 px
                                // even if the ad rendered at 300 dp, which would have given 900
                                // px.
                                targetHeight = (int) (mAdHeight * density + 0.5f);
                                Log.d(TAG, "使用nvue的height属性: " + mAdHeight + "dp → " + targetHeight + "px");
                            } else {
                                Log.d(TAG, "使用广告实际渲染高度: " + targetHeight + "px");
                            }

                            // The width always follows the rendered width, never the width prop;
                            // 360 dp at density 3.0 becomes 1080 px.
                            int targetWidth = (int) (width * density + 0.5f);
                            Log.d(TAG, "最终容器目标尺寸: " + targetWidth + "px x " + targetHeight + "px");

                            // 第一步：先设置容器的精确尺寸
                            ViewGroup.LayoutParams containerParams = mContainer.getLayoutParams();
                            // If the container has no layout params, the resize is skipped and the
                            // ad is added at whatever size the container already has.
                            if (containerParams != null) {
                                containerParams.width = targetWidth;
                                containerParams.height = targetHeight;
                                // The same params object is passed back through setLayoutParams so
                                // that the change causes a new layout pass.
                                mContainer.setLayoutParams(containerParams);
                                Log.d(TAG, "✅ 设置容器尺寸: " + targetWidth + "px x " + targetHeight + "px");
                            }

                            // 第二步：将广告View添加到容器，并让它填满容器
                            // 重要：使用MATCH_PARENT让广告View填满容器的精确尺寸
                            FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            );
                            adView.setLayoutParams(adViewParams);
                            mContainer.addView(adView);
                            Log.d(TAG, "✅ 广告View已添加到容器(MATCH_PARENT填满固定尺寸容器)");

                            // 第三步：再次触发布局，确保尺寸生效
                            mContainer.requestLayout();

                            // 延迟检查最终尺寸
                            mContainer.postDelayed(() -> {
                                // This delayed check only writes logs. It is queued on the
                                // container rather than mHandler, so destroy() does not remove it.
                                Log.d(TAG, "最终容器尺寸: " + mContainer.getWidth() + "px x " + mContainer.getHeight() + "px");
                                Log.d(TAG, "最终广告View尺寸: " + adView.getWidth() + "px x " + adView.getHeight() + "px");
                            }, 100);

                            Log.d(TAG, "✅ 布局完成");
                        });
                    } else {
                        Log.e(TAG, "❌ mContainer或adView为空: mContainer=" + mContainer + ", adView=" + adView);
                    }
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    Log.e(TAG, "❌ 信息流广告渲染失败: code=" + code + ", msg=" + msg);
                    fireEvent("onAdError", createEventData(code, msg));
                }

                @Override
                public void onAdClick() {
                    Log.d(TAG, "✅ 信息流广告点击");
                    // Click events carry no data map.
                    fireEvent("onAdClick", null);
                }

                @Override
                public void onAdShow() {
                    Log.d(TAG, "✅ 信息流广告展示");
                    Log.d(TAG, "========== 准备触发 onAdShow 事件 ==========");

                    // eCPM is read from mFeedAd at show time. The event carries this field map
                    // instead of the code and message map, and the map is empty when no mediation
                    // data is available.
                    Map<String, Object> ecpmData = extractEcpmInfo(mFeedAd);
                    Log.d(TAG, "========== 提取到的 eCPM 数据: " + ecpmData + " ==========");
                    fireEvent("onAdShow", ecpmData);
                    Log.d(TAG, "========== onAdShow 事件已触发 ==========");
                }
            });

            Log.d(TAG, "📱 调用ad.render()开始渲染...");
            // The listener is set before render() so that the success or failure callback has a
            // receiver.
            ad.render();
        } else {
            Log.d(TAG, "✅ 这是自渲染广告，直接获取AdView");
            View adView = ad.getAdView();
            Log.d(TAG, "获取到的adView: " + adView);
            // On this path the container is not resized, the view keeps its own layout params, and
            // no render, show or click listener is set.
            if (adView != null && mContainer != null) {
                mContainer.removeAllViews();
                mContainer.addView(adView);
                Log.d(TAG, "✅ 自渲染信息流广告已添加");
            } else {
                Log.e(TAG, "❌ adView或mContainer为空: adView=" + adView + ", mContainer=" + mContainer);
            }
        }

        // 设置不喜欢监听
        Context context = getContext();
        // The dislike callback needs an Activity; with any other context no dislike handling is
        // set up.
        if (context instanceof Activity) {
            ad.setDislikeCallback((Activity) context, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                    Log.d(TAG, "不喜欢弹窗展示");
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    Log.d(TAG, "用户不喜欢此广告: " + value);
                    if (mContainer != null) {
                        // Only the view is removed. The ad object stays in mFeedAd until destroy or
                        // the next load, and the container keeps its last size.
                        mContainer.removeAllViews();
                    }
                    // The event reuses the code and message shape: code is the position of the
                    // chosen option and message is its text.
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
        // Error, load and dislike events all use this two-key shape. Code -1 marks failures
        // detected in this class, and 0 marks a load success.
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        data.put("message", message);
        return data;
    }

    /**
     * 提取eCPM信息
     */
    private Map<String, Object> extractEcpmInfo(TTFeedAd ad) {
        // Returns an empty map, never null, when the ad is null, the manager is missing or the
        // show eCPM is missing, so onAdShow always sends a map. If an exception is thrown, the
        // fields copied before it stay in the returned map.
        Map<String, Object> ecpmData = new HashMap<>();
        try {
            if (ad == null) {
                Log.w(TAG, "FeedAd为null，无法获取eCPM信息");
                return ecpmData;
            }

            MediationNativeManager mediationManager = ad.getMediationManager();
            if (mediationManager == null) {
                Log.w(TAG, "MediationManager为null，无法获取eCPM信息");
                return ecpmData;
            }

            MediationAdEcpmInfo ecpmInfo = mediationManager.getShowEcpm();
            if (ecpmInfo == null) {
                Log.w(TAG, "EcpmInfo为null");
                return ecpmData;
            }

            ecpmData.put("ecpm", ecpmInfo.getEcpm());
            ecpmData.put("sdkName", ecpmInfo.getSdkName());
            ecpmData.put("customSdkName", ecpmInfo.getCustomSdkName());
            ecpmData.put("slotId", ecpmInfo.getSlotId());
            ecpmData.put("levelTag", ecpmInfo.getLevelTag());
            ecpmData.put("reqBiddingType", ecpmInfo.getReqBiddingType());
            ecpmData.put("errorMsg", ecpmInfo.getErrorMsg());
            ecpmData.put("requestId", ecpmInfo.getRequestId());
            ecpmData.put("ritType", ecpmInfo.getRitType());
            ecpmData.put("segmentId", ecpmInfo.getSegmentId());
            ecpmData.put("channel", ecpmInfo.getChannel());
            ecpmData.put("subChannel", ecpmInfo.getSubChannel());
            ecpmData.put("abTestId", ecpmInfo.getAbTestId());
            ecpmData.put("scenarioId", ecpmInfo.getScenarioId());

            Map<String, String> customData = ecpmInfo.getCustomData();
            if (customData != null && !customData.isEmpty()) {
                // Copied into a new HashMap, so the event holds its own map; the key is added only
                // when the data is non-empty.
                ecpmData.put("customData", new HashMap<>(customData));
            }

            Log.d(TAG, "✅ 成功提取信息流广告eCPM信息:");
            Log.d(TAG, "  eCPM: " + ecpmInfo.getEcpm() + "分");
            Log.d(TAG, "  ADN: " + ecpmInfo.getSdkName());
            Log.d(TAG, "  代码位ID: " + ecpmInfo.getSlotId());

        } catch (Exception e) {
            Log.e(TAG, "提取信息流广告eCPM信息异常", e);
        }

        return ecpmData;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The flag is set and retries are cancelled before the ad is released, so no retry can
        // start a new load afterwards. A load already in flight is released in onFeedAdLoad.
        mDestroyed = true;

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mFeedAd != null) {
            mFeedAd.destroy();
            mFeedAd = null;
        }

        if (mContainer != null) {
            // Clears the container after the ad is released, leaving it empty but still sized to
            // the last template render.
            mContainer.removeAllViews();
        }

        Log.d(TAG, "信息流广告组件销毁");
    }
}
