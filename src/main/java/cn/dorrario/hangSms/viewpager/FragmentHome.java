/*
 * On creation it registers a receiver for "updatebalance" and starts a background balance request;
 * when that succeeds it stores the balance and broadcasts it, and the receiver writes it into the
 * balance text. The view is first filled from the stored balance, so the screen shows the last
 * known value until an answer arrives. Its two buttons start the recharge screen and the advert
 * screen.
 */
package cn.dorrario.hangSms.viewpager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorrario.hangSms.commons.Constants;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.ADShowActivity;
import cn.dorrario.hangSms.gui.AliPayActivity;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;

import com.talmevan.gjdxmobile.R;

import java.util.List;

/**
 * Home page. It shows the stored SMS balance, fetches the account's balance when it is created,
 * follows the "updatebalance" broadcast, and opens recharge and the advert page.
 */
public class FragmentHome extends Fragment {
	private Activity fa;
	private View view;
	TextView home_balance;
	Button home_pay;
	ImageView ad_image;
	UpdateBalanceBroadcast updatebalance = new UpdateBalanceBroadcast();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity is kept in fa for the worker thread and for unregistering in onDestroy.
		fa = getActivity();
		// Registered on the activity here and unregistered in onDestroy, as in FragmentSms.
		fa.registerReceiver(updatebalance, new IntentFilter("updatebalance"));
		getBalance();
		super.onCreate(savedInstanceState);
	}

	// 获取余额: on a worker thread, as GroupSmsSendActivity.GetBalanceNoDialog does. A balance of 0
	// or more is stored and broadcast as "updatebalance"; a failure keeps the stored one.
	private void getBalance() {
		// Both values are read on the calling thread before the thread starts; the worker only
		// does the network call.
		final String user = ConfigUtil.getLoginUser(fa);
		final String pwd = DBUtil.getLoginUserPassWord(fa, user);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Object> returnlist = HttpUtil.getbalance(user, pwd);
				// The first entry is the balance itself; a lost connection gives -1 and is
				// skipped, while a balance of 0 still updates.
				if (returnlist.size() == 2 && (Integer) returnlist.get(0) >= 0) {
					int balance = (Integer) returnlist.get(0);
					ConfigUtil.setBalance(fa, balance);
					Intent intent = new Intent();
					intent.setAction("updatebalance");
					intent.putExtra("balance", balance);
					// Goes to every receiver registered for the action, including this fragment's
					// own, which updates the text.
					fa.sendBroadcast(intent);
				}
			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_home, container, false);
		initView();
		return view;
	}

	private void initView() {
		home_balance = (TextView) view.findViewById(R.id.home_balance);
		// A stored balance of 120 shows as "120条".
		home_balance.setText(ConfigUtil.getBalance(fa) + "条");
		home_pay = (Button) view.findViewById(R.id.home_pay);
		home_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, AliPayActivity.class);
				startActivity(intent);
			}
		});
		ad_image = (ImageView) view.findViewById(R.id.ad_image);
		ad_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The advert screen gets its title and link from Constants as extras.
				intent.putExtra("title", Constants.SOCIAL_TITLE);
				intent.putExtra("url", Constants.SOCIAL_LINK);
				intent.setClass(fa, ADShowActivity.class);
				startActivity(intent);
			}
		});
	}

	// 更新余额
	class UpdateBalanceBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra shows 0.
			int balance = intent.getIntExtra("balance", 0);
			home_balance.setText(balance + "条");
		}
	}

	@Override
	public void onDestroy() {
		fa.unregisterReceiver(updatebalance);
		super.onDestroy();
	}
}
