/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics), which can't be had here. The page
 * statistics calls the app makes are accepted and nothing is kept or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
