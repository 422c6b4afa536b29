/*
 * Lets the user edit a start time and an end time from the stored WmConfig with two 24-hour
 * TimePickers, and saves both on submit. The picker listeners copy each change into the four
 * newsend fields, which start out as the stored values. Submit writes both times through DBUtil,
 * broadcasts them under the action "updatenosendsmstimebrocast" and closes the screen. Back and
 * cancel close without writing anything.
 */
package cn.dorrario.hangSms.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import cn.dorrario.hangSms.bean.WmConfig;
import cn.dorrario.hangSms.db.DBUtil;

import com.talmevan.gjdxmobile.R;

@SuppressLint("SimpleDateFormat")
public class SetNoSendSmsTimeActivity extends BaseActivity {

	ImageView sendnosendsmstime_back;
	TimePicker nosend_endtime;
	TimePicker nosend_starttime;
	Button setnosendsms_sumbit;
	Button setnosendsms_cancel;

	/**
	 * These pending values are what submit writes. They are seeded from the config in initView, so
	 * an untouched picker saves its old time.
	 */
	int newsendbeginhour;
	int newsendbeginmins;
	int newsendendhour;
	int newsendendmins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setnosendsmstime);
		initView();
	}

	private void initView() {

		sendnosendsmstime_back = (ImageView) this
				.findViewById(R.id.sendnosendsmstime_back);
		sendnosendsmstime_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SetNoSendSmsTimeActivity.this.finish();
			}
		});

		// Requires DBUtil.getConfig to return a config, because its four getters are read with no
		// null check.
		WmConfig config = DBUtil.getConfig(SetNoSendSmsTimeActivity.this);

		int sendbeginhour = config.getSendbeginhour();
		int sendbeginmins = config.getSendbeginmins();
		int sendendhour = config.getSendendhour();
		int sendendmins = config.getSendendmins();

		// The pickers are set before their listeners are attached, so those setCurrent calls never
		// reach the listeners. These copies are what keep an untouched picker's time on submit.
		newsendbeginhour = sendbeginhour;
		newsendbeginmins = sendbeginmins;
		newsendendhour = sendendhour;
		newsendendmins = sendendmins;

		System.out.println("sendbeginhour  " + sendbeginhour);
		System.out.println("sendbeginmins  " + sendbeginmins);
		System.out.println("sendendhour  " + sendendhour);
		System.out.println("sendendmins  " + sendendmins);

		nosend_starttime = (TimePicker) this.findViewById(R.id.nosend_starttime);
		// setCurrentHour takes an hour in the range 0 to 23, and the 24-hour view shows it that
		// way too.
		nosend_starttime.setIs24HourView(true);
		nosend_starttime.setCurrentHour(sendbeginhour);
		nosend_starttime.setCurrentMinute(sendbeginmins);

		nosend_starttime.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				System.out.println("START hourOfDay   " + hourOfDay);
				System.out.println("START minute   " + minute);
				// Each change overwrites the pair, so only the last value picked before submit is
				// saved.
				newsendbeginhour = hourOfDay;
				newsendbeginmins = minute;
			}
		});

		nosend_endtime = (TimePicker) this.findViewById(R.id.nosend_endtime);
		nosend_endtime.setIs24HourView(true);
		nosend_endtime.setCurrentHour(sendendhour);
		nosend_endtime.setCurrentMinute(sendendmins);

		nosend_endtime.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				System.out.println("END hourOfDay   " + hourOfDay);
				System.out.println("END minute   " + minute);
				newsendendhour = hourOfDay;
				newsendendmins = minute;
			}
		});

		setnosendsms_sumbit = (Button) this.findViewById(R.id.setnosendsms_sumbit);
		setnosendsms_sumbit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The two times are stored exactly as picked, with no ordering between them. A
				// start of 22:00 with an end of 07:00 is kept as is.
				DBUtil.updateNoSendStartTime(SetNoSendSmsTimeActivity.this,
						newsendbeginhour, newsendbeginmins);

				DBUtil.updateNoSendEndTime(SetNoSendSmsTimeActivity.this,
						newsendendhour, newsendendmins);

				Log.v(TAG, "newsendbeginhour " + newsendbeginhour);
				Log.v(TAG, "newsendbeginmins " + newsendbeginmins);
				Log.v(TAG, "newsendendhour " + newsendendhour);
				Log.v(TAG, "newsendendmins " + newsendendmins);

				Intent intent = new Intent();
				// Any receiver registered for this action gets the four new values as int extras,
				// named like the fields.
				intent.setAction("updatenosendsmstimebrocast");
				intent.putExtra("newsendbeginhour", newsendbeginhour);
				intent.putExtra("newsendbeginmins", newsendbeginmins);
				intent.putExtra("newsendendhour", newsendendhour);
				intent.putExtra("newsendendmins", newsendendmins);
				sendBroadcast(intent);

				SetNoSendSmsTimeActivity.this.finish();
			}
		});

		setnosendsms_cancel = (Button) this.findViewById(R.id.setnosendsms_cancel);
		setnosendsms_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel discards the newsend values. Nothing has been written to the database at
				// this point.
				SetNoSendSmsTimeActivity.this.finish();
			}
		});

	}
}
