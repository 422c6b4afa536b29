/*
 * Shows the page whose address arrives in the "url" intent extra, inside a WebView with JavaScript
 * turned on. initview must run first because it assigns the WebView used by the settings calls.
 */
package cn.dorrario.hangSms.gui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talmevan.gjdxmobile.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebContentActivity extends BaseActivity 
{
	private String TAG = "WebContentActivity";
	ImageView webcontent_back;
	WebView webcontent_webview;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webcontent);
		
		initview();
		
		String url = getIntent().getStringExtra("url");
		WebSettings webSettings=webcontent_webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Cached copies are used when present, even if expired; the network is used only when
		// nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webcontent_webview.loadUrl(url);
		Log.v(TAG, "url  "+url);
		
	}	
	void initview()
	{
		webcontent_back = (ImageView) findViewById(R.id.webcontent_back);
		webcontent_back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		webcontent_webview = (WebView) findViewById(R.id.webcontent_webview);
	}
}
