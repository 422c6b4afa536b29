/*
 * Help screen that inflates the userhelp layout and closes when the back image is tapped.
 */
package cn.dorrario.hangSms.gui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talmevan.gjdxmobile.R;

public class UserHelpActivity extends BaseActivity 
{
	private String TAG = "UserHelpActivity";
	ImageView userhelp_back;
	WebView userhelp_webview;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userhelp);
		
		initView();
	}

	
	private void initView()
	{
		// Only the back image is looked up and given a listener here; everything else shown comes
		// from the inflated layout.
		userhelp_back = (ImageView) findViewById(R.id.userhelp_back);
		userhelp_back.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	}
	
}
