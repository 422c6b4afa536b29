/*
 * Builds the SMS settings tab. It shows the current text of three template types, a spinner for
 * the repeat-send cycle and the window when no SMS is sent, plus rows that open other screens.
 * onCreate prepares the spinner labels and registers two broadcast receivers on the host activity,
 * and onDestroy unregisters them. onCreateView inflates the layout and calls initView to look up
 * and wire every view. onStart runs after that and fills the template texts from the database each
 * time the tab becomes visible. The spinner choice is stored in the database as a cycle number,
 * and the no-send label is refreshed from broadcast extras.
 */
package cn.dorrario.hangSms.viewpager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.WmConfig;
import cn.dorrario.hangSms.bean.WmTemplate;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.AddResponseSmsActivity;
import cn.dorrario.hangSms.gui.HuChuSmsActivity;
import cn.dorrario.hangSms.gui.HuRuSmsActivity;
import cn.dorrario.hangSms.gui.SendSmsActivity;
import cn.dorrario.hangSms.gui.SetNoSendSmsTimeActivity;
import cn.dorrario.hangSms.gui.WeiJieSmsActivity;

import com.talmevan.gjdxmobile.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentSms extends Fragment {
	LinearLayout addresponsesms;
	private Activity fa;
	private LayoutInflater inflater;
	private View view;
	TextView sms_hrcontent;
	TextView sms_hccontent;
	TextView sms_wjcontent;
	Spinner sms_sendcycle;
	/**
	 * Six labels in order: no limit, then no repeat within 1, 3, 7, 15 or 30 days. A label's index
	 * plus one is the stored cycle.
	 */
	private List<String> spinner_list = new ArrayList<String>();
	LinearLayout sms_showsmssendrecord;
	LinearLayout sms_timeinterval;
	TextView sms_nosendtime;
	LinearLayout sms_huru;
	LinearLayout sms_huchu;
	LinearLayout sms_weijie;
	UpdateSmsTemplateBrocast updatesmsbrocast = new UpdateSmsTemplateBrocast();
	UpdateNoSendSmsTimeBroad updatenosendsmstimebrocast = new UpdateNoSendSmsTimeBroad();
	/**
	 * Holds the last chosen cycle, in the range 1 to 6.
	 */
	private int sendcycle = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		fa = getActivity();
		inflater = LayoutInflater.from(fa);
		spinner_list.add("不限制周期");
		spinner_list.add("1天内不重复发送");
		spinner_list.add("3天内不重复发送");
		spinner_list.add("7天内不重复发送");
		spinner_list.add("15天内不重复发送");
		spinner_list.add("30天内不重复发送");
		// Registered on the activity rather than on the view, so the pair must stay matched with
		// the unregister calls in onDestroy.
		fa.registerReceiver(updatesmsbrocast, new IntentFilter(
				"addresponsesms"));
		fa.registerReceiver(updatenosendsmstimebrocast, new IntentFilter(
				"updatenosendsmstimebrocast"));
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_sms, container, false);
		initView();
		return view;
	}

	@Override
	public void onStart() {
		// Type codes "hr", "hc" and "wj" fill the three text views created in initView. They are
		// re-read on every start, so edits made in other screens show up on return.
		List<WmTemplate> hrtemps = DBUtil.getSmsTemplateByType(fa, "hr");
		List<WmTemplate> hctemps = DBUtil.getSmsTemplateByType(fa, "hc");
		List<WmTemplate> wjtemps = DBUtil.getSmsTemplateByType(fa, "wj");
		boolean havedefault;
		int defaultposition;
		// Shows the first template whose isdefault is 1, or the first template if none is marked.
		// For example, flags [0, 1, 1] pick index 1. An empty list leaves the text as it was.
		if (hrtemps.size() > 0) {
			havedefault = false;
			defaultposition = 0;
			for (int i = 0; i < hrtemps.size(); i++) {
				WmTemplate wmtemplate = hrtemps.get(i);
				if (wmtemplate.getIsdefault() == 1) {
					defaultposition = i;
					havedefault = true;
					break;
				}
			}
			String content;
			if (havedefault) {
				content = hrtemps.get(defaultposition).getContent();
			} else {
				content = hrtemps.get(0).getContent();
			}
			sms_hrcontent.setText(content);
		}
		// Same selection rule for the second type.
		if (hctemps.size() > 0) {
			havedefault = false;
			defaultposition = 0;
			for (int i = 0; i < hctemps.size(); i++) {
				WmTemplate wmtemplate = hctemps.get(i);
				if (wmtemplate.getIsdefault() == 1) {
					defaultposition = i;
					havedefault = true;
					break;
				}
			}
			String content;
			if (havedefault) {
				content = hctemps.get(defaultposition).getContent();
			} else {
				content = hctemps.get(0).getContent();
			}
			sms_hccontent.setText(content);
		}
		// Same selection rule for the third type.
		if (wjtemps.size() > 0) {
			havedefault = false;
			defaultposition = 0;
			for (int i = 0; i < wjtemps.size(); i++) {
				WmTemplate wmtemplate = wjtemps.get(i);
				if (wmtemplate.getIsdefault() == 1) {
					defaultposition = i;
					havedefault = true;
					break;
				}
			}
			String content;
			if (havedefault) {
				content = wjtemps.get(defaultposition).getContent();
			} else {
				content = wjtemps.get(0).getContent();
			}
			sms_wjcontent.setText(content);
		}
		super.onStart();
	}

	/**
	 * Must run after inflation, since every lookup reads from view.
	 */
	private void initView() {
		addresponsesms = (LinearLayout) view.findViewById(R.id.addresponsesms);
		addresponsesms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, AddResponseSmsActivity.class);
				startActivity(intent);
			}
		});
		// 挂机短信摸板
		sms_hrcontent = (TextView) view.findViewById(R.id.sms_hrcontent);
		sms_hccontent = (TextView) view.findViewById(R.id.sms_hccontent);
		sms_wjcontent = (TextView) view.findViewById(R.id.sms_wjcontent);

		sms_sendcycle = (Spinner) view.findViewById(R.id.sms_sendcycle);
		SpinnerAdapter adapter = new ArrayAdapter<String>(fa,
				android.R.layout.simple_spinner_dropdown_item, spinner_list);
		sms_sendcycle.setAdapter(adapter);
		// The config is read once here and also feeds the no-send label below.
		WmConfig config = DBUtil.getConfig(fa);
		// The stored cycle from 1 to 6 maps back to spinner position 0 to 5. For example, a stored
		// 3 selects the 3-day label at index 2.
		sms_sendcycle.setSelection(config.getSendcycle() - 1);
		sms_sendcycle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, position 4, the 15-day label, is saved as 5.
				sendcycle = position + 1;
				Log.v("sendcycle    ", String.valueOf(sendcycle));
				DBUtil.updateSendCycle(fa, sendcycle);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// 短信发送记录
		sms_showsmssendrecord = (LinearLayout) view
				.findViewById(R.id.sms_showsmssendrecord);
		sms_showsmssendrecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, SendSmsActivity.class);
				startActivity(intent);
			}
		});
		// 不发送时间的设置
		sms_timeinterval = (LinearLayout) view
				.findViewById(R.id.sms_timeinterval);
		sms_timeinterval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, SetNoSendSmsTimeActivity.class);
				startActivity(intent);
			}
		});
		sms_nosendtime = (TextView) view.findViewById(R.id.sms_nosendtime);
		int sendbeginhour = config.getSendbeginhour();
		int sendbeginmins = config.getSendbeginmins();
		int sendendhour = config.getSendendhour();
		int sendendmins = config.getSendendmins();
		// Values are joined without zero padding. A begin of 22 and 0 and an end of 7 and 30 show
		// as "22:0—7:30" followed by the label text.
		String nosendtimecontent = sendbeginhour + ":" + sendbeginmins + "—" + sendendhour + ":"
				+ sendendmins + "之间不发送挂机短信";
		sms_nosendtime.setText(nosendtimecontent);
		// 短信服务
		sms_huru = (LinearLayout) view.findViewById(R.id.sms_huru);
		sms_huru.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, HuRuSmsActivity.class);
				startActivity(intent);
			}
		});
		sms_huchu = (LinearLayout) view.findViewById(R.id.sms_huchu);
		sms_huchu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, HuChuSmsActivity.class);
				startActivity(intent);
			}
		});
		sms_weijie = (LinearLayout) view.findViewById(R.id.sms_weijie);
		sms_weijie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, WeiJieSmsActivity.class);
				startActivity(intent);
			}
		});
	}

	class UpdateSmsTemplateBrocast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
		}
	}

	// 更新不发送挂机短信时间
	class UpdateNoSendSmsTimeBroad extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any missing extra defaults to 0.
			int newsendbeginhour = intent.getIntExtra("newsendbeginhour", 0);
			int newsendbeginmins = intent.getIntExtra("newsendbeginmins", 0);
			int newsendendhour = intent.getIntExtra("newsendendhour", 0);
			int newsendendmins = intent.getIntExtra("newsendendmins", 0);
			String nosendtimecontent = newsendbeginhour + ":" + newsendbeginmins + "—"
					+ newsendendhour + ":" + newsendendmins + "之间不发送挂机短信";
			// Updates the label straight from the broadcast without reading the database again.
			sms_nosendtime.setText(nosendtimecontent);
		}
	}

	@Override
	public void onDestroy() {
		// Both receivers registered in onCreate are removed here so the activity no longer holds
		// them.
		fa.unregisterReceiver(updatesmsbrocast);
		fa.unregisterReceiver(updatenosendsmstimebrocast);
		super.onDestroy();
	}
}
