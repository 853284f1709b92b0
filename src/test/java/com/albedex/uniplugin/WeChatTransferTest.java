/*
 * Drives requestMerchantTransfer through the host into the WeChat app, which is installed with a
 * confirm, cancel or fail choice. The transfer helper makes one call and returns the errMsg of
 * each result it produced, in order. The first result answers the call and the second gives
 * WeChat's outcome. WeChatApp.requests holds what the module sent.
 */
package com.albedex.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.albedex.host.AppDriver;
import com.albedex.wxapi.WXEntryActivity;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stub.wechat.WeChatApp;
import stub.wechat.WeChatInstall;

/** WeChatTransferModule.requestMerchantTransfer through the host and the stand-in WeChat app. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTransferTest {
    private static final String NAME = "WeChatTransferModule.requestMerchantTransfer";
    /**
     * JUnit makes a new instance for each test method, so each test boots its own app.
     */
    private final AppDriver app = new AppDriver().boot();

    private List<String> transfer(String mchId, String pkg) {
        JSONObject o = new JSONObject();
        o.put("appId", "wx42");
        o.put("mchId", mchId);
        o.put("package", pkg);
        // Results are counted before the call so that the slice below keeps only the ones this
        // call produced, even when a test transfers twice.
        int before = app.all(NAME).size();
        app.callModule("WeChatTransferModule", "requestMerchantTransfer", o);
        List<String> msgs = new ArrayList<>();
        for (Object r : app.all(NAME).subList(before, app.all(NAME).size())) msgs.add(((JSONObject) r).getString("errMsg"));
        return msgs;
    }

    private static void install(String choice) {
        WeChatInstall.install(RuntimeEnvironment.getApplication(), choice);
    }

    @Test
    public void transferConfirmedInWeChatAnswersOkThenOk() {
        install("confirm");
        assertEquals(List.of("requestMerchantTransfer:ok", "requestMerchantTransfer:ok"), transfer("1900000109", "pkg"));
        assertEquals("success", ((JSONObject) app.last(NAME)).getString("result"));
        // Element 1 of a recorded request holds the method name and element 2 holds its query
        // string.
        assertEquals("requestMerchantTransfer", WeChatApp.requests.get(0)[1]);
        assertNull(app.find(WXEntryActivity.class));
    }

    @Test
    public void finalStatusFollowsTheResultInWeChat() {
        install("cancel");
        assertEquals("requestMerchantTransfer:cancel", transfer("1", "pkg").get(1));
        install("fail");
        assertEquals("requestMerchantTransfer:fail", transfer("1", "pkg").get(1));
    }

    @Test
    public void missingFieldOrWeChatFailsWithoutSending() {
        // With nothing installed, the call fails at once with a single message and no second
        // status follows.
        assertEquals(List.of("requestMerchantTransfer:fail 当前微信版本过低，请升级微信"), transfer("1", "pkg"));
        install("confirm");
        assertEquals(List.of("requestMerchantTransfer:fail mchId 不能为空"), transfer("", "pkg"));
        assertTrue(WeChatApp.requests.isEmpty());
    }

    @Test
    public void queryValuesAreUrlEncoded() {
        install("confirm");
        transfer("a&b=c", "prepay_id=wx1&x");
        // Each value is percent-encoded, so & becomes %26 and = becomes %3D, and the fields appear
        // in the order mchId, package, appId.
        assertEquals("mchId=a%26b%3Dc&package=prepay_id%3Dwx1%26x&appId=wx42", WeChatApp.requests.get(0)[2]);
    }

    @Test
    public void replyWithNoPendingCallbackChangesNothing() {
        install("confirm");
        transfer("1", "pkg");
        int before = app.results().size();
        // Sends the first recorded request to WeChatApp's provider again, so a second reply
        // arrives after the module's callback has already been used.
        RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://" + WeChatApp.AUTHORITY + "/openBusinessView"), null, null, WeChatApp.requests.get(0), null);
        app.settle();
        assertEquals(before, app.results().size());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AbsWXCallbackActivity");
        // Both replies are logged, with the repeated one second, but only the first produced
        // results.
        assertEquals(2, logs.size());
        assertTrue(logs.get(1).msg.startsWith("onResp: type=26"));
        assertNull(app.find(WXEntryActivity.class));
    }
}
