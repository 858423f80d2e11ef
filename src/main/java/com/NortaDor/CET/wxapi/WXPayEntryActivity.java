package com.NortaDor.CET.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.NortaDor.CET.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import nortador.ui.YxdActivity;

/**
 * WeChat opens this screen after a payment started by ui_OLPay_PayMent. The result is passed on
 * to the payment screen as the broadcast ACTION_RESULT with int "code" (0 paid, -2 cancelled,
 * other values failed) and String "message".
 */
public class WXPayEntryActivity extends YxdActivity implements IWXAPIEventHandler {

	public static final String ACTION_RESULT = "com.NortaDor.CET.wxapi.wxpay_result";

	private IWXAPI wxApi;

	@Override
	public int getContentView() {
		return R.layout.ui_wx_pay_entry;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same app id as the one ui_OLPay_PayMent registers.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// An intent that does not come from WeChat carries no result, so the screen just closes.
		if (!wxApi.handleIntent(getIntent(), this))
			finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent(ACTION_RESULT);
		intent.putExtra("code", resp.errCode);
		intent.putExtra("message", TextUtils.isEmpty(resp.errStr) ? "支付失败(" + resp.errCode + ")" : resp.errStr);
		sendBroadcast(intent);
		finish();
	}
}
