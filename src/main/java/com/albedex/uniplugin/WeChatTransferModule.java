/*
 * Exposes a uni-app JS method that checks the merchant-transfer options, builds a URL-encoded
 * query and sends it to WeChat as an OpenBusinessView request, then reports WeChat's later reply
 * through the same JS callback. requestMerchantTransfer answers at once with an ok message when
 * sendReq succeeds and parks the callback in a single static slot guarded by CALLBACK_LOCK.
 * handleOpenBusinessViewResp, called from the host's WeChat callback activity, takes that callback
 * and delivers the final status. Because the slot holds one callback, only the most recent
 * request's callback receives the reply.
 */
package com.albedex.uniplugin;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class WeChatTransferModule extends UniModule {
    private static final String TAG = "WeChatTransferModule";
    private static final String BUSINESS_TYPE_TRANSFER = "requestMerchantTransfer";
    private static final Object CALLBACK_LOCK = new Object();
    /**
     * Holds the callback between a successful sendReq and WeChat's reply; null when nothing is
     * waiting.
     */
    private static UniJSCallback pendingCallback;

    /**
     * Runs on the UI thread, so the WeChat SDK calls below are made from the main thread.
     */
    @UniJSMethod(uiThread = true)
    public void requestMerchantTransfer(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "requestMerchantTransfer called with options: " + options);
        
        try {
            // Absent keys read as null; a null options object throws here and is reported through
            // the catch block as a plugin exception.
            String appId = options.getString("appId");
            String mchId = options.getString("mchId");
            String packageStr = options.getString("package");
            String openId = options.getString("openId");
            String subAppId = options.getString("subAppId");
            String subMchId = options.getString("subMchId");

            // Only appId, mchId and package are required; openId, subAppId and subMchId are added
            // to the query only when non-empty.
            if (appId == null || appId.isEmpty()) {
                sendError(callback, "appId 不能为空");
                return;
            }
            if (mchId == null || mchId.isEmpty()) {
                sendError(callback, "mchId 不能为空");
                return;
            }
            if (packageStr == null || packageStr.isEmpty()) {
                sendError(callback, "package 不能为空");
                return;
            }

            Context context = mUniSDKInstance.getContext();
            
            // 创建微信 API 实例
            Log.d(TAG, "Creating WXAPI instance with appId: " + appId);
            IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
            
            // 检查微信是否支持商家转账
            int wxSdkVersion = api.getWXAppSupportAPI();
            int required = Build.OPEN_BUSINESS_VIEW_SDK_INT;
            Log.d(TAG, "WeChat SDK version: " + wxSdkVersion + ", required: " + required);
            
            // An installed WeChat reporting a lower supported API level than the OpenBusinessView
            // minimum cannot open the transfer view, so the request fails before sending.
            if (wxSdkVersion < required) {
                sendError(callback, "当前微信版本过低，请升级微信");
                return;
            }

            // 构建 query 参数
            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            // The same business type is what handleOpenBusinessViewResp filters on when the reply
            // comes back.
            req.businessType = BUSINESS_TYPE_TRANSFER;
            
            // Order is fixed: mchId, package, appId, then the optional keys; for example mchId
            // 123, package "a b&c" and appId wx1 give "mchId=123&package=a+b%26c&appId=wx1".
            StringBuilder query = new StringBuilder();
            query.append("mchId=").append(encodeParam(mchId));
            query.append("&package=").append(encodeParam(packageStr));
            query.append("&appId=").append(encodeParam(appId));
            
            if (openId != null && !openId.isEmpty()) {
                query.append("&openId=").append(encodeParam(openId));
            }
            if (subAppId != null && !subAppId.isEmpty()) {
                query.append("&subAppId=").append(encodeParam(subAppId));
            }
            if (subMchId != null && !subMchId.isEmpty()) {
                query.append("&subMchId=").append(encodeParam(subMchId));
            }

            req.query = query.toString();
            Log.d(TAG, "Request query: " + req.query);

            // 发送请求
            boolean result = api.sendReq(req);
            Log.d(TAG, "sendReq result: " + result);

            // A true result only means the request was handed to WeChat; the real outcome arrives
            // later through handleOpenBusinessViewResp.
            if (result) {
                setPendingCallback(callback);
                JSONObject response = new JSONObject();
                response.put("errMsg", "requestMerchantTransfer:ok");
                if (callback != null) {
                    // This callback is invoked twice in total, once here and once with the final
                    // status, so it is kept alive where the bridge allows.
                    invokeAndKeepAliveIfPossible(callback, response);
                }
                Log.d(TAG, "Request sent successfully");
            } else {
                // Clears the slot only if it holds this same callback, leaving another caller's
                // pending callback untouched.
                clearPendingCallback(callback);
                sendError(callback, "发起转账请求失败");
            }

        } catch (Exception e) {
            Log.e(TAG, "requestMerchantTransfer error: " + e.getMessage(), e);
            clearPendingCallback(callback);
            sendError(callback, "插件异常: " + e.getMessage());
        }
    }

    /**
     * UTF-8 is always available, so the fallback of returning the raw value is not expected to
     * run.
     */
    private String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "URL encode error: " + e.getMessage());
            return value;
        }
    }

    /**
     * Uses a plain one-shot invoke; the message is prefixed with "requestMerchantTransfer:fail "
     * followed by the reason.
     */
    private void sendError(UniJSCallback callback, String errMsg) {
        if (callback != null) {
            JSONObject response = new JSONObject();
            response.put("errMsg", "requestMerchantTransfer:fail " + errMsg);
            callback.invoke(response);
        }
        Log.e(TAG, "Error: " + errMsg);
    }

    /**
     * A null callback is ignored; replacing a different waiting callback is logged, and the older
     * one then never receives a reply.
     */
    private static void setPendingCallback(UniJSCallback callback) {
        if (callback == null) return;
        synchronized (CALLBACK_LOCK) {
            if (pendingCallback != null && pendingCallback != callback) {
                Log.w(TAG, "Overwriting pending callback for requestMerchantTransfer");
            }
            pendingCallback = callback;
        }
    }

    private static void clearPendingCallback(UniJSCallback callback) {
        synchronized (CALLBACK_LOCK) {
            if (pendingCallback == callback) {
                pendingCallback = null;
            }
        }
    }

    /**
     * Reads and clears in one locked step so a reply is delivered once; a second reply finds the
     * slot empty.
     */
    private static UniJSCallback takePendingCallback() {
        synchronized (CALLBACK_LOCK) {
            UniJSCallback callback = pendingCallback;
            pendingCallback = null;
            return callback;
        }
    }

    /**
     * Looks up a public invokeAndKeepAlive(Object) on the runtime callback class; if it is missing
     * or throws, falls back to a single invoke.
     */
    private static void invokeAndKeepAliveIfPossible(UniJSCallback callback, JSONObject response) {
        try {
            Method method = callback.getClass().getMethod("invokeAndKeepAlive", Object.class);
            method.invoke(callback, response);
        } catch (Exception e) {
            callback.invoke(response);
        }
    }

    /**
     * 微信OpenBusinessView业务回包回调入口，需要在宿主应用的WXEntryActivity.onResp中调用。
     */
    public static void handleOpenBusinessViewResp(String businessType, String extMsg, String errStr) {
        // Replies for other business types are ignored and leave any pending callback in place.
        if (!BUSINESS_TYPE_TRANSFER.equals(businessType)) {
            return;
        }

        String result = null;
        // A missing, empty or unparsable extMsg leaves result null, which maps to fail.
        if (extMsg != null && !extMsg.isEmpty()) {
            try {
                JSONObject extJson = JSONObject.parseObject(extMsg);
                result = extJson.getString("result");
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse extMsg: " + e.getMessage());
            }
        }

        String status;
        // Comparison ignores case: result "SUCCESS" gives "requestMerchantTransfer:ok", "Cancel"
        // gives cancel, and anything else, including null, gives fail.
        if ("success".equalsIgnoreCase(result)) {
            status = "ok";
        } else if ("cancel".equalsIgnoreCase(result)) {
            status = "cancel";
        } else {
            status = "fail";
        }

        JSONObject payload = new JSONObject();
        payload.put("errMsg", "requestMerchantTransfer:" + status);
        payload.put("businessType", businessType);
        if (result != null) {
            payload.put("result", result);
        }
        if (extMsg != null) {
            payload.put("extMsg", extMsg);
        }
        if (errStr != null) {
            payload.put("errStr", errStr);
        }

        // Without a pending callback the payload is logged as unmatched and dropped.
        UniJSCallback callback = takePendingCallback();
        if (callback != null) {
            callback.invoke(payload);
        } else {
            Log.w(TAG, "No pending callback for OpenBusinessView response");
        }
    }

}
