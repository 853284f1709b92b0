/* Stand-in for the uni-app host (not the real host): base of the app's WeChat callback activity. It
 * hands the intent WeChat started it with to the OpenSDK, which calls onReq / onResp, and finishes
 * once the reply is handled (or when the intent is no WeChat reply). */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public abstract class AbsWXCallbackActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "AbsWXCallbackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (!WXAPIFactory.createWXAPI(this, null, false).handleIntent(intent, this)) {
            Log.w(TAG, "不是微信的回包: " + intent);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq: type=" + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp: type=" + resp.getType() + ", errCode=" + resp.errCode + ", errStr=" + resp.errStr);
        finish();
    }
}
