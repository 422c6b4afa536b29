/*
 * Static about screen that inflates the userabout layout and wires the back image to finish the
 * activity.
 */
package cn.dorrario.hangSms.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talmevan.gjdxmobile.R;

public class UserAboutActivity extends BaseActivity 
{
	private String TAG = "UserAboutActivity";
	ImageView userabout_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userabout);
		initView();
	}

	
	private void initView()
	{
		// The back handler is the only interaction set up here; all other content comes from the
		// layout.
		userabout_back = (ImageView) findViewById(R.id.userabout_back);
		userabout_back.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	}
	
}
