package com.albedex.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信用户付款回调 Activity（扩展官方支持基类）。
 * 用于接收微信支付的结果回调。
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
    // 微信支付结果处理由基类 AbsWXPayCallbackActivity 完成
}
