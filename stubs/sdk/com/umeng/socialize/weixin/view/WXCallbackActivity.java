/*
 * Stand-in for the WeChat callback activity of Umeng's share SDK
 * (com.umeng.socialize.weixin.view), which can't be had here. WeChat starts it to report a share;
 * with no WeChat here there is nothing to report, so it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
