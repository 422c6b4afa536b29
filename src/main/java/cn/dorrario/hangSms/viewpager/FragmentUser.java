/*
 * Builds the account tab as a set of table rows. Most rows start another activity through the host
 * activity. Check-update runs the update agent immediately, and logout opens a dialog. initView
 * must run after inflation because it looks every row up in view. The logout dialog either clears
 * the stored account state and returns to the login screen, or marks the app as exited and ends
 * the process.
 */
package cn.dorrario.hangSms.viewpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.ChangePassActivity;
import cn.dorrario.hangSms.gui.ChangeUserInfoActivity;
import cn.dorrario.hangSms.gui.LoginActivity;
import cn.dorrario.hangSms.gui.SettingActivity;
import cn.dorrario.hangSms.gui.SuggestActivity;
import cn.dorrario.hangSms.gui.UserAboutActivity;
import cn.dorrario.hangSms.gui.UserHelpActivity;
import cn.dorrario.hangSms.gui.UserInfoActivity;
import cn.dorrario.hangSms.util.ConfigUtil;

import com.talmevan.gjdxmobile.R;
import com.umeng.update.UmengUpdateAgent;

public class FragmentUser extends Fragment {
	/**
	 * Host activity captured in onCreate and used as the context for every intent and the dialog.
	 */
	private Activity fa;
	private View view;
	TableRow user_userinfo;
	TableRow user_suggest;
	TableRow user_changepassword;
	TableRow user_changeuserinfo;
	TableRow user_checkupdate;
	TableRow user_usehelp;
	TableRow user_aboat;
	TableRow user_logout;
	TableRow user_setting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		fa = getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_user, container, false);
		initView();
		return view;
	}

	private void initView() {
		user_userinfo = (TableRow) view.findViewById(R.id.user_userinfo);
		user_userinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, UserInfoActivity.class);
				startActivity(intent);
			}
		});
		user_suggest = (TableRow) view.findViewById(R.id.user_suggest);
		user_suggest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, SuggestActivity.class);
				startActivity(intent);

			}
		});
		user_changepassword = (TableRow) view
				.findViewById(R.id.user_changepassword);
		user_changepassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, ChangePassActivity.class);
				startActivity(intent);
			}
		});
		user_changeuserinfo = (TableRow) view
				.findViewById(R.id.user_changeuserinfo);
		user_changeuserinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, ChangeUserInfoActivity.class);
				startActivity(intent);
			}
		});
		user_checkupdate = (TableRow) view.findViewById(R.id.user_checkupdate);
		user_checkupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lets the check run on any network, not only Wi-Fi, and starts it at once on the
				// tap.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.forceUpdate(fa);
			}
		});
		user_usehelp = (TableRow) view.findViewById(R.id.user_usehelp);
		user_usehelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Passes a fixed page address as the "url" extra.
				intent.putExtra("url","http://www.baidu.com");
				intent.setClass(fa, UserHelpActivity.class);
				startActivity(intent);
			}
		});
		user_aboat = (TableRow) view.findViewById(R.id.user_aboat);
		user_aboat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Same pattern as help, with its own fixed address.
				intent.putExtra("url","http://www.sina.com");
				intent.setClass(fa, UserAboutActivity.class);
				startActivity(intent);
			}
		});
		user_logout = (TableRow) view.findViewById(R.id.user_logout);
		user_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog has two outcomes. Dismissing it changes nothing.
				AlertDialog.Builder build = new AlertDialog.Builder(fa);
				build.setTitle("退出");
				build.setPositiveButton("注销当前帐号",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clears the login flag, the balance, the stored user and the four
								// send switches before the screen is left.
								ConfigUtil.setLogout(fa);
								ConfigUtil.setBalance(fa, 0);
								DBUtil.deleteUser(fa);
								DBUtil.setSendMaster(fa, 0);
								DBUtil.setSendHC(fa, 0);
								DBUtil.setSendHR(fa, 0);
								DBUtil.setSendWJ(fa, 0);
								// finish only schedules the host's teardown, so the fragment can
								// still start the login screen on the next lines.
								fa.finish();
								Intent intent = new Intent();
								intent.setClass(fa, LoginActivity.class);
								startActivity(intent);
							}
						});
				build.setNegativeButton("退出挂机短信",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The package name is only logged.
								String pkName = fa.getPackageName();
								Log.v(" USER  pkName  ", pkName);
								// The exit flag is written first because System.exit ends the
								// process and nothing after it runs.
								ConfigUtil.setExit(fa, true);
								System.exit(0);
							}
						});
				build.show();
			}
		});
		user_setting = (TableRow) view.findViewById(R.id.user_setting);
		user_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(fa, SettingActivity.class);
				startActivity(intent);
			}
		});
	}
}
