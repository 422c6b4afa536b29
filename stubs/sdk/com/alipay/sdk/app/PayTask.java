/*
 * Billing stand-in for Alipay's payment SDK (com.alipay.sdk.app), which can't be had here. No
 * payment can be made, so pay() answers unpaid (status 6001, cancelled by the user); only a
 * test's own call to answerForTest can make it answer another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** For tests only: the status that pay() answers from now on. */
	public static void answerForTest(String status) {
		resultStatus = status;
	}

	public String pay(String payInfo) {
		return "resultStatus={" + resultStatus + "};memo={};result={" + payInfo + "}";
	}
}
