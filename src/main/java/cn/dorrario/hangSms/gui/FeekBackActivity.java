/*
 * Shows the feedback layout; no listeners or state are attached here.
 */
package cn.dorrario.hangSms.gui;

import android.os.Bundle;

import com.talmevan.gjdxmobile.R;

public class FeekBackActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
	}
}
