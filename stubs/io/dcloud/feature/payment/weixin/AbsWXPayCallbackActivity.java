/* Stand-in for the uni-app host (not the real host): base of the app's WeChat pay callback activity;
 * it handles WeChat's reply as the callback base does (OpenSDK handleIntent, onResp, finish). */
package io.dcloud.feature.payment.weixin;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public abstract class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
