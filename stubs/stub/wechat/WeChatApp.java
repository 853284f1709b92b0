/* Stand-in for the WeChat app (com.tencent.mm), not the real app: the OpenSDK provider that takes an
 * app's OpenBusinessView request and, after sendReq has returned, answers it as WeChat does by
 * starting the app's wxapi.WXEntryActivity with the reply; replyPay answers a payment the same way
 * through wxapi.WXPayEntryActivity. The stand-in user's choice ("confirm", "cancel" or "fail") decides
 * the result. The test side (src/test/java/stub/wechat/WeChatInstall) installs it. */
package stub.wechat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeChatApp extends ContentProvider {
    private static final String TAG = "WeChatApp";
    public static final String PACKAGE = "com.tencent.mm";
    public static final String AUTHORITY = "com.tencent.mm.sdk.comm.provider";
    /** The support level this WeChat reports: that of the OpenSDK the app ships. */
    public static final int OPEN_SDK_VERSION = Build.SDK_INT;
    /** What the stand-in user does in WeChat: "confirm", "cancel" or "fail". */
    public static volatile String choice = "confirm";
    /** Selection args of each OpenBusinessView request: appId, businessType, query, extInfo, transaction, openId. */
    public static final List<String[]> requests = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (!"/openBusinessView".equals(uri.getPath()) || args == null || args.length < 6) {
            Log.w(TAG, "不认识的请求: " + uri);
            return null;
        }
        requests.add(args.clone());
        Log.d(TAG, "OpenBusinessView 请求: " + Arrays.toString(args) + ", 用户选择: " + choice);
        WXOpenBusinessView.Resp resp = new WXOpenBusinessView.Resp();
        resp.businessType = args[1];
        resp.transaction = args[4];
        resp.openId = args[5];
        resp.extMsg = "{\"result\":\"" + ("confirm".equals(choice) ? "success" : choice) + "\"}";
        reply(getContext(), ".wxapi.WXEntryActivity", resp);
        return null;
    }

    /** WeChat's answer to the app's payment prepayId. */
    public static void replyPay(Context context, String prepayId, String extData) {
        PayResp resp = new PayResp();
        resp.prepayId = prepayId;
        resp.extData = extData;
        reply(context, ".wxapi.WXPayEntryActivity", resp);
    }

    /** Posts the start of the app's callback activity with resp, its result set by the user's choice. */
    private static void reply(Context context, String activity, BaseResp resp) {
        resp.errCode = "confirm".equals(choice) ? BaseResp.ErrCode.ERR_OK
                : "cancel".equals(choice) ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_COMM;
        resp.errStr = resp.errCode == BaseResp.ErrCode.ERR_OK ? null : choice;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        final Intent intent = new Intent().setClassName(context, context.getPackageName() + activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_sdkVersion", OPEN_SDK_VERSION)
                .putExtra("_mmessage_checksum", checksum(OPEN_SDK_VERSION + PACKAGE + "mMcShCsTr"))
                .putExtra("_wxapi_command_type", resp.getType());
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> app.startActivity(intent));
    }

    /** The ASCII of the lowercase hex MD5 of s.substring(1, 9), as the OpenSDK checks it. */
    private static byte[] checksum(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.substring(1, 9).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
