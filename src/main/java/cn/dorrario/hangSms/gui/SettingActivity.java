/*
 * Shows the auto-send settings from WmConfig as check boxes and writes each box change straight to
 * the database through DBUtil. It also has rows that open the blacklist screen or the group-send
 * screen, or that switch the main screen's choice. initView must run before onStart, because
 * onStart sets the boxes that initView finds. The listeners are already attached at that point, so
 * loading the config can fire them and rewrite the values. The master switch and the three
 * call-type boxes keep each other in step. Checking any call type checks the master, and
 * unchecking the last one clears it.
 */
package cn.dorrario.hangSms.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dorrario.hangSms.bean.WmConfig;
import cn.dorrario.hangSms.db.DBUtil;

import com.talmevan.gjdxmobile.R;

public class SettingActivity extends BaseActivity {

	ImageView setting_back;

	/**
	 * Each box except sendsmsmode maps checked to 1 and unchecked to 0. sendsmsmode maps checked
	 * to "wg" and unchecked to "bj".
	 */
	private CheckBox autosendsmsmasterswitch, sendsmshc, sendsmshr, sendsmswj,
			sendsmstostranger, autosendsmsrandom, sendsmsmode;

	private LinearLayout hmdset_layout, home_groupsms_layout,
			home_yingdasms_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting);
		initView();
	}

	/**
	 * Reloaded on every onStart, so returning from a sub-screen shows the stored values again.
	 */
	WmConfig config = null;

	/**
	 * setChecked fires a box's listener only when its state actually changes. Suppose the boxes
	 * start unchecked and the config has master 1, hr 1, hc 0 and wj 0. Checking master turns on
	 * and writes all three call types. Then hc and wj are unchecked and written as 0, while hr
	 * stays on, so master survives. A stored master of 1 with all three call types at 0 instead
	 * ends with master written as 0.
	 */
	public void onStart() {

		config = DBUtil.getConfig(SettingActivity.this);

		// A null config leaves every box as the layout defines it.
		if (config != null) {

			// Any sendtype other than "wg", in any case, unchecks the box. A null sendtype throws
			// here.
			if (config.getSendtype().equalsIgnoreCase("wg")) {
				sendsmsmode.setChecked(true);
			} else {
				sendsmsmode.setChecked(false);
			}

			// Only a value of exactly 1 counts as on. Any other value unchecks the box.
			if (config.getSwmaster() == 1) {
				autosendsmsmasterswitch.setChecked(true);
			} else {
				autosendsmsmasterswitch.setChecked(false);
			}

			if (config.getSwhr() == 1) {
				sendsmshr.setChecked(true);
			} else {
				sendsmshr.setChecked(false);
			}

			if (config.getSwhc() == 1) {
				sendsmshc.setChecked(true);
			} else {
				sendsmshc.setChecked(false);
			}

			if (config.getSwwj() == 1) {
				sendsmswj.setChecked(true);
			} else {
				sendsmswj.setChecked(false);
			}

			if (config.getTostranger() == 1) {
				sendsmstostranger.setChecked(true);
			} else {
				sendsmstostranger.setChecked(false);
			}

			if (config.getSendrandom() == 1) {
				autosendsmsrandom.setChecked(true);
			} else {
				autosendsmsrandom.setChecked(false);
			}

		}

		super.onStart();
	}

	private void initView() {

		setting_back = (ImageView) this.findViewById(R.id.setting_back);

		setting_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});

		hmdset_layout = (LinearLayout) this.findViewById(R.id.hmdset_layout);
		hmdset_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this,
						BlacklistSettingActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});

		home_groupsms_layout = (LinearLayout) this
				.findViewById(R.id.home_groupsms_layout);
		home_groupsms_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this,
						GroupSmsSendActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});

		home_yingdasms_layout = (LinearLayout) this
				.findViewById(R.id.home_yingdasms_layout);
		home_yingdasms_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// finish only schedules the close, so the broadcast that follows is still sent
				// from this activity with choiceid 2.
				SettingActivity.this.finish();

				Intent intent = new Intent();
				intent.putExtra("choiceid", 2);
				intent.setAction("mainchangechoice");
				sendBroadcast(intent);
			}
		});

		sendsmsmode = (CheckBox) this.findViewById(R.id.sendsmsmode);
		sendsmsmode.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					DBUtil.setSendMode(SettingActivity.this, "wg");
				} else {
					DBUtil.setSendMode(SettingActivity.this, "bj");
				}
			}
		});

		autosendsmsmasterswitch = (CheckBox) this
				.findViewById(R.id.autosendsmsmasterswitch);
		// This listener refers to the three call-type boxes, which are assigned further down. That
		// works because it only runs after initView has finished.
		autosendsmsmasterswitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The master switch turns all three call types on or off; a call type that
						// turns it on leaves the other two as they are. Each setChecked
						// also runs that box's own listener, which writes the same flag, so the
						// explicit writes repeat it.
						if (isChecked) {
							DBUtil.setSendMaster(SettingActivity.this, 1);
							if (sendsmshr.isChecked() || sendsmshc.isChecked() || sendsmswj.isChecked()) {
								return;
							}

							sendsmshr.setChecked(true);
							sendsmshc.setChecked(true);
							sendsmswj.setChecked(true);

							DBUtil.setSendHC(SettingActivity.this, 1);
							DBUtil.setSendHR(SettingActivity.this, 1);
							DBUtil.setSendWJ(SettingActivity.this, 1);

						} else {

							// Each setChecked(false) below fires that box's listener, which writes
							// 0. It then finds the master already unchecked, so the master
							// listener does not run again.
							DBUtil.setSendMaster(SettingActivity.this, 0);

							sendsmshr.setChecked(false);
							sendsmshc.setChecked(false);
							sendsmswj.setChecked(false);

							DBUtil.setSendHC(SettingActivity.this, 0);
							DBUtil.setSendHR(SettingActivity.this, 0);
							DBUtil.setSendWJ(SettingActivity.this, 0);

						}
					}
				});

		sendsmshc = (CheckBox) this.findViewById(R.id.sendsmshc);
		sendsmshc.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					DBUtil.setSendHC(SettingActivity.this, 1);

					// If the master was already checked, nothing fires. Otherwise the master
					// listener runs, sees this box checked and returns early, so the other two
					// call types keep their state.
					autosendsmsmasterswitch.setChecked(true);
					DBUtil.setSendMaster(SettingActivity.this, 1);

				} else {
					DBUtil.setSendHC(SettingActivity.this, 0);

					// The master is cleared only when both other call types are off. That runs the
					// master listener's off branch, which writes master 0.
					if (!sendsmswj.isChecked() && !sendsmshr.isChecked()) {
						autosendsmsmasterswitch.setChecked(false);
					}

				}
			}
		});

		sendsmshr = (CheckBox) this.findViewById(R.id.sendsmshr);
		sendsmshr.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					DBUtil.setSendHR(SettingActivity.this, 1);

					// Same linkage as the hc box: turning on any call type forces the master on.
					autosendsmsmasterswitch.setChecked(true);
					DBUtil.setSendMaster(SettingActivity.this, 1);

				} else {
					DBUtil.setSendHR(SettingActivity.this, 0);

					// Unchecking hr clears the master only if hc and wj are already off.
					if (!sendsmswj.isChecked() && !sendsmshc.isChecked()) {
						autosendsmsmasterswitch.setChecked(false);
					}

				}
			}
		});

		sendsmswj = (CheckBox) this.findViewById(R.id.sendsmswj);
		sendsmswj.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					DBUtil.setSendWJ(SettingActivity.this, 1);

					// Same linkage as the hc box: turning on any call type forces the master on.
					autosendsmsmasterswitch.setChecked(true);
					DBUtil.setSendMaster(SettingActivity.this, 1);
				} else {
					DBUtil.setSendWJ(SettingActivity.this, 0);

					// Unchecking wj clears the master only if hr and hc are already off.
					if (!sendsmshr.isChecked() && !sendsmshc.isChecked()) {
						autosendsmsmasterswitch.setChecked(false);
					}

				}
			}
		});

		sendsmstostranger = (CheckBox) this.findViewById(R.id.sendsmstostranger);
		sendsmstostranger
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Stored as 1 when checked and 0 otherwise. This box is independent of the
						// master switch.
						int tostranger = 0;
						if (isChecked) {
							tostranger = 1;
						}
						DBUtil.updateToStranger(SettingActivity.this, tostranger);
					}
				});

		autosendsmsrandom = (CheckBox) this
				.findViewById(R.id.autosendsmsrandom);
		autosendsmsrandom
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Stored as 1 when checked and 0 otherwise. Like the stranger box, it is
						// not tied to the master switch.
						int sendrandom = 0;
						if (isChecked) {
							sendrandom = 1;
						}
						DBUtil.updateSendRandom(SettingActivity.this, sendrandom);
					}
				});

	}
}
