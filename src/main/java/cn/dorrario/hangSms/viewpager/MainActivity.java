/*
 * Hosts four fragments in a ViewPager under a bottom bar of four tabs. Tab taps, page swipes and a
 * "mainchangechoice" broadcast all call setTabSelection, which greys out every tab, highlights
 * one, and moves the pager to that page. Creation registers the broadcast receiver, builds the
 * views and pages, starts GuajiSmsService and runs an update check. Destruction unregisters the
 * receiver.
 */
package cn.dorrario.hangSms.viewpager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorrario.hangSms.service.GuajiSmsService;
import cn.dorrario.hangSms.util.ConfigUtil;

import com.talmevan.gjdxmobile.R;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener {
    private String TAG = "MainActivity";
    /**
     * Added in initViews in the order home, service, sms, user, so positions 0 to 3 match the
     * indices handled by setTabSelection.
     */
    private List<Fragment> allfragment = new ArrayList<Fragment>();

    FragmentPagerAdapter viewAdapter;
    ViewPager viewPager;

	// 底部布局部分
	private LinearLayout home_layout;
	private LinearLayout service_layout;
	private LinearLayout sms_layout;
	private LinearLayout user_layout;
	
	//底部图片部分
	private ImageView home_image;
	private ImageView service_image;
	private ImageView sms_image;
	private ImageView user_image;
	
	//底部文字部分
	private TextView home_text;
	private TextView service_text;
	private TextView sms_text;
	private TextView user_text;
	
	/**
	 * This one instance is registered in onCreate and unregistered in onDestroy, so it lives
	 * exactly as long as the activity.
	 */
	private MainChangeChoiceBroadcast mainchangechoice = new MainChangeChoiceBroadcast();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		registerReceiver(mainchangechoice, new IntentFilter(
				"mainchangechoice"));

		setContentView(R.layout.view_pager);
		initViews();
		// This must run after initViews, because setTabSelection uses the tab image and text
		// fields and the pager that initViews assigns.
		setTabSelection(0);
		
		Intent service = new Intent();
		service.setClass(MainActivity.this, GuajiSmsService.class);
		// This runs on every creation. Calling startService on a service that is already running
		// only delivers another start command.
		startService(service);
		
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// With Wi-Fi-only switched off beforehand, the update check runs on any network
		// connection.
		UmengUpdateAgent.update(this);

		// 除“立即更新”外的选择都会关闭当前页面
		UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {

			@Override
			public void onClick(int status) {
				switch (status) {
				case 5:
					break;
				default:
					finish();
					break;
				}
			}
		});
	}

	@Override
    protected void onStart() {
		// This runs on every start, including returns from other screens, not only on first
		// creation.
		ConfigUtil.setExit(this, false);
		super.onStart();
	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.main_viewpager);
		
		home_layout = (LinearLayout)findViewById(R.id.home_layout);
		service_layout = (LinearLayout)findViewById(R.id.service_layout);
		sms_layout = (LinearLayout)findViewById(R.id.sms_layout);
		user_layout = (LinearLayout)findViewById(R.id.user_layout);
		
		home_layout.setOnClickListener(this);
		service_layout.setOnClickListener(this);
		sms_layout.setOnClickListener(this);
		user_layout.setOnClickListener(this);
		
		home_image = (ImageView)findViewById(R.id.home_image);
		service_image = (ImageView)findViewById(R.id.service_image);
		sms_image = (ImageView)findViewById(R.id.sms_image);
		user_image = (ImageView)findViewById(R.id.user_image);
		home_text = (TextView)findViewById(R.id.home_text);
		service_text = (TextView)findViewById(R.id.service_text);
		sms_text = (TextView)findViewById(R.id.sms_text);
		user_text = (TextView)findViewById(R.id.user_text);
		
		FragmentHome home = new FragmentHome();
		FragmentService service = new FragmentService();
		FragmentSms sms = new FragmentSms();
		FragmentUser user = new FragmentUser();
		
		// init list.
        allfragment.add(home);
        allfragment.add(service);
        allfragment.add(sms);
        allfragment.add(user);

        // The adapter is created only after all four fragments are in the list.
        viewAdapter = new FragmentAdapter(getSupportFragmentManager());

        // set adapter.
        viewPager.setAdapter(viewAdapter);

        // Swipes reach onPageSelected, which routes through setTabSelection so the bottom bar
        // follows the visible page.
        viewPager.setOnPageChangeListener(this);

        viewPager.setCurrentItem(0);
		
		
	}
	
	//根据传入的index参数来设置选中的tab页
	public void setTabSelection(int index) {
		//每次选择之前先清除上次的背景图片
		clearSelection();
		// For example, index 2 first greys all four tabs, then highlights the sms icon and text,
		// then shows page 2. An index outside 0 to 3 leaves every tab grey, while ViewPager clamps
		// the page to its valid range.
		switch(index){
		case 0:
			home_image.setImageResource(R.drawable.home_selected);
			home_text.setTextColor(getResources().getColor(R.color.bottom_text_selected));
			break;
		case 1:
			service_image.setImageResource(R.drawable.service_selected);
			service_text.setTextColor(getResources().getColor(R.color.bottom_text_selected));
			break;
		case 2:
			sms_image.setImageResource(R.drawable.sms_selected);
			sms_text.setTextColor(getResources().getColor(R.color.bottom_text_selected));
			break;
		case 3:
			user_image.setImageResource(R.drawable.user_selected);
			user_text.setTextColor(getResources().getColor(R.color.bottom_text_selected));
			break;
		default:
			break;	
		}
		// When this call comes from onPageSelected, the pager is already on that page, so
		// ViewPager makes no change and does not call back again.
		viewPager.setCurrentItem(index);
	}
	//清除掉所有的选中状态
	private void clearSelection()
	{
		// Resetting all four tabs means only the one set afterwards looks selected, whichever tab
		// was selected before.
		home_image.setImageResource(R.drawable.home_unselected);
		service_image.setImageResource(R.drawable.service_unselected);
		sms_image.setImageResource(R.drawable.sms_unselected);
		user_image.setImageResource(R.drawable.user_unselected);
		home_text.setTextColor(getResources().getColor(R.color.bottom_text_unselected));
		service_text.setTextColor(getResources().getColor(R.color.bottom_text_unselected));
		sms_text.setTextColor(getResources().getColor(R.color.bottom_text_unselected));
		user_text.setTextColor(getResources().getColor(R.color.bottom_text_unselected));
	}
	
	@Override
	public void onClick(View v) {
		// Views other than the four tab layouts match no case and change nothing.
		switch (v.getId()) {
		case R.id.home_layout:
			setTabSelection(0);
			break;
		case R.id.service_layout:
			setTabSelection(1);
			break;
		case R.id.sms_layout:
			setTabSelection(2);
			break;
		case R.id.user_layout:
			setTabSelection(3);
			break;
		}
		
	}
	@Override
	public void onPageSelected(int arg0) {

		// arg0 is the newly selected page, numbered the same way as the tabs.
		setTabSelection(arg0);
	}
	// on page scrolled
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			
			}

	@Override
	protected void onDestroy() {
		// This pairs with registerReceiver in onCreate. Without it the receiver would outlive the
		// activity and leak.
		unregisterReceiver(mainchangechoice);
		super.onDestroy();
	}

	class MainChangeChoiceBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to 0, the home tab. For example, a choiceid of 3 selects
			// the user tab and page.
			int choiceid = intent.getIntExtra("choiceid", 0);
			setTabSelection(choiceid);

		}
	}

}
