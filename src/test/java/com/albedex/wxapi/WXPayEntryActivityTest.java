/*
 * Has WeChat send a pay reply to an app booted through the host. Checks that the shared callback
 * base logs the reply and that WXPayEntryActivity is gone once the main loop settles.
 */
package com.albedex.wxapi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albedex.host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.wechat.WeChatApp;
import stub.wechat.WeChatInstall;

/** WeChat's pay reply reaches WXPayEntryActivity's host base class, which finishes it. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    @Test
    public void payReplyReachesOnRespAndFinishes() {
        AppDriver app = new AppDriver().boot();
        WeChatInstall.install(RuntimeEnvironment.getApplication(), "cancel");
        WeChatApp.replyPay(RuntimeEnvironment.getApplication(), "wx_prepay_1", "order-1");
        app.settle();
        // The cancel install choice shows up in this log line as type 5 with errCode=-2.
        assertTrue(ShadowLog.getLogsForTag("AbsWXCallbackActivity").stream()
                .anyMatch(l -> l.msg.startsWith("onResp: type=5, errCode=-2")));
        assertNull(app.find(WXPayEntryActivity.class));
    }
}
