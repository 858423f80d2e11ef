/*
 * Runs a cancelled WeChat payment end to end under Robolectric: after logging in and opening the
 * payment screen, it builds the response WeChat would send, lets the SDK's message channel produce
 * the starting intent, and starts the entry activity with it. It then expects the entry screen to
 * finish, a result broadcast carrying the code, and the cancel toast.
 */
package com.NortaDor.CET.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phb.olpay.wallet.ui_OLPay_PayMent;
import testsupport.AppHost;

/** WeChat opens the entry screen after a payment; the payment screen learns the result. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

	@Test
	public void aCancelledWeChatPaymentReachesThePaymentScreen() throws Exception {
		AppHost host = new AppHost();
		Activity main = host.loginAs("driver01", "123456");
		ui_OLPay_PayMent.showPayMent(main, "shipper01", null, "", true);
		assertTrue(host.run(10000, ui_OLPay_PayMent.class) instanceof ui_OLPay_PayMent);

		// WeChat's answer: the payment response, sent through its message channel to the
		// app's wxapi.WXPayEntryActivity
		Application app = RuntimeEnvironment.getApplication();
		PayResp resp = new PayResp();
		// -2 is the SDK's user-cancel code; the test expects it back unchanged in the broadcast's
		// "code" extra.
		resp.errCode = -2;
		Bundle b = new Bundle();
		resp.toBundle(b);
		b.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = WXPayEntryActivity.class.getName();
		args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
		args.bundle = b;
		assertTrue(MMessageActV2.send(app, args));
		// The intent that send started is taken from the shadow application and replayed through
		// host.start.
		Intent fromWeChat = shadowOf(app).getNextStartedActivity();

		Activity entry = host.start(WXPayEntryActivity.class, fromWeChat);
		host.run(500, null);
		assertTrue(entry.isFinishing() || entry.isDestroyed());
		Intent result = null;
		// If several broadcasts carry ACTION_RESULT, the last one is checked.
		for (Intent it : shadowOf(app).getBroadcastIntents())
			if (WXPayEntryActivity.ACTION_RESULT.equals(it.getAction()))
				result = it;
		assertEquals(-2, result.getIntExtra("code", 0));
		assertEquals("您已取消微信支付", ShadowToast.getTextOfLatestToast());
	}
}
