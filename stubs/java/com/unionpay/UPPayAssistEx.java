/*
 * Stand-in for com.unionpay.UPPayAssistEx of the UnionPay mobile payment plugin: starts the
 * plugin's payment screen for an order number (tn). Here no payment service exists, so the screen
 * (com.unionpay.uppay.PayActivity) answers at once that the order was not paid. Used by
 * phb.olpay.wallet.ui_OLPay_Recharge.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

	private static final int REQUEST_PAY = 10;

	/**
	 * Opens payActivity for a result; the caller's onActivityResult gets the extra "pay_result".
	 */
	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId,
			String sysProvider, String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		activity.startActivityForResult(intent, REQUEST_PAY);
	}
}
