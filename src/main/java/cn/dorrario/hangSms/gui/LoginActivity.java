/*
 * Signs a user in against the server and hands over to MainActivity. When a stored logged-in flag
 * is already set, onCreate skips straight to MainActivity. Otherwise the submit button runs
 * LoginTask, which calls HttpUtil.login in the background and, on success, replaces the stored
 * user, password and login name. Its UI step then sets the send flags, marks the app logged in and
 * opens MainActivity. The register and retrieve-password screens are started for a result so that
 * the user name they return fills the field.
 */
package cn.dorrario.hangSms.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;
import cn.dorrario.hangSms.viewpager.MainActivity;

import com.talmevan.gjdxmobile.R;

import java.util.List;

public class LoginActivity extends BaseActivity {
	/**
	 * One request code serves both the register and retrieve-password screens, because
	 * onActivityResult handles their results the same way.
	 */
	private static int RegrequestCode = 10;
	public static LoginActivity subAct;
	private Button btnSubmit;
	private EditText txtUserName;
	private EditText txtPassword;
	private TextView reg;
	TextView txtGetPWD;
	ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
	 	boolean islogin = ConfigUtil.getIsLogin(LoginActivity.this);
		if (islogin) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, MainActivity.class);
			LoginActivity.this.startActivity(intent);
			finish();
		}
 
		initview();
	}

	private void initview() {
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String user = txtUserName.getText().toString().trim();
				String pwd = txtPassword.getText().toString().trim();
				// Both trimmed fields must be non-empty; otherwise a toast is shown and focus goes
				// to the user name if it is empty, else to the password.
				if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
					new LoginTask().execute(user, pwd);
				} else {
					Toast.makeText(LoginActivity.this, "用户名和密码不能为空",
							Toast.LENGTH_SHORT).show();
					if (TextUtils.isEmpty(user)) {
						txtUserName.requestFocus();
					} else {
						txtPassword.requestFocus();
					}
				}
			}
		});
		reg = (TextView) findViewById(R.id.txtRegUser);
		reg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				LoginActivity.this.startActivityForResult(intent,
						RegrequestCode);
			}
		});
		txtUserName = (EditText) findViewById(R.id.txtUserName);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtGetPWD = (TextView) findViewById(R.id.txtGetPWD);
		txtGetPWD.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this,
						RetrievePasswordActivity.class);
				LoginActivity.this.startActivityForResult(intent,
						RegrequestCode);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result that carries data is used; its username extra fills the field and the
		// password is cleared so it must be typed again.
		if (RegrequestCode == requestCode && data != null) {
			String username = data.getStringExtra("username");
			txtUserName.setText(username);
			txtPassword.setText("");
			txtPassword.requestFocus();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	class LoginTask extends AsyncTask<String, Integer, List<Object>> {

		public LoginTask() {
			// The dialog is created and shown in the constructor, which runs where the task is
			// built, here the click handler on the UI thread; onPostExecute dismisses it.
			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setTitle("请稍候");
			dialog.setMessage("正在登录");
			dialog.show();
		}

		@Override
		protected List<Object> doInBackground(String... params) {
			String user = params[0];
			String pwd = params[1];
			List<Object> returnlist = HttpUtil.login(user, pwd);
			// A result of exactly two items is read as a numeric code followed by a message; a
			// code above zero means success, and only then is the local user record replaced.
			if (returnlist.size() == 2) {
				int code = (Integer) returnlist.get(0);
				if (code > 0) {
					DBUtil.deleteUser(LoginActivity.this);
					DBUtil.insertUser(LoginActivity.this, user, pwd);
					ConfigUtil.setLoginUser(LoginActivity.this, user);
				}
			}
			return returnlist;
		}

		@Override
		protected void onPostExecute(List<Object> result) {
			dialog.dismiss();
			if (result.size() == 2) {
				int code = (Integer) result.get(0);
				String returnStr = (String) result.get(1);
				if (code > 0) {
					// These flags are written on every successful login, so any earlier settings
					// are reset to master 1, HC 0, HR 1 and WJ 1.
					DBUtil.setSendMaster(LoginActivity.this, 1);
					DBUtil.setSendHC(LoginActivity.this, 0);
					DBUtil.setSendHR(LoginActivity.this, 1);
					DBUtil.setSendWJ(LoginActivity.this, 1);
					Toast.makeText(LoginActivity.this, returnStr,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, MainActivity.class);
					LoginActivity.this.startActivity(intent);
					ConfigUtil.setLogin(LoginActivity.this);
					LoginActivity.this.finish();
				} else {
					Toast.makeText(LoginActivity.this, returnStr,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any other result size shows a generic failure toast instead of a server message.
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}
	}

}
