/*
 * Forwards WeChat responses of the OpenBusinessView type to
 * WeChatTransferModule.handleOpenBusinessViewResp, then passes every response, forwarded ones
 * included, to the base class onResp so its own handling still runs.
 */
package com.albedex.wxapi;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.albedex.uniplugin.WeChatTransferModule;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信回调 Activity（扩展官方支持基类）。
 * 将 OpenBusinessView 的回包转交给 WeChatTransferModule，其余交由基类处理。
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

	@Override
	public void onResp(BaseResp resp) {
		// OpenBusinessView 回包类型
		if (resp != null && resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
			WXOpenBusinessView.Resp openResp = (WXOpenBusinessView.Resp) resp;
			WeChatTransferModule.handleOpenBusinessViewResp(
				openResp.businessType,
				openResp.extMsg,
				openResp.errStr
			);
		}
		super.onResp(resp);
	}
}
