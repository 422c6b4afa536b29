/*
 * Shows a titled web page. The title and URL come from the launching intent's "title" and "url"
 * extras, and the page loads in a WebView with JavaScript enabled. The back image closes the
 * screen.
 */
package cn.dorrario.hangSms.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmevan.gjdxmobile.R;

public class ADShowActivity extends BaseActivity {
	TextView adshow_title;
	ImageView adshow_back;
	WebView adshow_webview;
	
	String title;
	String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adshow);
		// initView must run after setContentView and before the fields below are used, because it
		// fills them from the layout.
		initView();
		Intent data=getIntent();
		title=data.getStringExtra("title");
		url=data.getStringExtra("url");
		adshow_title.setText(title);
		
		WebSettings webSettings;
		
		webSettings=adshow_webview.getSettings();
		
		 
	    webSettings.setJavaScriptEnabled(true);
	    // Serves cached copies even when they are stale, and goes to the network only when nothing
	    // is cached.
	    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	    adshow_webview.loadUrl(url);

	}
	private void initView() {
		adshow_title=(TextView)findViewById(R.id.adshow_title);
		adshow_back=(ImageView)findViewById(R.id.adshow_back);
		adshow_webview=(WebView)findViewById(R.id.adshow_webview);
		
		adshow_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ADShowActivity.this.finish();
				
			}
		});
	}
}
