/*
 * Supplies ad placement IDs and the app ID from a JSON file in the app's assets, plus two episode
 * counts held only in memory. Every ID getter goes through getConfig, which reads and parses the
 * asset once and keeps the result in a static cache until clearCache() is called. Each getter then
 * looks up one key under the small_video or init object. It falls back to a fixed default string
 * when the file, the object or the key is missing or empty. The free and unlock episode counts
 * start at 5 and 2, change only through their setters, and are never read from the file.
 */
package io.dcloud.uniplugin.drama;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * 短剧配置管理类
 * 从assets目录中的SDK_Setting_5762929.json读取广告ID配置
 */
public class DramaConfig {
    
    private static final String TAG = "DramaConfig";
    private static final String CONFIG_FILE = "SDK_Setting_5762929.json";
    
    // 配置缓存
    private static JSONObject sConfigCache = null;
    
    // 短剧配置参数
    private static int sDramaFreeSet = 5;        // 免费集数，默认5
    /**
     * Both counts are static, so a value set by any caller applies to all callers for the rest of
     * the process.
     */
    private static int sDramaUnlockSet = 2;      // 解锁集数，默认2
    
    /**
     * 获取激励视频广告位ID
     * 优先级：1. 配置文件 2. 默认值
     */
    public static String getDramaRewardAdId(Context context) {
        try {
            JSONObject config = getConfig(context);
            if (config != null) {
                JSONObject smallVideo = config.optJSONObject("small_video");
                if (smallVideo != null) {
                    // A missing key yields the empty string, which the check below treats the same
                    // as an empty value.
                    String adId = smallVideo.optString("drama_rewarded_ad_code_id", "");
                    if (!adId.isEmpty()) {
                        Log.d(TAG, "✅ 获取短剧激励视频广告位ID: " + adId);
                        return adId;
                    }
                }
            }
            Log.e(TAG, "❌ 未能从配置文件获取广告位ID");
        } catch (Exception e) {
            // Any exception is logged and falls through to the default, so callers never see a
            // throw.
            Log.e(TAG, "获取广告位ID异常", e);
        }
        
        // 默认广告位ID
        return "YOUR_REWARD_AD_ID";
    }
    
    /**
     * 获取滑滑流广告位ID
     * 优先级：1. 配置文件 2. 默认值
     */
    public static String getDramaDrawAdId(Context context) {
        try {
            JSONObject config = getConfig(context);
            if (config != null) {
                JSONObject smallVideo = config.optJSONObject("small_video");
                if (smallVideo != null) {
                    String adId = smallVideo.optString("drama_draw_ad_code_id", "");
                    if (!adId.isEmpty()) {
                        Log.d(TAG, "✅ 获取短剧滑滑流广告位ID: " + adId);
                        return adId;
                    }
                }
            }
            Log.e(TAG, "❌ 未能从配置文件获取滑滑流广告位ID");
        } catch (Exception e) {
            Log.e(TAG, "获取滑滑流广告位ID异常", e);
        }

        // Returned when the file, small_video or the key is absent, so callers get this string
        // rather than null.
        return "YOUR_DRAW_AD_ID";
    }

    /**
     * 获取滑滑流Banner广告位ID
     * 优先级：1. 配置文件 2. 默认值
     */
    public static String getDramaDrawBannerAdId(Context context) {
        try {
            JSONObject config = getConfig(context);
            if (config != null) {
                JSONObject smallVideo = config.optJSONObject("small_video");
                if (smallVideo != null) {
                    String adId = smallVideo.optString("draw_banner_code_id", "");
                    if (!adId.isEmpty()) {
                        Log.d(TAG, "✅ 获取短剧滑滑流Banner广告位ID: " + adId);
                        return adId;
                    }
                }
            }
            Log.e(TAG, "❌ 未能从配置文件获取Banner广告位ID");
        } catch (Exception e) {
            Log.e(TAG, "获取Banner广告位ID异常", e);
        }
        
        return "YOUR_DRAW_BANNER_AD_ID";
    }
    
    /**
     * 获取红包激励视频广告位ID
     */
    public static String getDramaRewardVideoAdId(Context context) {
        try {
            JSONObject config = getConfig(context);
            if (config != null) {
                JSONObject smallVideo = config.optJSONObject("small_video");
                if (smallVideo != null) {
                    // 优先使用红包激励视频广告位ID
                    String adId = smallVideo.optString("redpack_reward_video_code_id", "");
                    if (!adId.isEmpty()) {
                        Log.d(TAG, "✅ 获取红包激励视频广告位ID (redpack): " + adId);
                        return adId;
                    }
                    // 回退到短剧激励视频广告位ID
                    adId = smallVideo.optString("drama_rewarded_ad_code_id", "");
                    if (!adId.isEmpty()) {
                        Log.d(TAG, "✅ 获取红包激励视频广告位ID (drama): " + adId);
                        return adId;
                    }
                }
            }
            Log.e(TAG, "❌ 未能从配置文件获取红包激励视频广告位ID");
        } catch (Exception e) {
            Log.e(TAG, "获取红包激励视频广告位ID异常", e);
        }
        
        // 默认广告位ID
        return "YOUR_REWARD_AD_ID";
    }
    
    /**
     * 获取App ID
     */
    public static String getAppId(Context context) {
        try {
            JSONObject config = getConfig(context);
            if (config != null) {
                JSONObject init = config.optJSONObject("init");
                if (init != null) {
                    String appId = init.optString("app_id", "");
                    if (!appId.isEmpty()) {
                        Log.d(TAG, "✅ 获取AppID: " + appId);
                        return appId;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取AppID异常", e);
        }
        
        // Unlike the ad getters, a missing app_id is not logged; only an exception is.
        return "YOUR_APP_ID";
    }
    
    /**
     * 获取短剧免费集数配置
     */
    public static int getDramaFreeSet(Context context) {
        // The context is not used; the value comes from the in-memory field, not the config file.
        Log.d(TAG, "✅ 获取短剧免费集数: " + sDramaFreeSet);
        return sDramaFreeSet;
    }
    
    /**
     * 设置短剧免费集数配置
     * @param freeSet 免费集数
     */
    public static void setDramaFreeSet(int freeSet) {
        // Zero and negative values are rejected with a log and leave the current count unchanged.
        if (freeSet > 0) {
            sDramaFreeSet = freeSet;
            Log.d(TAG, "✅ 设置短剧免费集数: " + sDramaFreeSet);
        } else {
            Log.e(TAG, "❌ 免费集数必须大于0，当前值: " + freeSet);
        }
    }
    
    /**
     * 获取短剧解锁集数配置
     */
    public static int getDramaUnlockSet(Context context) {
        Log.d(TAG, "✅ 获取短剧解锁集数: " + sDramaUnlockSet);
        return sDramaUnlockSet;
    }
    
    /**
     * 设置短剧解锁集数配置
     * @param unlockSet 解锁集数
     */
    public static void setDramaUnlockSet(int unlockSet) {
        // Same rule as setDramaFreeSet: only counts above zero are stored.
        if (unlockSet > 0) {
            sDramaUnlockSet = unlockSet;
            Log.d(TAG, "✅ 设置短剧解锁集数: " + sDramaUnlockSet);
        } else {
            Log.e(TAG, "❌ 解锁集数必须大于0，当前值: " + unlockSet);
        }
    }
    
    /**
     * 读取配置文件
     */
    private static JSONObject getConfig(Context context) {
        // A cached parse is returned without touching the context, so a later call with another
        // context still gets the first result.
        if (sConfigCache != null) {
            return sConfigCache;
        }
        
        // try-with-resources closes both the reader and the stream, even when reading or parsing
        // throws.
        try (InputStream is = context.getAssets().open(CONFIG_FILE);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing accepts because line
                // breaks are only whitespace between tokens.
                sb.append(line);
            }
            
            sConfigCache = new JSONObject(sb.toString());
            Log.d(TAG, "✅ SDK配置文件加载成功");
            return sConfigCache;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 读取SDK配置文件失败", e);
            // A failure is not cached, so the next getter call tries to read the file again.
            return null;
        }
    }
    
    /**
     * 清除缓存
     */
    public static void clearCache() {
        // The next getter call re-reads the asset; the episode counts are unaffected.
        sConfigCache = null;
    }
}
