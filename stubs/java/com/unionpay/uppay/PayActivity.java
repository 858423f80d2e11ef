/*
 * Stand-in for com.unionpay.uppay.PayActivity, the UnionPay plugin's payment screen. No payment
 * service can be reached, so every order stays unpaid: the screen closes at once and returns the
 * extra "pay_result" = "cancel" (the plugin's values are "success", "fail" and "cancel"), which
 * phb.olpay.wallet.ui_OLPay_Recharge.onActivityResult reads.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", "cancel");
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
