/*
 * Lets the logged-in user change their password. onCreate reads the account from ConfigUtil and
 * its stored password from DBUtil. The submit listener checks the three fields against each other
 * and against that stored password, then ChangePassTask sends the change through HttpUtil off the
 * main thread. On a server code of 0 it saves the new password locally, logs out and opens
 * LoginActivity; any other reply keeps the user here with a toast. The user and pwd fields must be
 * filled in onCreate before any submit, and dialog must be shown before the task runs because
 * onPostExecute dismisses it.
 */
package cn.dorrario.hangSms.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;

import com.talmevan.gjdxmobile.R;

import java.util.List;

public class ChangePassActivity extends BaseActivity {
	ImageView changepass_back;
	TextView changepass_submit;
	EditText changepass_oldpass,changepass_newpass,changepass_renewpass;
	String user,pwd;
	ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.changepass);
		initView();
		user=ConfigUtil.getLoginUser(this);//获取登录用户帐号
		// pwd is the locally stored password: the submit check compares the typed old password
		// with it instead of asking the server, and the task sends it as the current credential.
		pwd=DBUtil.getLoginUserPassWord(this, user);
	}
	
	private void initView(){
		changepass_back=(ImageView) this.findViewById(R.id.changepass_back);
		changepass_submit=(TextView) this.findViewById(R.id.changepass_submit);
		changepass_oldpass=(EditText) this.findViewById(R.id.changepass_oldpass);
		changepass_newpass=(EditText) this.findViewById(R.id.changepass_newpass);
		changepass_renewpass=(EditText) this.findViewById(R.id.changepass_renewpass);
		changepass_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePassActivity.this.finish();
			}
		});
		changepass_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are trimmed, so leading or trailing spaces never reach the comparisons or
				// the server.
				String oldpass=changepass_oldpass.getText().toString().trim();
				String newpass=changepass_newpass.getText().toString().trim();
				String renewpass=changepass_renewpass.getText().toString().trim();
				// Checks run in order and stop at the first failure, each focusing the failing
				// field; for example, old "a" and new "a" fail the equality test before the stored
				// password is compared at all.
				if(TextUtils.isEmpty(oldpass)){
					showShortToast("原密码不能为空");
					changepass_oldpass.requestFocus();
				}else if(TextUtils.isEmpty(newpass)){
					showShortToast("新密码不能为空");
					changepass_newpass.requestFocus();
				}else if(TextUtils.isEmpty(renewpass)){
					showShortToast("重复新密码不能为空");
					changepass_renewpass.requestFocus();
				}else if(oldpass.equals(newpass)){
					showShortToast("新密码不能和原密码一样");
					changepass_newpass.requestFocus();
				}else if(!pwd.equals(oldpass)){
					showShortToast("原密码输入错误");
					changepass_oldpass.requestFocus();
				}else if(!newpass.equals(renewpass)){
					showShortToast("两次密码输入不一致");
					changepass_renewpass.requestFocus();
				}else{//参数有效，执行修改
					dialog=new ProgressDialog(ChangePassActivity.this);
					dialog.setTitle("请稍候");
					dialog.setMessage("正在修改密码");
					dialog.show();
					new ChangePassTask().execute(newpass);
				}
			}
		});
	}
	
	/**
	 * Takes the new password as its only parameter and expects HttpUtil.changepass to return a
	 * two-element list of an Integer code and a String message; any other size is treated as
	 * failure.
	 */
	class ChangePassTask extends AsyncTask<String, Integer, List<Object>>{
		String newPwd;
		@Override
		protected List<Object> doInBackground(String... params) {
			// newPwd is kept in a field so that onPostExecute, on the UI thread, can write it to
			// the local database after success.
			newPwd=params[0];
			List<Object> returnlist=HttpUtil.changepass(user, pwd, newPwd);
			return returnlist;
		}
		@Override
		protected void onPostExecute(List<Object> returnlist) {
			dialog.dismiss();
			if(returnlist.size()!=2){
				showShortToast("很抱歉，密码修改失败，请稍候再试");
			}else{
				int code=(Integer) returnlist.get(0);
				String result=(String) returnlist.get(1);
				// Code 0 is the only success; the server's message is shown in both branches.
				if(code==0){//密码修改成功，重新登录
					showLongToast(result);
					DBUtil.updatePass(ChangePassActivity.this, newPwd);//更新我登录帐号和密码
					// Logging out before starting LoginActivity and finishing this screen means
					// the user must sign in again with the new password.
					ConfigUtil.setLogout(ChangePassActivity.this);
					Intent intent=new Intent();
					intent.setClass(ChangePassActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}else{
					showShortToast(result);
				}
			}
			super.onPostExecute(returnlist);
		}
	
	}
}
