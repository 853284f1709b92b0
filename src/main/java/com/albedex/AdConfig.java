/*
 * Reads ad settings from the app's assets file ad_config.json, parses it once into a static
 * JSONObject, and answers every lookup from that object's "csj_ad" child. Every getter goes
 * through getConfig, which loads and caches the file. getAppId and getSplashAdId throw
 * IllegalStateException when the file, csj_ad or their key is missing or empty. getAppName and the
 * banner, reward video, fullscreen video and feed getters return an empty string in those cases
 * instead. clearCache drops the cached object so the next lookup reads the file again.
 */
package com.albedex;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * 广告配置工具类
 * 从 assets 配置文件读取广告配置信息
 */
public class AdConfig {
    
    private static final String TAG = "AdConfig";
    private static final String CONFIG_FILE = "ad_config.json";
    
    /**
     * Holds the parsed file for all getters; null means not loaded yet or the last load failed. A
     * failed read is not cached, so each later call tries the read again.
     */
    private static JSONObject sConfigCache = null;
    
    /**
     * 获取穿山甲应用ID
     * 必须通过 ad_config.json 配置，不使用默认值
     *
     * @param context 上下文
     * @return 应用ID
     * @throws IllegalStateException 配置文件不存在、读取失败或未配置 app_id 时抛出
     */
    public static String getAppId(Context context) {
        JSONObject config = getConfig(context);
        // getConfig returns null rather than throwing on a read or parse failure, so that failure
        // becomes an exception here.
        if (config == null) {
            throw new IllegalStateException("❌ 广告配置文件不存在或读取失败: " + CONFIG_FILE);
        }
        
        JSONObject csjAd = config.optJSONObject("csj_ad");
        if (csjAd == null) {
            throw new IllegalStateException("❌ 广告配置文件中缺少 csj_ad 节点");
        }
        
        // The fallback "" makes a missing key and an empty value take the same path; a non-string
        // value such as a number comes back in its string form.
        String appId = csjAd.optString("app_id", "");
        if (appId.isEmpty()) {
            throw new IllegalStateException("❌ 广告配置文件中未配置 app_id，请在 ad_config.json 中配置");
        }
        
        Log.d(TAG, "✅ 获取穿山甲应用ID: " + appId);
        return appId;
    }
    
    /**
     * 获取应用名称
     * 从配置文件读取，如果未配置则返回空字符串
     *
     * @param context 上下文
     * @return 应用名称，如果未配置则返回空字符串
     */
    public static String getAppName(Context context) {
        // Any exception is caught and logged so this lookup never fails the caller; the result is
        // "" when the file, csj_ad or app_name is missing.
        try {
            JSONObject config = getConfig(context);
            if (config != null) {
                JSONObject csjAd = config.optJSONObject("csj_ad");
                if (csjAd != null) {
                    String appName = csjAd.optString("app_name", "");
                    if (!appName.isEmpty()) {
                        Log.d(TAG, "✅ 获取应用名称: " + appName);
                        return appName;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取应用名称异常", e);
        }
        
        return "";
    }
    
    /**
     * 获取开屏广告位ID
     * 必须通过 ad_config.json 配置，不使用默认值
     *
     * @param context 上下文
     * @return 开屏广告位ID
     * @throws IllegalStateException 配置文件不存在、读取失败或未配置 splash_ad_id 时抛出
     */
    public static String getSplashAdId(Context context) {
        JSONObject config = getConfig(context);
        if (config == null) {
            throw new IllegalStateException("❌ 广告配置文件不存在或读取失败: " + CONFIG_FILE);
        }
        
        JSONObject csjAd = config.optJSONObject("csj_ad");
        if (csjAd == null) {
            throw new IllegalStateException("❌ 广告配置文件中缺少 csj_ad 节点");
        }
        
        String splashAdId = csjAd.optString("splash_ad_id", "");
        if (splashAdId.isEmpty()) {
            throw new IllegalStateException("❌ 广告配置文件中未配置 splash_ad_id，请在 ad_config.json 中配置");
        }
        
        Log.d(TAG, "✅ 获取开屏广告位ID: " + splashAdId);
        return splashAdId;
    }
    
    /**
     * 获取 Banner 广告位ID
     *
     * @param context 上下文
     * @return Banner 广告位ID，如果未配置则返回空字符串
     */
    public static String getBannerAdId(Context context) {
        // For example, "csj_ad": {"banner_ad_id": ""} returns "" just as if the key were absent.
        return getAdId(context, "banner_ad_id");
    }
    
    /**
     * 获取激励视频广告位ID
     *
     * @param context 上下文
     * @return 激励视频广告位ID，如果未配置则返回空字符串
     */
    public static String getRewardVideoAdId(Context context) {
        return getAdId(context, "reward_video_ad_id");
    }
    
    /**
     * 获取全屏视频广告位ID
     *
     * @param context 上下文
     * @return 全屏视频广告位ID，如果未配置则返回空字符串
     */
    public static String getFullscreenVideoAdId(Context context) {
        return getAdId(context, "fullscreen_video_ad_id");
    }
    
    /**
     * 获取信息流广告位ID
     *
     * @param context 上下文
     * @return 信息流广告位ID，如果未配置则返回空字符串
     */
    public static String getFeedAdId(Context context) {
        return getAdId(context, "feed_ad_id");
    }
    
    /**
     * 根据广告类型获取广告位ID
     *
     * @param context 上下文
     * @param adKey 广告配置键（如 banner_ad_id, reward_video_ad_id 等）
     * @return 广告位ID，如果未配置则返回空字符串
     */
    private static String getAdId(Context context, String adKey) {
        // Shared by the four optional-slot getters; unlike getSplashAdId it never throws, so
        // callers must check for "" before using the ID.
        try {
            JSONObject config = getConfig(context);
            if (config != null) {
                JSONObject csjAd = config.optJSONObject("csj_ad");
                if (csjAd != null) {
                    String adId = csjAd.optString(adKey, "");
                    if (!adId.isEmpty()) {
                        Log.d(TAG, "✅ 获取广告位ID [" + adKey + "]: " + adId);
                        return adId;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取广告位ID [" + adKey + "] 异常", e);
        }
        
        return "";
    }
    
    /**
     * 获取配置对象（带缓存）
     *
     * @param context 上下文
     * @return 配置JSONObject，如果读取失败返回null
     */
    private static JSONObject getConfig(Context context) {
        // Once a parse succeeds, the cached object is returned on every later call until
        // clearCache runs, whatever Context is passed.
        if (sConfigCache != null) {
            return sConfigCache;
        }
        
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = context.getAssets().open(CONFIG_FILE);
            // Decoded as UTF-8 explicitly so non-ASCII values read the same whatever the device's
            // default charset.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks removed by readLine are not restored; JSON treats them as whitespace
                // between tokens, so parsing is unaffected.
                sb.append(line);
            }
            
            String jsonString = sb.toString();
            // Malformed text throws here and lands in the catch below, so sConfigCache stays null
            // and the caller gets null.
            sConfigCache = new JSONObject(jsonString);
            Log.d(TAG, "✅ 广告配置文件加载成功");
            return sConfigCache;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 读取广告配置文件失败", e);
            return null;
        } finally {
            // Closing the reader also closes the wrapped stream; the separate close of is covers
            // the case where open succeeded but building the reader did not.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "关闭文件流失败", e);
            }
        }
    }
    
    /**
     * 清除配置缓存
     * 下次读取配置时会重新加载配置文件
     */
    public static void clearCache() {
        // Only the cache is reset; the next getter call reopens and reparses ad_config.json.
        sConfigCache = null;
        Log.d(TAG, "配置缓存已清除");
    }
}
