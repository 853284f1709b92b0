/*
 * Connects the ad SDK to the uni-app JS layer. `init` starts the SDK and builds the shared
 * `TTAdNative` loader. Each ad kind then follows load, show, then hide or destroy, and every show
 * needs an earlier successful load. Banner, reward video and full-screen video each hold one
 * loaded ad in a field, which each new load replaces. Feed ads are keyed by an `instanceId`
 * ("default" when absent) across five maps: ad, container, saved display config, eCPM callback and
 * close callback. Call results go back through `invokeCallback` as `{code, message}` with 0 for
 * success, close and eCPM events reuse callbacks registered earlier, and `onActivityDestroy`
 * releases all of it.
 */
package io.dcloud.uniplugin.csj.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 穿山甲广告 UniApp 模块
 * 提供 Banner、激励视频、插全屏和信息流广告功能
 */
public class CSJAdModule extends UniModule {

    private static final String TAG = "CSJAdModule";

    // ==================== 核心相关 ====================
    
    private TTAdNative mTTAdNative;
    
    // ==================== Banner广告 ====================
    
    private TTNativeExpressAd mBannerAd;
    /**
     * Created lazily by `showBannerAd` and attached to the window's decor view. `destroyBannerAd`
     * only empties and hides it, so one container is reused across banner reloads until the
     * Activity is destroyed.
     */
    private FrameLayout mBannerContainer;  // Banner广告容器
    
    // ==================== 信息流广告 ====================
    
    private TTFeedAd mFeedAd;  // default实例的广告引用
    /**
     * Points at the "default" feed instance's container once `showFeedAd` has placed that ad;
     * `createFeedContainer` also assigns it. `hideFeedAd` falls back to it when
     * `mFeedContainerMap` has no "default" entry.
     */
    private FrameLayout mFeedContainer;  // default实例的容器引用
    private List<TTFeedAd> mFeedAdList = new ArrayList<>();  // 信息流广告列表
    
    // ==================== 多容器管理 ====================
    
    private HashMap<String, FrameLayout> mFeedContainerMap = new HashMap<>();  // 广告位容器映射表
    /**
     * The key set of this map decides which feed instances exist: `loadFeedAd`'s reuse check and
     * `destroyFeedAd`'s existence check both test it. An entry is written only after
     * `onFeedAdLoad` returns a non-empty list. The container map above holds a view only once
     * something has been shown or rendered for that id.
     */
    private HashMap<String, TTFeedAd> mFeedAdMap = new HashMap<>();  // 广告位实例映射表
    
    // ==================== 广告配置存储 ====================
    
    // 广告配置（用于提前保存useActualSize等参数）
    private static class FeedAdConfig {
        /**
         * `top`, `left`, `width` and `height` hold dp values exactly as JS passed them, with 0 for
         * missing keys. They become px only when a view is laid out, using the display density at
         * that time.
         */
        int top;
        int left;
        int width;
        int height;
        /**
         * Null or empty means custom placement by `top`/`left`. "center", "top" and "bottom" (in
         * any case) pick a preset gravity, and any other text falls back to top-left without
         * margins.
         */
        String position;
        /**
         * Read by the express `onRenderSuccess` callback: when true, that callback places the view
         * at its rendered size, and `showFeedAd` only reports status instead of adding a view.
         */
        boolean useActualSize;  // 是否使用实际渲染尺寸（icon广告模式）
    }
    
    // 广告配置存储
    private HashMap<String, FeedAdConfig> mFeedAdConfigMap = new HashMap<>();
    
    // ==================== 激励视频广告 ====================
    
    private TTRewardVideoAd mRewardVideoAd;
    /**
     * Set through `onRewardVideoAdClose` and fired with `invokeAndKeepAlive`, so one registration
     * serves every later close as `{isCompleted}`. Registering again replaces it.
     */
    private UniJSCallback mRewardVideoCloseCallback;  // 激励视频关闭事件回调（JS层）
    /**
     * Becomes true on `onVideoComplete` or on a valid `onRewardArrived`. It is cleared on video
     * error, when a new ad's listener is bound, and right after the close callback has read it.
     */
    private boolean mIsRewardVideoCompleted = false;  // 激励视频是否播放完成
    
    // ==================== 插全屏广告 ====================
    
    private TTFullScreenVideoAd mFullScreenVideoAd;
    /**
     * Set through `onFullScreenVideoAdClose` and kept alive, so it fires on each full-screen close
     * with `{isCompleted}`; a new registration replaces the old one.
     */
    private UniJSCallback mFullScreenVideoCloseCallback;  // 插屏广告关闭事件回调
    /**
     * Becomes true on `onVideoComplete` and false on skip or when a new ad is bound. Unlike the
     * reward flag, it is not reset after the close callback reads it.
     */
    private boolean mIsFullScreenVideoCompleted = false;  // 插全屏视频是否播放完成
    
    // ==================== eCPM回调管理 ====================
    
    private HashMap<String, UniJSCallback> mAdEcpmCallbackMap = new HashMap<>();  // 广告eCPM回调映射表
    /**
     * A single slot, read at show time by the reward listener's `onAdShow`. A second registration
     * replaces the first, and a null value only produces a warning log.
     */
    private UniJSCallback mRewardVideoEcpmCallback;  // 激励视频eCPM回调
    
    // ==================== 关闭事件回调管理 ====================
    
    private HashMap<String, UniJSCallback> mFeedAdCloseCallbackMap = new HashMap<>();  // 信息流广告关闭事件回调映射表

    // ==================== 初始化 SDK ====================
    
    /**
     * 初始化 SDK
     */
    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback callback) {
        // Answers the callback exactly once in each path: code 0 when the SDK is ready or starts,
        // the SDK's own code when start fails, or -1 if an exception escapes.
        try {
            // 检查SDK是否已经准备就绪
            Log.d(TAG, "检查穿山甲SDK就绪状态");
            // If the SDK reports ready, only the loader is built and the callback fires
            // synchronously, before `init` returns.
            if (TTAdSdk.isSdkReady()) {
                Log.d(TAG, "SDK已就绪");
                createAdNative();
                invokeCallback(callback, 0, "SDK已就绪");
                return;
            }
            Log.d(TAG, "SDK正在启动中...");

            // Otherwise startup is asynchronous, and the JS callback waits for `success` or
            // `fail`. `createAdNative` runs before success is reported, so a load issued from the
            // JS success handler finds the loader set.
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    Log.d(TAG, "SDK启动成功");
                    createAdNative();
                    invokeCallback(callback, 0, "SDK初始化成功");
                }

                @Override
                public void fail(int code, String msg) {
                    Log.e(TAG, "SDK启动失败: code=" + code + ", msg=" + msg);
                    // The SDK's failure code is forwarded unchanged, so JS can tell it apart from
                    // the module's own -1.
                    invokeCallback(callback, code, "SDK初始化失败: " + msg);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "初始化SDK异常", e);
            invokeCallback(callback, -1, "初始化SDK异常: " + e.getMessage());
        }
    }

    /**
     * 创建 AdNative 对象
     */
    private void createAdNative() {
        // Without an instance or context, `mTTAdNative` stays null. Later loads then retry through
        // `ensureAdNativeReady` and report "SDK未初始化" if it is still null.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(mUniSDKInstance.getContext());
            Log.d(TAG, "创建AdNative成功");
        } else {
            Log.e(TAG, "创建AdNative失败: Context为空");
        }
    }
    
    /**
     * 确保mTTAdNative已初始化
     * 如果未初始化，尝试自动创建
     * @return true表示已准备好，false表示失败
     */
    private boolean ensureAdNativeReady() {
        // Lets load calls work when `init` was skipped or ran before a context existed; the second
        // null check decides the result after the retry.
        if (mTTAdNative == null) {
            Log.d(TAG, "AdNative未初始化，尝试创建...");
            createAdNative();
        }
        if (mTTAdNative == null) {
            Log.e(TAG, "AdNative创建失败");
            return false;
        }
        return true;
    }

    // ==================== Banner 广告 ====================
    
    /**
     * 加载 Banner 广告
     */
    @UniJSMethod(uiThread = true)
    public void loadBannerAd(JSONObject options, UniJSCallback callback) {

        try {
            Log.d(TAG, "========== 加载Banner广告 ==========");
            Log.d(TAG, "收到参数: " + options);
            
            // 🔧 检查mTTAdNative是否为null，如果为null则尝试重新创建
            if (!ensureAdNativeReady()) {
                // -1 marks failures detected inside this module. SDK load errors instead pass the
                // SDK's own code through `onError`.
                invokeCallback(callback, -1, "SDK未初始化");
                return;
            }
            
            String adId = options.getString("adId");
            Log.d(TAG, "广告位ID原始值: " + adId);
            Log.d(TAG, "广告位ID类型: " + (adId != null ? adId.getClass().getName() : "null"));
            Log.d(TAG, "广告位ID长度: " + (adId != null ? adId.length() : 0));
            Log.d(TAG, "广告位ID是否为空: " + (adId == null || adId.isEmpty()));
            
            // The id is checked before `destroyBannerAd`, so a call with a null or empty id leaves
            // the current banner loaded and shown.
            if (adId == null || adId.isEmpty()) {
                Log.e(TAG, "adId不能为空");
                invokeCallback(callback, -1, "adId不能为空");
                return;
            }

            // 销毁旧的Banner广告
            destroyBannerAd();


            // 获取屏幕密度
            float density = mUniSDKInstance.getContext().getResources().getDisplayMetrics().density;
            // The default width is the screen width in dp, truncated: 1080 px at density 2.75 is
            // 392.7, which gives 392 dp.
            int screenWidth = (int) (mUniSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels / density);
            
            // Banner广告尺寸（单位：dp）
            int width = screenWidth;  // 默认全屏宽度
            int height = 0;  // 默认自适应高度
            
            // Options override the defaults only when positive. `getIntValue` yields 0 for a
            // missing key, so absent, zero and negative values all keep full width and height 0.
            if (options.getIntValue("width") > 0) {
                width = options.getIntValue("width");
            }
            if (options.getIntValue("height") > 0) {
                height = options.getIntValue("height");
            }
            Log.d(TAG, "Banner尺寸: width=" + width + "dp, height=" + height + "dp");

            // 创建广告位配置
            Log.d(TAG, "开始创建AdSlot，广告位ID: " + adId);
            // Banner sizes stay in dp through `setExpressViewAcceptedSize`, whereas `loadFeedAd`
            // converts its sizes to px for `setImageAcceptedSize`.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(adId)
                    .setSupportDeepLink(true)  // 支持深度链接
                    .setExpressViewAcceptedSize(width, height)  // 设置期望尺寸（dp）
                    .build();
            Log.d(TAG, "AdSlot创建成功，开始加载广告...");

            // 加载Banner广告
            mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "Banner广告加载失败:");
                    Log.e(TAG, "  错误码: " + code);
                    Log.e(TAG, "  错误信息: " + message);
                    Log.e(TAG, "  广告位ID: " + adId);
                    // The SDK's error code and message go to JS unchanged; `adId` is logged here
                    // because the callback runs after `loadBannerAd` has returned.
                    invokeCallback(callback, code, "Banner广告加载失败: " + message);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    // A null or empty list is reported as -1, and the previous banner was already
                    // destroyed, so no banner remains loaded.
                    if (ads == null || ads.isEmpty()) {
                        Log.e(TAG, "Banner广告列表为空");
                        invokeCallback(callback, -1, "Banner广告列表为空");
                        return;
                    }

                    // Only the first ad in the list is kept. Listeners are bound before `render()`
                    // so render and show callbacks have a receiver. Success is reported as soon as
                    // render is requested, without waiting for `onRenderSuccess`.
                    mBannerAd = ads.get(0);
                    bindBannerAdListener(mBannerAd);
                    mBannerAd.render();
                    Log.d(TAG, "✅ Banner广告加载成功，共" + ads.size() + "个广告");
                    invokeCallback(callback, 0, "Banner广告加载成功");
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "加载Banner广告异常", e);
            invokeCallback(callback, -1, "加载Banner广告异常: " + e.getMessage());
        }
    }

    /**
     * 绑定 Banner 广告监听器
     */
    private void bindBannerAdListener(TTNativeExpressAd ad) {
        // 设置广告交互监听器
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Log.d(TAG, "✅ Banner广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.d(TAG, "✅ Banner广告已展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e(TAG, "❌ Banner广告渲染失败: " + msg + " (code: " + code + ")");
            }

            // The view is not captured here; `showBannerAd` pulls it with `getExpressAdView` when
            // called, so this callback only logs.
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // 广告视图在 showBannerAd 中通过 getExpressAdView() 获取
                Log.d(TAG, "⚠️ Banner广告渲染成功回调 (融合场景此回调view参数为null，请使用getExpressAdView获取视图)");
            }
        });

        // 设置 Dislike 监听器
        ad.setDislikeCallback(
            (Activity) mUniSDKInstance.getContext(),
            new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                    Log.d(TAG, "Dislike弹窗展示");
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    // Choosing a dislike reason empties and hides the container but keeps
                    // `mBannerAd`, so a later `showBannerAd` can put the same ad view back.
                    Log.d(TAG, "用户不喜欢此广告: " + value);
                    // 关闭Banner广告
                    if (mBannerContainer != null) {
                        mBannerContainer.removeAllViews();
                        mBannerContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "取消Dislike");
                }
            }
        );
    }

    /**
     * 创建 Banner 广告容器
     */
    private void createBannerContainer() {
        // For a non-Activity context this returns without creating anything, and `showBannerAd`
        // turns the still-null field into an error result.
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) mUniSDKInstance.getContext();
        // The decor view is the window's top-level `FrameLayout`, so the container overlays the
        // whole window rather than sitting inside page content.
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();

        // 创建容器
        mBannerContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Full width with wrapped height, pinned to the bottom edge by `FrameLayout` gravity
        // within the decor view.
        params.gravity = Gravity.BOTTOM;  // 底部
        mBannerContainer.setLayoutParams(params);
        // Starts hidden; `showBannerAd` makes it visible only after an ad view has been added.
        mBannerContainer.setVisibility(View.GONE);

        // 添加到根View
        rootView.addView(mBannerContainer);
        Log.d(TAG, "创建Banner容器成功");
    }

    /**
     * 显示 Banner 广告
     */
    @UniJSMethod(uiThread = true)
    public void showBannerAd(JSONObject options, UniJSCallback callback) {
        try {
            // Requires an earlier successful `loadBannerAd`. Hide and dislike leave `mBannerAd`
            // set, so show can be called again after either of them.
            if (mBannerAd == null) {
                Log.e(TAG, "Banner广告未加载");
                invokeCallback(callback, -1, "Banner广告未加载，请先调用loadBannerAd");
                return;
            }
            
            // 如果容器未创建，立即创建
            if (mBannerContainer == null) {
                // `createBannerContainer` leaves the field null for a non-Activity context, which
                // is why the null check follows.
                createBannerContainer();
            }
            
            if (mBannerContainer == null) {
                Log.e(TAG, "Banner容器创建失败");
                invokeCallback(callback, -1, "Banner容器创建失败");
                return;
            }

            // 获取 Banner 广告的实际视图并展示
            View adView = mBannerAd.getExpressAdView();
            if (adView != null) {
                mBannerContainer.removeAllViews();
                mBannerContainer.addView(adView);
                mBannerContainer.setVisibility(View.VISIBLE);
                Log.d(TAG, "✅ 显示Banner广告成功");
                invokeCallback(callback, 0, "显示Banner广告成功");
            } else {
                Log.e(TAG, "❌ Banner广告视图为null");
                invokeCallback(callback, -1, "Banner广告视图获取失败");
            }

        } catch (Exception e) {
            Log.e(TAG, "显示Banner广告异常", e);
            invokeCallback(callback, -1, "显示Banner广告异常: " + e.getMessage());
        }
    }

    /**
     * 隐藏 Banner 广告
     */
    @UniJSMethod(uiThread = true)
    public void hideBannerAd(JSONObject options, UniJSCallback callback) {
        try {
            // Only visibility changes; the ad and its view stay in the container, so
            // `showBannerAd` can show it again. The error case arises only when no container was
            // ever created.
            if (mBannerContainer == null) {
                invokeCallback(callback, -1, "Banner广告未加载");
                return;
            }

            mBannerContainer.setVisibility(View.GONE);
            Log.d(TAG, "隐藏Banner广告");
            invokeCallback(callback, 0, "隐藏Banner广告成功");

        } catch (Exception e) {
            Log.e(TAG, "隐藏Banner广告异常", e);
            invokeCallback(callback, -1, "隐藏Banner广告异常: " + e.getMessage());
        }
    }

    /**
     * 销毁 Banner 广告
     */
    private void destroyBannerAd() {
        // Runs before every banner load and on Activity destroy. The container is kept and emptied
        // rather than removed, so the next show reuses it.
        if (mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }
        
        if (mBannerContainer != null) {
            mBannerContainer.removeAllViews();
            mBannerContainer.setVisibility(View.GONE);
        }
        
        Log.d(TAG, "销毁Banner广告");
    }

    // ==================== 广告关闭事件回调注册 ====================
    
    /**
     * 注册激励视频广告关闭事件监听器
     */
    @UniJSMethod(uiThread = false)
    public void onRewardVideoAdClose(UniJSCallback callback) {
        // Runs off the UI thread and only stores the callback, which stays in use until replaced
        // or cleared on Activity destroy.
        Log.d(TAG, "注册激励视频关闭事件监听器");
        mRewardVideoCloseCallback = callback;
    }

    
    /**
     * 注册插全屏广告关闭事件监听器
     */
    @UniJSMethod(uiThread = false)
    public void onFullScreenVideoAdClose(UniJSCallback callback) {
        // Stores the callback used by `bindFullScreenVideoAdListener`'s `onAdClose`; a later
        // registration replaces it.
        Log.d(TAG, "注册插屏广告关闭事件监听器");
        mFullScreenVideoCloseCallback = callback;
    }

    
    // ==================== 激励视频广告 ====================
    
    /**
     * 加载激励视频广告
     */
    @UniJSMethod(uiThread = true)
    public void loadRewardVideoAd(JSONObject options, UniJSCallback callback) {
        try {
            Log.d(TAG, "========== 加载激励视频广告 ==========");
            Log.d(TAG, "收到参数: " + options);
            
            // 🔧 检查mTTAdNative是否为null，如果为null则尝试重新创建
            if (!ensureAdNativeReady()) {
                invokeCallback(callback, -1, "SDK未初始化");
                return;
            }
            
            String adId = options.getString("adId");
            // Null or empty ids stop here before the current reward ad is destroyed.
            if (adId == null || adId.isEmpty()) {
                Log.e(TAG, "adId不能为空");
                invokeCallback(callback, -1, "adId不能为空");
                return;
            }

            // 销毁旧的激励视频广告
            destroyRewardVideoAd();


            // 创建广告位配置
            AdSlot.Builder builder = new AdSlot.Builder()
                    .setCodeId(adId)
                    .setOrientation(TTAdConstant.VERTICAL);
            
            // 【服务端验证】从配置获取奖励信息
            String rewardUserId = options.getString("userId");
            String rewardName = options.getString("rewardName");
            int rewardAmount = options.getIntValue("rewardAmount");
            
            // Each reward field is set on the slot only when present: null or empty strings and
            // amounts of 0 or less are skipped. A missing `rewardAmount` reads as 0 and is
            // therefore not set.
            if (rewardUserId != null && !rewardUserId.isEmpty()) {
                builder.setUserID(rewardUserId);
                Log.d(TAG, "设置用户ID（服务端验证）: " + rewardUserId);
            }
            if (rewardName != null && !rewardName.isEmpty()) {
                builder.setRewardName(rewardName);
                Log.d(TAG, "设置奖励名称（服务端验证）: " + rewardName);
            }
            if (rewardAmount > 0) {
                builder.setRewardAmount(rewardAmount);
                Log.d(TAG, "设置奖励数量（服务端验证）: " + rewardAmount);
            }
            
            // The orientation is fixed to vertical for reward video; unlike the full-screen
            // loader, it is not read from options.
            AdSlot adSlot = builder.build();
            Log.d(TAG, "AdSlot创建成功，开始加载激励视频广告...");

            // 加载激励视频广告
            mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "激励视频广告加载失败:");
                    Log.e(TAG, "  错误码: " + code);
                    Log.e(TAG, "  错误信息: " + message);
                    invokeCallback(callback, code, "激励视频广告加载失败: " + message);
                }

                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                    Log.d(TAG, "激励视频广告加载成功");
                    // The cached callback below overwrites `mRewardVideoAd` again without
                    // rebinding listeners. Only this load callback binds them and reports success
                    // to JS.
                    mRewardVideoAd = ad;
                    
                    // 绑定 eCPM 回调（在广告展示时触发）
                    bindRewardVideoAdListener(ad);
                    
                    invokeCallback(callback, 0, "激励视频广告加载成功");
                }

                @Override
                public void onRewardVideoCached(TTRewardVideoAd ad) {
                    Log.d(TAG, "激励视频广告缓存完成");
                    mRewardVideoAd = ad;
                }

                @Override
                public void onRewardVideoCached() {
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "加载激励视频广告异常", e);
            invokeCallback(callback, -1, "加载激励视频广告异常: " + e.getMessage());
        }
    }

    /**
     * 绑定激励视频广告监听器
     */
    private void bindRewardVideoAdListener(TTRewardVideoAd ad) {
        // 重置视频播放完成标志
        mIsRewardVideoCompleted = false;
        
        // Handlers read and write the module's fields rather than the `ad` argument, so each event
        // acts on whichever reward ad and callbacks are current when it fires.
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                // eCPM is read from `mRewardVideoAd`'s mediation manager at show time and sent
                // through the kept-alive callback. Nothing is sent when no manager exists or
                // extraction returns null.
                Log.d(TAG, "✅ 激励视频广告展示");
                
                // 在广告展示时获取并回传 eCPM 信息
                if (mRewardVideoAd != null && mRewardVideoAd.getMediationManager() != null) {
                    MediationRewardManager mediationManager = mRewardVideoAd.getMediationManager();
                    JSONObject ecpmInfo = extractRewardVideoEcpmInfo(mediationManager);
                    
                    // When the extraction returns null but a callback is registered, this stays
                    // silent; `extractRewardVideoEcpmInfo` has already logged why.
                    if (ecpmInfo != null && mRewardVideoEcpmCallback != null) {
                        mRewardVideoEcpmCallback.invokeAndKeepAlive(ecpmInfo);
                        Log.d(TAG, "✅ 已触发激励视频eCPM回调");
                    } else if (mRewardVideoEcpmCallback == null) {
                        Log.w(TAG, "⚠️ 未注册激励视频eCPM回调");
                    }
                }
            }

            @Override
            public void onAdVideoBarClick() {

            }

            @Override
            public void onAdClose() {
                // The flag is read first and cleared after the callback, so the next close starts
                // from false even when no new ad was bound in between.
                Log.d(TAG, "✅ 激励视频广告关闭, 是否完成: " + mIsRewardVideoCompleted);
                
                // 触发广告关闭事件回调
                if (mRewardVideoCloseCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("isCompleted", mIsRewardVideoCompleted);
                    mRewardVideoCloseCallback.invokeAndKeepAlive(result);
                    Log.d(TAG, "已触发JS层激励视频关闭回调");
                }
                
                // 重置状态
                mIsRewardVideoCompleted = false;
            }

            @Override
            public void onVideoComplete() {
                Log.d(TAG, "✅ 激励视频播放完成");
                // A full playback counts as completed even when no reward arrives; either this or
                // a valid `onRewardArrived` makes close report true.
                mIsRewardVideoCompleted = true;
            }

            @Override
            public void onVideoError() {
                Log.e(TAG, "❌ 激励视频播放失败");
                mIsRewardVideoCompleted = false;
            }
            
            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                // `rewardType` is only logged; every reward type is treated the same when setting
                // the flag.
                Log.d(TAG, "========== 激励奖励到达 ==========");
                Log.d(TAG, "  是否有效: " + isRewardValid);
                Log.d(TAG, "  奖励类型: " + rewardType + " (0:基础奖励 >0:进阶奖励)");
                
                // The flag is changed only inside this block, so when `extraInfo` is null nothing
                // changes, even if `isRewardValid` is true.
                if (extraInfo != null) {
                    String rewardName = extraInfo.getString("reward_extra_key_reward_name", "");
                    int rewardAmount = extraInfo.getInt("reward_extra_key_reward_amount", 0);
                    int proposeRatio = extraInfo.getInt("reward_extra_key_reward_propose", 0);
                    String errorCode = extraInfo.getString("reward_extra_key_error_code", "");
                    String errorMsg = extraInfo.getString("reward_extra_key_error_msg", "");
                    
                    Log.d(TAG, "  奖励名称: " + rewardName);
                    Log.d(TAG, "  奖励数量: " + rewardAmount);
                    Log.d(TAG, "  建议奖励百分比: " + proposeRatio + "%");
                    
                    // An invalid reward returns without clearing the flag, so a video that already
                    // finished still reports `isCompleted` true on close.
                    if (!isRewardValid) {
                        Log.e(TAG, "❌ 奖励验证失败:");
                        Log.e(TAG, "  错误码: " + errorCode);
                        Log.e(TAG, "  错误信息: " + errorMsg);
                        return;
                    }
                    
                    // 奖励有效，标记为已完成
                    Log.d(TAG, "✅ 奖励验证成功，可以发放奖励");
                    mIsRewardVideoCompleted = true;
                }
            }
            
            @Override
            public void onSkippedVideo() {
                // Skipping leaves `mIsRewardVideoCompleted` as it is, unlike the full-screen
                // listener, which clears its flag on skip.
                Log.d(TAG, "⚠️ 用户跳过了视频");
            }
            
            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String message) {
                // 奖励结果在 onRewardArrived 中处理
            }
        });
    }

    /**
     * 显示激励视频广告
     */
    @UniJSMethod(uiThread = true)
    public void showRewardVideoAd(JSONObject options, UniJSCallback callback) {
        try {
            // Requires an earlier successful load. `mRewardVideoAd` stays set after showing and is
            // replaced only by the next `loadRewardVideoAd`.
            if (mRewardVideoAd == null) {
                Log.e(TAG, "激励视频广告未加载");
                invokeCallback(callback, -1, "激励视频广告未加载，请先调用loadRewardVideoAd");
                return;
            }

            // The SDK call takes an Activity to present the video; any other context type returns
            // -1 before anything is shown.
            if (!(mUniSDKInstance.getContext() instanceof Activity)) {
                invokeCallback(callback, -1, "Context不是Activity");
                return;
            }

            Activity activity = (Activity) mUniSDKInstance.getContext();
            
            Log.d(TAG, "显示激励视频广告");
            mRewardVideoAd.showRewardVideoAd(activity);
            // Code 0 means only that the show call returned without throwing. Playback and reward
            // outcomes reach JS later through the close callback.
            invokeCallback(callback, 0, "激励视频广告显示成功");

        } catch (Exception e) {
            Log.e(TAG, "显示激励视频广告异常", e);
            invokeCallback(callback, -1, "显示激励视频广告异常: " + e.getMessage());
        }
    }

    /**
     * 销毁激励视频广告
     */
    private void destroyRewardVideoAd() {
        // Releases through the mediation manager when one exists. The field is nulled in both
        // cases, so show reports "not loaded" until the next load succeeds.
        if (mRewardVideoAd != null) {
            if (mRewardVideoAd.getMediationManager() != null) {
                mRewardVideoAd.getMediationManager().destroy();
            }
            mRewardVideoAd = null;
            Log.d(TAG, "销毁激励视频广告");
        }
    }

    // ==================== 插全屏广告 ====================
    
    /**
     * 加载插全屏广告
     */
    @UniJSMethod(uiThread = true)
    public void loadFullScreenVideoAd(JSONObject options, UniJSCallback callback) {
        try {
            Log.d(TAG, "========== 加载插全屏广告 ==========");
            Log.d(TAG, "收到参数: " + options);
            
            // 🔧 检查mTTAdNative是否为null，如果为null则尝试重新创建
            if (!ensureAdNativeReady()) {
                invokeCallback(callback, -1, "SDK未初始化");
                return;
            }
            
            String adId = options.getString("adId");
            // An empty id is rejected before the existing full-screen ad is destroyed.
            if (adId == null || adId.isEmpty()) {
                Log.e(TAG, "adId不能为空");
                invokeCallback(callback, -1, "adId不能为空");
                return;
            }

            // 销毁旧的插全屏广告
            destroyFullScreenVideoAd();

            // 获取参数
            int orientation = options.getIntValue("orientation")>0?options.getIntValue("orientation"):TTAdConstant.VERTICAL;

            // 创建广告位配置
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(adId)
                    .setOrientation(orientation)
                    .build();
            // The orientation is taken from options only when positive. A missing or 0 value reads
            // as 0 through `getIntValue` and falls back to `TTAdConstant.VERTICAL`.
            Log.d(TAG, "AdSlot创建成功,开始加载插全屏广告...");

            // 加载插全屏广告
            mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "插全屏广告加载失败:");
                    Log.e(TAG, "  错误码: " + code);
                    Log.e(TAG, "  错误信息: " + message);
                    invokeCallback(callback, code, "插全屏广告加载失败: " + message);
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    Log.d(TAG, "插全屏广告加载成功");
                    // As with reward video, the cached callback below reassigns the field without
                    // binding, so listeners come only from this load callback.
                    mFullScreenVideoAd = ad;
                    bindFullScreenVideoAdListener(ad);
                    invokeCallback(callback, 0, "插全屏广告加载成功");
                }

                @Override
                public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                    Log.d(TAG, "插全屏广告缓存完成");
                    mFullScreenVideoAd = ad;
                }

                @Override
                public void onFullScreenVideoCached() {
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "加载插全屏广告异常", e);
            invokeCallback(callback, -1, "加载插全屏广告异常: " + e.getMessage());
        }
    }

    /**
     * 绑定插全屏广告监听器
     */
    private void bindFullScreenVideoAdListener(TTFullScreenVideoAd ad) {
        // 重置视频播放完成标志
        mIsFullScreenVideoCompleted = false;
        
        // Like the reward listener, these handlers use the module's fields, so close reports
        // whichever flag and callback are current.
        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.d(TAG, "✅ 插全屏广告展示");
            }

            @Override
            public void onAdVideoBarClick() {
                Log.d(TAG, "✅ 插全屏广告点击");
            }

            @Override
            public void onAdClose() {
                // The flag is not cleared here; it changes again only on a skip, a completion, or
                // when the next load binds a new ad.
                Log.d(TAG, "✅ 插全屏广告关闭");
                
                // 触发广告关闭事件回调
                if (mFullScreenVideoCloseCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("isCompleted", mIsFullScreenVideoCompleted);
                    Log.d(TAG, "触发插全屏广告关闭回调，播放完成: " + mIsFullScreenVideoCompleted);
                    mFullScreenVideoCloseCallback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void onVideoComplete() {
                Log.d(TAG, "✅ 插全屏视频播放完成");
                mIsFullScreenVideoCompleted = true;
            }

            @Override
            public void onSkippedVideo() {
                Log.d(TAG, "⚠️ 用户跳过了插全屏视频");
                // A skip marks the ad as not completed even if `onVideoComplete` fired earlier,
                // because this event is the last to write the flag.
                mIsFullScreenVideoCompleted = false;
            }
        });
    }

    /**
     * 显示插全屏广告
     */
    @UniJSMethod(uiThread = true)
    public void showFullScreenVideoAd(JSONObject options, UniJSCallback callback) {
        try {
            // Requires an earlier successful `loadFullScreenVideoAd`; the ad is not cleared after
            // showing.
            if (mFullScreenVideoAd == null) {
                Log.e(TAG, "插全屏广告未加载");
                invokeCallback(callback, -1, "插全屏广告未加载,请先调用loadFullScreenVideoAd");
                return;
            }

            if (!(mUniSDKInstance.getContext() instanceof Activity)) {
                invokeCallback(callback, -1, "Context不是Activity");
                return;
            }

            Activity activity = (Activity) mUniSDKInstance.getContext();
            Log.d(TAG, "显示插全屏广告");
            mFullScreenVideoAd.showFullScreenVideoAd(activity);
            // Success here means only that the show call returned; completion state reaches JS
            // through the close callback.
            invokeCallback(callback, 0, "插全屏广告显示成功");

        } catch (Exception e) {
            Log.e(TAG, "显示插全屏广告异常", e);
            invokeCallback(callback, -1, "显示插全屏广告异常: " + e.getMessage());
        }
    }

    /**
     * 销毁插全屏广告
     */
    private void destroyFullScreenVideoAd() {
        // Releases through the mediation manager when present, then nulls the field so show
        // reports "not loaded" until reloaded.
        if (mFullScreenVideoAd != null) {
            if (mFullScreenVideoAd.getMediationManager() != null) {
                mFullScreenVideoAd.getMediationManager().destroy();
            }
            mFullScreenVideoAd = null;
            Log.d(TAG, "销毁插全屏广告");
        }
    }

    // ==================== 信息流广告 ====================
    
    /**
     * 加载信息流广告
     */
    @UniJSMethod(uiThread = true)
    public void loadFeedAd(JSONObject options, UniJSCallback callback) {
        try {
            Log.d(TAG, "========== 加载信息流广告 ==========");
            Log.d(TAG, "收到参数: " + options);
            
            // 🔧 检查mTTAdNative是否为null，如果为null则尝试重新创建
            if (!ensureAdNativeReady()) {
                invokeCallback(callback, -1, "SDK未初始化");
                return;
            }
            
            // A missing id is rejected before any existing instance is touched or config is saved.
            String adId = options.getString("adId");
            if (adId == null || adId.isEmpty()) {
                Log.e(TAG, "adId不能为空");
                invokeCallback(callback, -1, "adId不能为空");
                return;
            }

            // 🔑 获取instanceId，未传入时使用default
            String instanceId = options.getString("instanceId");
            // Only a non-empty id counts as user-provided. Such ids enable reuse mode, while the
            // fallback id "default" is destroyed and reloaded on every call.
            boolean isUserProvidedInstanceId = (instanceId != null && !instanceId.isEmpty());
            
            if(!isUserProvidedInstanceId){
                instanceId = "default";
                Log.d(TAG, "⚠️ 未指定instanceId，使用默认模式：每次重新加载");
            }else{
                Log.d(TAG, "✅ 指定instanceId: " + instanceId + "，使用复用模式");
            }
            
            

            // 检查该实例是否已加载
            if (mFeedAdMap.containsKey(instanceId)) {
                // Reuse answers success at once and reads no other option, so a new size,
                // position, `adCount` or `useActualSize` has no effect until `destroyFeedAd`
                // removes the instance.
                if (isUserProvidedInstanceId) {
                    // 💡 复用模式：实例已加载，直接返回成功
                    Log.d(TAG, "实例已加载，复用: instanceId=" + instanceId);
                    invokeCallback(callback, 0, "广告已加载");
                    return;
                } else {
                    // 💡 默认模式：销毁并重新加载
                    Log.d(TAG, "默认实例已存在，销毁并重新加载");
                    // The old default ad and its container are removed before the new request is
                    // sent, so if the new load fails, no default feed ad remains.
                    destroyFeedAdById(instanceId);
                }
            }

            // 创建final变量供内部类使用
            final String finalInstanceId = instanceId;
            
            // 🔧 提前保存配置，防止onRenderSuccess时配置丢失
            FeedAdConfig config = new FeedAdConfig();
            // The config is saved before the request so the express `onRenderSuccess` finds
            // `useActualSize` and placement even if it fires before `showFeedAd`; `showFeedAd`
            // later overwrites every field.
            config.top = options.getIntValue("top");
            config.left = options.getIntValue("left");
            config.width = options.getIntValue("width");  // 保存dp值
            config.height = options.getIntValue("height");  // 保存dp值
            config.position = options.getString("position");
            config.useActualSize = options.getBooleanValue("useActualSize");
            mFeedAdConfigMap.put(finalInstanceId, config);
            Log.d(TAG, "  提前保存显示配置: useActualSize=" + config.useActualSize + ", top=" + config.top + ", left=" + config.left);
            
            // 获取屏幕尺寸
            float density = mUniSDKInstance.getContext().getResources().getDisplayMetrics().density;
            // Unlike the banner, feed sizes are in px, and the default width is the full screen
            // width in pixels.
            int screenWidth = mUniSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels;
            
            // 从配置中获取宽度和高度（dp单位），转换为px
            int widthDp = options.getIntValue("width");
            int heightDp = options.getIntValue("height");
            
            // 转换dp为px（四舍五入）
            int width = screenWidth;  // 默认全屏宽度
            int height = 0;  // 默认自适应高度
            
            if (widthDp > 0) {
                // Rounds dp to the nearest px: 101 dp at density 2.75 is 277.75, plus 0.5 gives
                // 278.25, which truncates to 278 px.
                width = (int) (widthDp * density + 0.5f);
            }
            if (heightDp > 0) {
                height = (int) (heightDp * density + 0.5f);
            }
            
            
            // 获取广告数量（默认1，限制为1~3个）
            int adCount = options.getIntValue("adCount");
            // Out-of-range counts are reset to 1 rather than clamped: 5 becomes 1, not 3, and a
            // missing key (0) also becomes 1.
            if (adCount < 1 || adCount > 3) {
                adCount = 1;
            }
            
            // A missing key reads as false, so icon-style ads are requested only when JS passes
            // true.
            boolean supportIconStyle = options.getBooleanValue("supportIconStyle");
            
            Log.d(TAG, "信息流广告配置: instanceId=" + finalInstanceId);
            Log.d(TAG, "  传入尺寸(dp): width=" + widthDp + "dp, height=" + heightDp + "dp");
            Log.d(TAG, "  转换后(px): width=" + width + "px, height=" + height + "px");
            Log.d(TAG, "  density=" + density + ", adCount=" + adCount);
            Log.d(TAG, "  supportIconStyle=" + supportIconStyle);

            // 创建广告位配置
            AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
                    .setCodeId(adId)
                    .setImageAcceptedSize(width, height)
                    .setAdCount(adCount);
            
            // 支持icon样式的广告
            if (supportIconStyle) {
                adSlotBuilder.supportIconStyle();
                Log.d(TAG, "  ✅ 已启用icon样式支持");
            }
            
            AdSlot adSlot = adSlotBuilder.build();
            
            Log.d(TAG, "AdSlot创建成功,开始加载信息流广告...");

            // 加载信息流广告
            mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "信息流广告加载失败:");
                    Log.e(TAG, "  错误码: " + code);
                    Log.e(TAG, "  错误信息: " + message);
                    invokeCallback(callback, code, "信息流广告加载失败: " + message);
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> ads) {
                    if (ads == null || ads.isEmpty()) {
                        Log.e(TAG, "信息流广告列表为空");
                        invokeCallback(callback, -1, "信息流广告列表为空");
                        return;
                    }

                    // Only the first ad is bound and stored even when `adCount` is above 1.
                    // Binding calls `render()` before the map entry is written, and later
                    // callbacks such as `onAdShow` look the ad up in `mFeedAdMap`.
                    TTFeedAd ad = ads.get(0);
                    
                    // 绑定监听器
                    bindFeedAdListener(ad, finalInstanceId);
                    
                    // 保存到映射表
                    mFeedAdMap.put(finalInstanceId, ad);
                    
                    // default实例同步到单实例引用
                    if ("default".equals(finalInstanceId )) {
                        // `mFeedAd` is a second reference to the default ad. `showFeedAd` uses it
                        // as a fallback, and `destroyFeedAdById` clears it by identity.
                        mFeedAd = ad;
                    }
                    
                    Log.d(TAG, "✅ 信息流广告加载成功, instanceId=" + finalInstanceId + ", 共" + ads.size() + "个广告");
                    invokeCallback(callback, 0, "信息流广告加载成功");
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "加载信息流广告异常", e);
            invokeCallback(callback, -1, "加载信息流广告异常: " + e.getMessage());
        }
    }

    /**
     * 绑定信息流广告监听器
     */
    private void bindFeedAdListener(TTFeedAd ad, String instanceId) {
        // 处理模板广告
        if (ad.getMediationManager() != null && ad.getMediationManager().isExpress()) {
            // Express (template) ads render through this listener. Self-rendered ads get only the
            // dislike callback, and `showFeedAd` rejects them.
            Log.d(TAG, "这是模板信息流广告, instanceId=" + instanceId);
            
            // The listener is set before the `render()` call that follows it, so render outcomes
            // arrive here. All lookups inside use the captured `instanceId`.
            ad.setExpressRenderListener(new MediationExpressRenderListener() {
                @Override
                public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                    // `width` and `height` are treated as dp here and scaled by density below when
                    // placing icon ads.
                    Log.d(TAG, "✅ 模板信息流广告渲染成功: instanceId=" + instanceId + 
                          ", width=" + width + "dp, height=" + height + "dp");
                    
                    // 💡 使用提前保存的配置（从FeedAdConfigMap读取）
                    FeedAdConfig config = mFeedAdConfigMap.get(instanceId);
                    
                    // With no saved config, or with `useActualSize` false, this callback does
                    // nothing, and placement waits for `showFeedAd` to add `getAdView()`.
                    if (config != null && config.useActualSize) {
                        // icon广告模式：使用实际渲染尺寸
                        Log.d(TAG, "  使用实际渲染尺寸（icon广告模式）");
                    } else {
                        // 非icon广告模式：由showFeedAd添加到容器
                        return;
                    }
                    
                    // icon广告专用分支
                    if (!(mUniSDKInstance.getContext() instanceof Activity)) {
                        // No container is created for a non-Activity context; the rendered view is
                        // then never attached by this path.
                        Log.e(TAG, "  Context不是Activity，无法添加广告视图");
                        return;
                    }
                    
                    Activity activity = (Activity) mUniSDKInstance.getContext();
                    ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
                    
                    // 获取或创建容器
                    FrameLayout container = mFeedContainerMap.get(instanceId);
                    // Shares `mFeedContainerMap` with `showFeedAd`, so whichever runs first
                    // creates and attaches the container and the other reuses it.
                    if (container == null) {
                        container = new FrameLayout(activity);
                        container.setId(View.generateViewId());
                        rootView.addView(container);
                        mFeedContainerMap.put(instanceId, container);
                        Log.d(TAG, "  创建新容器: instanceId=" + instanceId);
                    }
                    
                    // 计算实际渲染尺寸（dp转px）
                    float density = activity.getResources().getDisplayMetrics().density;
                    // The rendered size is rounded to px: a 64 × 64 dp render at density 3.0 gives
                    // 192.5, which truncates to 192 px on each side.
                    int actualWidthPx = (int) (width * density + 0.5f);
                    int actualHeightPx = (int) (height * density + 0.5f);
                    
                    // 创建LayoutParams
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            actualWidthPx,
                            actualHeightPx
                    );
                    
                    // 使用提前保存的配置（处理预设位置和自定义位置）
                    if (config.position == null || config.position.isEmpty()) {
                        // 自定义位置：使用提前保存的top和left
                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        
                        // 将dp转换为px
                        int topPx = (int) (config.top * density + 0.5f);
                        // Custom placement: `top`=20 and `left`=16 at density 2.0 give 40.5 and
                        // 32.5, so the margins are 40 px and 32 px from the window's top-left.
                        int leftPx = (int) (config.left * density + 0.5f);
                        
                        params.topMargin = topPx;
                        params.leftMargin = leftPx;
                        Log.d(TAG, "  自定义位置: top=" + config.top + "dp -> " + topPx + "px, left=" + config.left + "dp -> " + leftPx + "px");
                    } else {
                        // 预设位置
                        switch (config.position.toLowerCase()) {
                            // Preset names match case-insensitively. An unknown name falls back to
                            // top-left without margins, unlike the custom branch, which applies
                            // `top` and `left`.
                            case "center":
                                params.gravity = Gravity.CENTER;
                                break;
                            case "top":
                                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                break;
                            case "bottom":
                                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                break;
                            default:
                                params.gravity = Gravity.TOP | Gravity.LEFT;
                                break;
                        }
                    }
                    
                    // Layout params are replaced on every render, and emptying first keeps one ad
                    // view per container.
                    container.setLayoutParams(params);
                    container.removeAllViews();
                    container.addView(view);
                    container.setVisibility(View.VISIBLE);
                    
                    Log.d(TAG, "  ✅ icon广告已使用实际渲染尺寸添加到容器: " + 
                          actualWidthPx + "px x " + actualHeightPx + "px");
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    // A render failure goes to the same close callback as dislike, marked with
                    // reason "render_fail". The ad stays in `mFeedAdMap` and the container is left
                    // as it was.
                    Log.e(TAG, "❌ 模板信息流广告渲染失败: instanceId=" + instanceId + ", " + msg + " (code: " + code + ")");
                    
                    // 渲染失败也触发关闭回调
                    UniJSCallback callback = mFeedAdCloseCallbackMap.get(instanceId);
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("reason", "render_fail");
                        result.put("message", msg);
                        result.put("code", code);
                        result.put("instanceId", instanceId);
                        callback.invokeAndKeepAlive(result);
                        Log.d(TAG, "✅ 已触发信息流广告关闭回调（渲染失败）: instanceId=" + instanceId);
                    } else {
                        Log.w(TAG, "⚠️ 未注册信息流广告关闭回调: instanceId=" + instanceId);
                    }
                }

                @Override
                public void onAdClick() {
                    Log.d(TAG, "✅ 模板信息流广告点击: instanceId=" + instanceId);
                }

                @Override
                public void onAdShow() {
                    // The ad is looked up again by `instanceId`, so an instance destroyed or not
                    // yet stored sends no eCPM. A kept-alive callback fires on every show.
                    Log.d(TAG, "✅ 模板信息流广告展示: instanceId=" + instanceId);
                    
                    // 在广告展示时获取并回传 eCPM 信息
                    TTFeedAd currentAd = mFeedAdMap.get(instanceId);
                    if (currentAd != null && currentAd.getMediationManager() != null) {
                        MediationNativeManager mediationManager = currentAd.getMediationManager();
                        JSONObject ecpmInfo = extractEcpmInfo(mediationManager);
                        
                        if (ecpmInfo != null) {
                            // 触发该广告位的 eCPM 回调
                            UniJSCallback callback = mAdEcpmCallbackMap.get(instanceId);
                            if (callback != null) {
                                callback.invokeAndKeepAlive(ecpmInfo);
                                Log.d(TAG, "✅ 已触发eCPM回调: instanceId=" + instanceId);
                            } else {
                                Log.w(TAG, "⚠️ 未注册eCPM回调: instanceId=" + instanceId);
                            }
                        }
                    }
                }
            });

            // 渲染广告
            ad.render();
        } else {
            // Self-rendered ads skip `render()` and the express listener; `showFeedAd` later
            // reports them as unsupported.
            Log.d(TAG, "这是自渲染信息流广告, instanceId=" + instanceId);
        }

        // 设置 Dislike 监听器
        ad.setDislikeCallback((Activity) mUniSDKInstance.getContext(),
                new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onShow() {
                        Log.d(TAG, "Dislike弹窗展示: instanceId=" + instanceId);
                    }

                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        // Dislike empties and hides the container but keeps the ad and container
                        // in their maps. A non-icon `showFeedAd` for the same id re-adds the view;
                        // in icon mode the empty container makes `showFeedAd` report that it is
                        // waiting for render.
                        Log.d(TAG, "用户不喜欢此广告: instanceId=" + instanceId + ", " + value);
                        
                        // 💡 隐藏对应的广告容器
                        FrameLayout container = mFeedContainerMap.get(instanceId);
                        if (container != null) {
                            container.removeAllViews();
                            container.setVisibility(View.GONE);
                        }
                        
                        // 触发广告关闭事件回调
                        UniJSCallback callback = mFeedAdCloseCallbackMap.get(instanceId);
                        if (callback != null) {
                            JSONObject result = new JSONObject();
                            result.put("reason", "dislike");
                            result.put("message", value);
                            result.put("position", position);
                            result.put("instanceId", instanceId);
                            callback.invokeAndKeepAlive(result);
                            Log.d(TAG, "✅ 已触发信息流广告关闭回调（用户不喜欢）: instanceId=" + instanceId);
                        } else {
                            Log.w(TAG, "⚠️ 未注册信息流广告关闭回调: instanceId=" + instanceId);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "取消Dislike: instanceId=" + instanceId);
                    }
                });
    }

    /**
     * 创建信息流广告容器
     */
    private void createFeedContainer() {
        // Builds a full-width, vertically wrapped container centred on the decor view and stores
        // it in `mFeedContainer`, outside the per-instance map.
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) mUniSDKInstance.getContext();
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();

        // 创建容器
        mFeedContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Centred both ways within the decor view; starts hidden like the banner container.
        params.gravity = Gravity.CENTER;
        mFeedContainer.setLayoutParams(params);
        mFeedContainer.setVisibility(View.GONE);

        // 添加到根View
        rootView.addView(mFeedContainer);
        Log.d(TAG, "创建信息流容器成功");
    }

    /**
     * 显示信息流广告
     */
    @UniJSMethod(uiThread = true)
    public void showFeedAd(JSONObject options, UniJSCallback callback) {
        try {
            // 🔑 获取instanceId，未传入时使用default
            String instanceId = options.getString("instanceId");
            // Uses the same id defaulting as `loadFeedAd`, so a show without an id targets the
            // instance loaded without one.
            if (instanceId == null || instanceId.isEmpty()) {
                instanceId = "default";
            }

            Log.d(TAG, "========== 显示信息流广告 ==========");
            Log.d(TAG, "instanceId: " + instanceId);
            Log.d(TAG, "配置参数: " + options);

            // 查找对应的广告实例
            TTFeedAd ad = mFeedAdMap.get(instanceId);
            if (ad == null) {
                // 如果是default，尝试使用mFeedAd
                if ("default".equals(instanceId) && mFeedAd != null) {
                    ad = mFeedAd;
                } else {
                    Log.e(TAG, "信息流广告未加载: instanceId=" + instanceId);
                    invokeCallback(callback, -1, "信息流广告未加载,请先调用loadFeedAd");
                    return;
                }
            }

            // Checked after the ad lookup, so a missing ad is reported before a wrong context
            // type.
            if (!(mUniSDKInstance.getContext() instanceof Activity)) {
                invokeCallback(callback, -1, "Context不是Activity");
                return;
            }

            Activity activity = (Activity) mUniSDKInstance.getContext();

            // 模板广告
            if (ad.getMediationManager() != null && ad.getMediationManager().isExpress()) {
                // 💡 优先使用配置中传入的useActualSize参数
                FeedAdConfig config = mFeedAdConfigMap.get(instanceId);
                // Show options overwrite everything `loadFeedAd` saved, including `useActualSize`.
                // Omitting a key resets that field to 0, false or null instead of keeping the
                // load-time value.
                if (config == null) {
                    config = new FeedAdConfig();
                    mFeedAdConfigMap.put(instanceId, config);
                }
                
                // 更新配置（JS层传入的参数优先）
                config.useActualSize = options.getBooleanValue("useActualSize");
                config.top = options.getIntValue("top");
                config.left = options.getIntValue("left");
                config.width = options.getIntValue("width");
                config.height = options.getIntValue("height");
                config.position = options.getString("position");
                
                Log.d(TAG, "  配置信息: useActualSize=" + config.useActualSize);
                
                if (config.useActualSize) {
                    // icon广告模式：需要检查是否已渲染
                    Log.d(TAG, "  icon广告模式，检查是否已渲染...");
                    
                    // Icon mode never adds a view here. A non-empty container means
                    // `onRenderSuccess` already placed the ad; otherwise the render callback
                    // places it later using the config just saved. Both cases report code 0.
                    FrameLayout container = mFeedContainerMap.get(instanceId);
                    if (container != null && container.getChildCount() > 0) {
                        // 已在onRenderSuccess中显示，无需再次渲染
                        Log.d(TAG, "  ✅ icon广告已在onRenderSuccess中显示");
                        invokeCallback(callback, 0, "icon广告已显示");
                        return;
                    } else {
                        // 未渲染，等待onRenderSuccess回调
                        Log.d(TAG, "  ⏳ icon广告尚未渲染，等待onRenderSuccess回调自动显示");
                        invokeCallback(callback, 0, "icon广告配置已设置，等待渲染完成");
                        return;
                    }
                }
                
                // 非icon广告模式：将广告视图添加到容器
                ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
                // `getAdView` supplies the rendered express view for non-icon placement; a null
                // view is reported as -1 and nothing is attached.
                View adView = ad.getAdView();
                if (adView == null) {
                    Log.e(TAG, "❌ 信息流广告视图为null");
                    invokeCallback(callback, -1, "信息流广告视图获取失败");
                    return;
                }
                
                // 获取或创建容器
                FrameLayout container = mFeedContainerMap.get(instanceId);
                // Creates and attaches the container on first show. Later shows reuse it, and
                // `destroyFeedAdById` removes it.
                if (container == null) {
                    container = new FrameLayout(activity);
                    container.setId(View.generateViewId());
                    rootView.addView(container);
                    mFeedContainerMap.put(instanceId, container);
                    Log.d(TAG, "创建新容器: instanceId=" + instanceId);
                }
                
                // 获取屏幕尺寸
                float density = activity.getResources().getDisplayMetrics().density;
                // Used only by the custom branch below as its default width.
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                
                // 创建LayoutParams
                FrameLayout.LayoutParams params;
                
                // 获取位置参数
                String position = options.getString("position");
                
                // Preset position: a missing width becomes `MATCH_PARENT` and a missing height
                // `WRAP_CONTENT`, while `top` and `left` are ignored.
                if (position != null && !position.isEmpty()) {
                    // 使用预设位置，宽高根据传入的width和height设置
                    // 宽度和高度：如果传入则转换dp为px，否则使用默认值
                    int widthDp = options.getIntValue("width");
                    int heightDp = options.getIntValue("height");
                    // Example: `width`=300 at density 2.5 gives 750.5, so 750 px; `width`=0 gives
                    // `MATCH_PARENT`.
                    int width = widthDp > 0 ? (int)(widthDp * density + 0.5f) : FrameLayout.LayoutParams.MATCH_PARENT;
                    int height = heightDp > 0 ? (int)(heightDp * density + 0.5f) : FrameLayout.LayoutParams.WRAP_CONTENT;
                    
                    params = new FrameLayout.LayoutParams(width, height);
                    
                    Log.d(TAG, "预设位置参数转换: width=" + widthDp + "dp -> " + width + "px, height=" + heightDp + "dp -> " + height + "px");
                    
                    switch (position.toLowerCase()) {
                        case "center":
                            params.gravity = Gravity.CENTER;
                            Log.d(TAG, "使用预设位置: 屏幕居中");
                            break;
                        case "top":
                            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            Log.d(TAG, "使用预设位置: 顶部居中");
                            break;
                        case "bottom":
                            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                            Log.d(TAG, "使用预设位置: 底部居中");
                            break;
                        default:
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            // An unknown preset is placed at top-left with no margins and a
                            // warning log rather than an error result.
                            Log.w(TAG, "未知的预设位置: " + position + ", 使用左上角");
                            break;
                    }
                } else {
                    // 使用自定义位置和尺寸（左上角定位）
                    int widthDp = options.getIntValue("width");
                    int heightDp = options.getIntValue("height");
                    int topDp = options.getIntValue("top");
                    int leftDp = options.getIntValue("left");
                    
                    // 转换dp为px
                    int width = widthDp > 0 ? (int)(widthDp * density + 0.5f) : screenWidth;
                    // Custom placement defaults to the screen width in px rather than
                    // `MATCH_PARENT`. On a 1080 px screen with no width, the width is 1080, and
                    // `top`=100 at density 3.0 becomes a 300 px margin.
                    int height = heightDp > 0 ? (int)(heightDp * density + 0.5f) : FrameLayout.LayoutParams.WRAP_CONTENT;
                    int topPx = (int)(topDp * density + 0.5f);
                    int leftPx = (int)(leftDp * density + 0.5f);
                    
                    params = new FrameLayout.LayoutParams(width, height);
                    params.gravity = Gravity.TOP | Gravity.LEFT;  // 使用左上角定位
                    params.topMargin = topPx;
                    params.leftMargin = leftPx;
                    
                    Log.d(TAG, "自定义位置参数转换:");
                    Log.d(TAG, "  top: " + topDp + "dp -> " + topPx + "px");
                    Log.d(TAG, "  left: " + leftDp + "dp -> " + leftPx + "px");
                    Log.d(TAG, "  width: " + widthDp + "dp -> " + width + "px");
                    Log.d(TAG, "  height: " + heightDp + "dp -> " + height + "px");
                }
                
                // Each show rewrites the layout params, so repeated calls move or resize the same
                // container and replace its single child.
                container.setLayoutParams(params);
                container.removeAllViews();
                container.addView(adView);
                container.setVisibility(View.VISIBLE);
                
                // 如果是default实例，同步更新mFeedContainer
                if ("default".equals(instanceId)) {
                    // Keeps `mFeedContainer` pointing at the default container, which `hideFeedAd`
                    // uses as a fallback.
                    mFeedContainer = container;
                }
                
                Log.d(TAG, "✅ 显示信息流广告成功: instanceId=" + instanceId);
                invokeCallback(callback, 0, "显示信息流广告成功");
                
            } else {
                // 自渲染广告：需要自定义UI
                Log.e(TAG, "❌ 暂不支持自渲染信息流广告");
                // Self-rendered ads reach this branch because they lack an express mediation
                // manager; they stay loaded but are never shown.
                invokeCallback(callback, -1, "暂不支持自渲染信息流广告");
            }

        } catch (Exception e) {
            Log.e(TAG, "显示信息流广告异常", e);
            invokeCallback(callback, -1, "显示信息流广告异常: " + e.getMessage());
        }
    }

    /**
     * 隐藏信息流广告
     */
    @UniJSMethod(uiThread = true)
    public void hideFeedAd(JSONObject options, UniJSCallback callback) {
        try {
            String instanceId = options.getString("instanceId");
            if (instanceId == null || instanceId.isEmpty()) {
                instanceId = "default";
            }
            
            // Hiding changes only visibility. The ad, its view and all map entries stay in place,
            // and a non-icon `showFeedAd` sets the container visible again.
            FrameLayout container = mFeedContainerMap.get(instanceId);
            if (container == null && "default".equals(instanceId)) {
                container = mFeedContainer;
            }
            
            if (container == null) {
                invokeCallback(callback, -1, "信息流广告未加载: instanceId=" + instanceId);
                return;
            }

            container.setVisibility(View.GONE);
            Log.d(TAG, "隐藏信息流广告: instanceId=" + instanceId);
            invokeCallback(callback, 0, "隐藏信息流广告成功");

        } catch (Exception e) {
            Log.e(TAG, "隐藏信息流广告异常", e);
            invokeCallback(callback, -1, "隐藏信息流广告异常: " + e.getMessage());
        }
    }

    /**
     * 销毁信息流广告
     */
    @UniJSMethod(uiThread = true)
    public void destroyFeedAd(JSONObject options, UniJSCallback callback) {
        try {
            String instanceId = options.getString("instanceId");
            if (instanceId == null || instanceId.isEmpty()) {
                instanceId = "default";  // 未传入时销毁default实例
            }
            
            // Existence is judged by `mFeedAdMap` alone, so an instance whose load is pending or
            // failed returns -1 even if a saved config exists.
            if (!mFeedAdMap.containsKey(instanceId)) {
                Log.w(TAG, "广告实例不存在: instanceId=" + instanceId);
                invokeCallback(callback, -1, "广告实例不存在: " + instanceId);
                return;
            }
            
            // Saved config and the eCPM and close callbacks for this id are not removed, so a
            // later load under the same id fires the same JS callbacks.
            destroyFeedAdById(instanceId);
            Log.d(TAG, "✅ 销毁信息流广告成功: instanceId=" + instanceId);
            invokeCallback(callback, 0, "销毁成功");

        } catch (Exception e) {
            Log.e(TAG, "销毁信息流广告异常", e);
            invokeCallback(callback, -1, "销毁异常: " + e.getMessage());
        }
    }

    /**
     * 销毁所有信息流广告（内部使用）
     */
    private void destroyAllFeedAd() {
        // 销毁所有实例（遍历副本，destroyFeedAdById会修改映射表）
        for (String instanceId : new ArrayList<>(mFeedAdMap.keySet())) {
            // Each call removes map entries, hence the iteration over a copied key list.
            destroyFeedAdById(instanceId);
        }
        mFeedAdMap.clear();
        mFeedContainerMap.clear();
        
        // 清理default实例引用
        if (mFeedAd != null) {
            // `mFeedAd` is non-null here only if it no longer matches a destroyed map entry,
            // because `destroyFeedAdById` clears it when it destroys that same object.
            mFeedAd.destroy();
            mFeedAd = null;
        }
        
        // `mFeedContainer` is emptied, hidden and dropped, but unlike map containers it is not
        // detached from its parent here.
        if (mFeedContainer != null) {
            mFeedContainer.removeAllViews();
            mFeedContainer.setVisibility(View.GONE);
            mFeedContainer = null;
        }
        
        Log.d(TAG, "销毁所有信息流广告");
    }
    
    /**
     * 根据instanceId销毁指定实例
     */
    private void destroyFeedAdById(String instanceId) {
        // The ad and container halves are handled independently, so a missing ad or a missing
        // container is skipped and an unknown id does nothing.
        TTFeedAd ad = mFeedAdMap.get(instanceId);
        if (ad != null) {
            ad.destroy();
            mFeedAdMap.remove(instanceId);
            if (ad == mFeedAd) {
                mFeedAd = null;  // showFeedAd must not fall back to the released default ad
            }
            Log.d(TAG, "销毁信息流广告: instanceId=" + instanceId);
        }
        
        FrameLayout container = mFeedContainerMap.get(instanceId);
        if (container != null) {
            // The container is emptied, detached from the decor view and dropped from the map, so
            // the next show or icon render creates a fresh one.
            container.removeAllViews();
            container.setVisibility(View.GONE);
            
            // 从父容器移除
            if (container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            
            mFeedContainerMap.remove(instanceId);
        }
    }

    // ==================== 工具方法 ====================
    
    /**
     * 调用 JS 回调
     */
    private void invokeCallback(UniJSCallback callback, int code, String message) {
        // Null callbacks are skipped. `invoke` is the one-shot form, unlike the
        // `invokeAndKeepAlive` used for close and eCPM events.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("message", message);
            callback.invoke(result);
        }
    }
    
    
    // ==================== eCPM 回调管理 ====================
    
    /**
     * 注册信息流广告 eCPM 回调
     * 在广告展示时自动触发
     */
    @UniJSMethod(uiThread = false)
    public void onFeedAdEcpm(JSONObject options, UniJSCallback callback) {
        // Uses the same "default" fallback as the ad maps. The callback can be registered before
        // or after loading because `onAdShow` looks it up only when the ad shows.
        String instanceId = options.getString("instanceId");
        if (instanceId == null || instanceId.isEmpty()) {
            instanceId = "default";
        }
        Log.d(TAG, "注册信息流广告eCPM回调: instanceId=" + instanceId);
        mAdEcpmCallbackMap.put(instanceId, callback);
    }

    
    /**
     * 提取 eCPM 信息
     * @param mediationManager MediationNativeManager 对象
     * @return eCPM 信息 JSONObject，失败返回 null
     */
    private JSONObject extractEcpmInfo(MediationNativeManager mediationManager) {
        // Any failure returns null instead of throwing, so `onAdShow` simply sends nothing for
        // that show.
        try {
            if (mediationManager == null) {
                Log.w(TAG, "MediationManager为null，无法获取eCPM信息");
                return null;
            }
            
            // 通过 MediationNativeManager 获取 ecpmInfo
            MediationAdEcpmInfo ecpmInfo = mediationManager.getShowEcpm();
            
            // `getShowEcpm` describes the ad actually shown; a null result yields no callback.
            if (ecpmInfo == null) {
                Log.w(TAG, "EcpmInfo为null");
                return null;
            }
            
            // 构建返回数据
            JSONObject result = new JSONObject();
            
            // 基础信息
            result.put("ecpm", ecpmInfo.getEcpm());
            result.put("sdkName", ecpmInfo.getSdkName());
            result.put("customSdkName", ecpmInfo.getCustomSdkName());
            result.put("slotId", ecpmInfo.getSlotId());
            result.put("levelTag", ecpmInfo.getLevelTag());
            result.put("reqBiddingType", ecpmInfo.getReqBiddingType());
            result.put("errorMsg", ecpmInfo.getErrorMsg());
            result.put("requestId", ecpmInfo.getRequestId());
            result.put("ritType", ecpmInfo.getRitType());
            result.put("segmentId", ecpmInfo.getSegmentId());
            result.put("channel", ecpmInfo.getChannel());
            result.put("subChannel", ecpmInfo.getSubChannel());
            result.put("abTestId", ecpmInfo.getAbTestId());
            result.put("scenarioId", ecpmInfo.getScenarioId());
            
            // 自定义数据（Map转JSONObject）
            Map<String, String> customData = ecpmInfo.getCustomData();
            // `customData` is present in the result only when non-empty, so JS must treat the key
            // as optional.
            if (customData != null && !customData.isEmpty()) {
                JSONObject customDataJson = new JSONObject();
                for (Map.Entry<String, String> entry : customData.entrySet()) {
                    customDataJson.put(entry.getKey(), entry.getValue());
                }
                result.put("customData", customDataJson);
            }
            
            Log.d(TAG, "✅ 成功提取eCPM信息:");
            // The log labels eCPM in 分; the value goes to JS exactly as the SDK returns it, with
            // no unit conversion.
            Log.d(TAG, "  eCPM: " + ecpmInfo.getEcpm() + "分");
            Log.d(TAG, "  ADN: " + ecpmInfo.getSdkName());
            Log.d(TAG, "  代码位ID: " + ecpmInfo.getSlotId());
            
            return result;
            
        } catch (Exception e) {
            Log.e(TAG, "提取eCPM信息异常", e);
            return null;
        }
    }
    
    /**
     * 提取激励视频 eCPM 信息
     * @param mediationManager MediationRewardManager 对象
     * @return eCPM 信息 JSONObject，失败返回 null
     */
    private JSONObject extractRewardVideoEcpmInfo(MediationRewardManager mediationManager) {
        // Uses the same field mapping as `extractEcpmInfo`, but takes the reward ad's manager
        // type.
        try {
            if (mediationManager == null) {
                Log.w(TAG, "MediationRewardManager为null，无法获取eCPM信息");
                return null;
            }
            
            // 通过 MediationRewardManager 获取 ecpmInfo
            MediationAdEcpmInfo ecpmInfo = mediationManager.getShowEcpm();
            
            // A null eCPM object makes `onAdShow` skip the callback without any further log.
            if (ecpmInfo == null) {
                Log.w(TAG, "激励视频EcpmInfo为null");
                return null;
            }
            
            // 构建返回数据
            JSONObject result = new JSONObject();
            
            // 基础信息
            result.put("ecpm", ecpmInfo.getEcpm());
            result.put("sdkName", ecpmInfo.getSdkName());
            result.put("customSdkName", ecpmInfo.getCustomSdkName());
            result.put("slotId", ecpmInfo.getSlotId());
            result.put("levelTag", ecpmInfo.getLevelTag());
            result.put("reqBiddingType", ecpmInfo.getReqBiddingType());
            result.put("errorMsg", ecpmInfo.getErrorMsg());
            result.put("requestId", ecpmInfo.getRequestId());
            result.put("ritType", ecpmInfo.getRitType());
            result.put("segmentId", ecpmInfo.getSegmentId());
            result.put("channel", ecpmInfo.getChannel());
            result.put("subChannel", ecpmInfo.getSubChannel());
            result.put("abTestId", ecpmInfo.getAbTestId());
            result.put("scenarioId", ecpmInfo.getScenarioId());
            
            // 自定义数据
            Map<String, String> customData = ecpmInfo.getCustomData();
            // As in the feed version, the `customData` key is omitted when there are no entries.
            if (customData != null && !customData.isEmpty()) {
                JSONObject customDataJson = new JSONObject();
                for (Map.Entry<String, String> entry : customData.entrySet()) {
                    customDataJson.put(entry.getKey(), entry.getValue());
                }
                result.put("customData", customDataJson);
            }
            
            Log.d(TAG, "✅ 成功提取激励视频eCPM信息:");
            Log.d(TAG, "  eCPM: " + ecpmInfo.getEcpm() + "分");
            Log.d(TAG, "  ADN: " + ecpmInfo.getSdkName());
            Log.d(TAG, "  代码位ID: " + ecpmInfo.getSlotId());
            
            return result;
            
        } catch (Exception e) {
            Log.e(TAG, "提取激励视频eCPM信息异常", e);
            return null;
        }
    }
    
    /**
     * 注册激励视频 eCPM 回调
     * 在广告展示时自动触发
     */
    @UniJSMethod(uiThread = false)
    public void onRewardVideoAdEcpm(UniJSCallback callback) {
        // Replaces any earlier callback. Unlike feed eCPM, it takes no options because only one
        // reward ad is held at a time.
        Log.d(TAG, "注册激励视频广告eCPM回调");
        mRewardVideoEcpmCallback = callback;
    }
    
    // ==================== 关闭事件回调注册 ====================
    
    /**
     * 注册信息流广告关闭事件监听器
     */
    @UniJSMethod(uiThread = false)
    public void onFeedAdClose(JSONObject options, UniJSCallback callback) {
        // One callback per instance receives both dislike events (reason "dislike") and render
        // failures (reason "render_fail"), each with the `instanceId` included.
        String instanceId = options.getString("instanceId");
        if (instanceId == null || instanceId.isEmpty()) {
            instanceId = "default";
        }
        Log.d(TAG, "注册信息流广告关闭事件监听器: instanceId=" + instanceId);
        mFeedAdCloseCallbackMap.put(instanceId, callback);
    }
    
    // ==================== 生命周期管理 ====================

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Ads are destroyed first, while the maps they rely on still exist; the maps and callbacks
        // are cleared afterwards.
        Log.d(TAG, "Activity销毁,清理广告资源");
        
        // 销毁Banner广告
        destroyBannerAd();
        
        // 销毁激励视频广告
        destroyRewardVideoAd();
        
        // 销毁插全屏广告
        destroyFullScreenVideoAd();
        
        // 销毁信息流广告
        destroyAllFeedAd();
        
        // 清理广告配置Map
        if (mFeedAdConfigMap != null) {
            mFeedAdConfigMap.clear();
            mFeedAdConfigMap = null;
        }
        
        // 清理回调Map
        if (mAdEcpmCallbackMap != null) {
            mAdEcpmCallbackMap.clear();
            mAdEcpmCallbackMap = null;
        }
        
        if (mFeedAdCloseCallbackMap != null) {
            mFeedAdCloseCallbackMap.clear();
            mFeedAdCloseCallbackMap = null;
        }
        
        // 清理单个回调变量
        mRewardVideoCloseCallback = null;
        mFullScreenVideoCloseCallback = null;
        mRewardVideoEcpmCallback = null;
        
        // 清理其他引用
        mTTAdNative = null;
        // With `mTTAdNative` cleared, a later load rebuilds it through `ensureAdNativeReady`. The
        // banner container reference is dropped, but `destroyBannerAd` left the view itself
        // emptied and hidden on the decor view.
        mBannerContainer = null;
        mFeedContainer = null;
        
        Log.d(TAG, "✅ 所有广告资源和回调已清理");
    }

    @Override
    public void onActivityPause() {
        // Pause and resume only forward to `UniModule` and log; loaded ads and container
        // visibility are left unchanged.
        super.onActivityPause();
        Log.d(TAG, "Activity暂停");
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.d(TAG, "Activity恢复");
    }
}
