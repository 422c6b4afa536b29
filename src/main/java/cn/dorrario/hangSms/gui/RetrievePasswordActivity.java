/*
 * Resets a forgotten password after the user proves the phone number with an SMS code, using the
 * same code flow as registration. A throttled button runs getkey on a worker thread, which fetches
 * a server key and texts a random six-digit code. It keeps only the uppercase MD5 of code and key
 * and the target number. checkInput recomputes that hash from the typed code and requires the same
 * number before RetrievePasswordTask sends the new password. On success the locally stored
 * password is updated, ConfigUtil.setLogout is called and LoginActivity opens.
 */
package cn.dorrario.hangSms.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;
import cn.dorrario.hangSms.util.MD5;

import com.talmevan.gjdxmobile.R;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetrievePasswordActivity extends BaseActivity {

	private EditText reg_username;

	private EditText reg_password;

	private EditText reg_repass;

	private TextView reg_register;

	ImageView register_back;

	private String username;

	private String password;

	private String authcode;

	private String repass;

	private ProgressDialog dialog;

	private static final int getsmsauthcodeSuccess = 100;

	private static final int getsmsauthcodeFailure = 101;

	private static final int sendcoderesult = 102;

	Button reg_getsmsauthcode;

	EditText reg_authcode;

	/**
	 * Server key set by getkey on the worker thread; checkInput refuses to continue while it is
	 * still empty.
	 */
	String key = "";

	/** The number the code was texted to: the code is good for that number only. */
	String codephone = "";

	/**
	 * Last accepted code request time in ms; 0 lets the first tap through.
	 */
	long reg_getsmsauthcodeclicktime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrievepassword);
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		register_back = (ImageView) findViewById(R.id.register_back);
		register_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		reg_username = (EditText) findViewById(R.id.reg_username);
		reg_password = (EditText) findViewById(R.id.reg_password);
		reg_repass = (EditText) findViewById(R.id.reg_repass);
		reg_register = (TextView) findViewById(R.id.reg_register);
		reg_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The members, not the views, are what checkInput and RetrievePasswordTask read,
				// so they are refreshed on every tap.
				username = reg_username.getText().toString().trim();
				password = reg_password.getText().toString().trim();
				repass = reg_repass.getText().toString().trim();
				authcode = reg_authcode.getText().toString().trim();
				if (checkInput()) {
					// 验证输入框通过，提交新密码
					new RetrievePasswordTask().execute("");

				}
			}
		});
		reg_getsmsauthcode = (Button) findViewById(R.id.reg_getsmsauthcode);
		reg_getsmsauthcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = reg_username.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					reg_username.requestFocus();
					Toast.makeText(RetrievePasswordActivity.this, "请输入手机号码",
							Toast.LENGTH_SHORT).show();
				} else {
					if (ConfigUtil.isMobileNO(phone)) {
						long nowtime = new Date().getTime();
						// The time is stored before the request, so a failed request still blocks
						// the button for a full 60 000 ms.
						if (nowtime - reg_getsmsauthcodeclicktime >= 1 * 60 * 1000) {
							reg_getsmsauthcodeclicktime = nowtime;
							getkey();
						} else {
							Toast.makeText(RetrievePasswordActivity.this,
									"请60s后再点击获取验证码", Toast.LENGTH_SHORT).show();
						}

					} else {
						reg_username.requestFocus();
						Toast.makeText(RetrievePasswordActivity.this,
								"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Read only on clicks, so looking it up after the listeners are set is enough.
		reg_authcode = (EditText) findViewById(R.id.reg_authcode);
	}

	private void getkey() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String phone = reg_username.getText().toString().trim();
				// Network call on the worker thread; an empty key posts getsmsauthcodeFailure and
				// nothing is sent.
				key = HttpUtil.getkey();
				if (!TextUtils.isEmpty(key)) {
					String auth6code = create6smscode();
					// Must match the "~code&key@" string checkInput builds, or every typed code
					// will be rejected.
					String md5source = "~" + auth6code + "&" + key + "@";
					String md5result = MD5.md5(md5source);
					md5result = md5result.toUpperCase();

					ConfigUtil.setMd5(RetrievePasswordActivity.this, md5result);
					// Stored before the send result is known; checkInput compares the typed phone
					// with it.
					codephone = phone;
					// Type 2 is used here, where registration passes 1. Only a two-entry reply is
					// read as [Integer code, String message].
					List<Object> returnlist = HttpUtil.sendAuthCode(phone,
							auth6code, md5result, 2);
					if (returnlist.size() == 2) {
						int code = (Integer) returnlist.get(0);
						String result = (String) returnlist.get(1);
						Message message = new Message();
						message.what = sendcoderesult;
						Bundle data = new Bundle();
						data.putInt("code", code);
						data.putString("result", result);
						message.setData(data);
						handler.sendMessage(message);
					} else {
						handler.sendEmptyMessage(getsmsauthcodeFailure);
					}
				} else {
					handler.sendEmptyMessage(getsmsauthcodeFailure);
				}
			}
		}).start();

	}

	/**
	 * Bound to the main thread, where handleMessage shows toasts for results posted by getkey's
	 * thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case getsmsauthcodeSuccess:

				break;

			case getsmsauthcodeFailure:
				Toast.makeText(RetrievePasswordActivity.this, "获取验证码失败，请稍候重试",
						Toast.LENGTH_SHORT).show();
				break;

			case sendcoderesult:
				Bundle data = msg.getData();
				int code = data.getInt("code");
				String result = data.getString("result");
				// 1 means the server sent the code; otherwise the server's message is shown as is.
				if (code == 1) {
					Toast.makeText(RetrievePasswordActivity.this, "验证码发送成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RetrievePasswordActivity.this, result,
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Shuffles the digits 0..9 with a Fisher–Yates pass using SecureRandom and joins the first
	 * six, so no digit repeats. If 0 lands first, for example 0,3,8,5,1,6, the number is 38516 and
	 * gets one leading zero back, giving "038516".
	 */
	private String create6smscode() {
		int array[] = new int[10];
		int i;
		array[1] = 1;
		array[2] = 2;
		array[3] = 3;
		array[4] = 4;
		array[5] = 5;
		array[6] = 6;
		array[7] = 7;
		array[8] = 8;
		array[9] = 9;
		Random rand = new SecureRandom();
		for (i = 10; i > 1; i--) {
			int index = rand.nextInt(i);
			int tmp = array[index];
			array[index] = array[i - 1];
			array[i - 1] = tmp;
		}
		int result = 0;
		for (i = 0; i < 6; i++)
			result = result * 10 + array[i];
		return (result < 100000 ? "0" : "") + result; // a shuffle that puts 0 first keeps it
	}

	/**
	 * 判断是否是手机号码
	 */
	public static boolean isMobile(String str) {
		Pattern p = null;
		Matcher m = null;
		boolean b = false;
		// Needs exactly eleven characters: a 1, one from the second bracket class, then nine
		// digits.
		p = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$"); // 验证手机号
		m = p.matcher(str);
		b = m.matches();
		return b;
	}

	/**
	 * 验证输入框
	 * 
	 * @return boolean
	 */
	private boolean checkInput() {
		// Stops at the first failing check with a toast and focus on that field: phone empty,
		// phone format, code requested, code and number match, password empty, passwords equal.
		boolean checkResult = false;
		if (TextUtils.isEmpty(username)) {
			showShortToast("手机号不能为空");
			reg_username.requestFocus();
		} else {
			if (!isMobile(username)) {
				showShortToast("请输入正确手机号");
				reg_username.requestFocus();
			} else {
				if (TextUtils.isEmpty(key)) {
					Toast.makeText(RetrievePasswordActivity.this, "请先获取验证码",
							Toast.LENGTH_SHORT).show();
					return checkResult;
				} else {
					String md5source = "~" + authcode + "&" + key + "@";
					String md5result = MD5.md5(md5source);
					md5result = md5result.toUpperCase();
					String oldmd5 = ConfigUtil
							.getMd5(RetrievePasswordActivity.this);
					// The typed code must hash to the stored value under the same key, and the
					// phone must equal codephone, so a code sent to one number cannot reset
					// another.
					if (md5result.equalsIgnoreCase(oldmd5) && username.equals(codephone)) {

					} else {
						reg_authcode.requestFocus();
						Toast.makeText(RetrievePasswordActivity.this, "验证码输入错误",
								Toast.LENGTH_SHORT).show();
						return checkResult;
					}

				}

				if (TextUtils.isEmpty(password)) {
					showShortToast("密码不能为空");
					reg_password.requestFocus();
				} else {
					if (!password.equals(repass)) {
						showShortToast("两次密码输入不一致，请检查后重新输入");
						reg_repass.requestFocus();
					} else {
						checkResult = true;
					}
				}
			}
		}
		return checkResult;
	};

	/**
	 * 找回密码异步任务
	 * 
	 */
	class RetrievePasswordTask extends AsyncTask<String, Integer, List<Object>> {
		/**
		 * Created in onClick on the main thread, so the dialog appears before doInBackground
		 * starts; it is kept in the activity field dialog.
		 */
		public RetrievePasswordTask() {
			dialog = new ProgressDialog(RetrievePasswordActivity.this);
			dialog.setTitle("请稍候");
			dialog.setMessage("正在修改为您最新设置的密码");
			dialog.show();
		}

		@Override
		protected void onPostExecute(List<Object> returnlist) {
			dialog.dismiss();

			// Any reply that is not two entries is reported as a generic failure.
			if (returnlist.size() != 2) {
				showShortToast("很抱歉，找回密码失败，请稍候再试");
			} else {
				int code = (Integer) returnlist.get(0);
				String result = (String) returnlist.get(1);
				if (code == 0) {
					showLongToast(result);
					// Local changes happen only after the server returned code 0: the new password
					// is saved through DBUtil, setLogout runs, then the login screen opens and
					// this one closes.
					DBUtil.updatePass(RetrievePasswordActivity.this, password);
					ConfigUtil.setLogout(RetrievePasswordActivity.this);
					Intent intent = new Intent();
					intent.setClass(RetrievePasswordActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				} else {
					showShortToast(result);
				}
			}
			super.onPostExecute(returnlist);
		}

		@Override
		protected List<Object> doInBackground(String... params) {
			// changepass takes username, old password and new password; here the old-password
			// argument is this fixed string, not user input.
			String oldpassword = "RESET_PASSWORD_PLACEHOLDER";
			return HttpUtil.changepass(username,
					oldpassword, password);
		}
	}

}
