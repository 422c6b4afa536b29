/*
 * Lets the logged-in user edit their real name, email and company. onCreate fills the three fields
 * from the locally stored WmUser, the submit listener passes their trimmed values to
 * ChangeUserInfoTask, and the task posts them with the stored account and password through
 * HttpUtil. Only a server code of 0 copies the values into the local database and closes the
 * screen; other replies show the server's message and keep the edits on screen. The dialog field
 * is created by the submit listener and dismissed by the task, so the two must stay paired.
 */
package cn.dorrario.hangSms.gui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.WmUser;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;

import com.talmevan.gjdxmobile.R;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ChangeUserInfoActivity extends BaseActivity {
	ImageView changeuserinfo_back;
	TextView changeuserinfo_submit;
	EditText changeuserinfo_truename,changeuserinfo_email,changeuserinfo_company;
	String user,pwd;
	ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.changeuserinfo);
		initView();
		user=ConfigUtil.getLoginUser(this);//获取登录用户帐号
		// The account and stored password are read once here and reused as credentials by every
		// submit.
		pwd=DBUtil.getLoginUserPassWord(this, user);
		//获取用户信息
		WmUser wmuser=DBUtil.getUserInfo(this);
		String truename=wmuser.getTruename();
		String email=wmuser.getEmail();
		String company=wmuser.getCompany();
		// The fields can be filled only here, after initView has looked up the EditText
		// references.
		changeuserinfo_truename.setText(truename);
		changeuserinfo_email.setText(email);
		changeuserinfo_company.setText(company);
	}
	private void initView(){
		changeuserinfo_back=(ImageView) this.findViewById(R.id.changeuserinfo_back);
		changeuserinfo_submit=(TextView) this.findViewById(R.id.changeuserinfo_submit);
		changeuserinfo_truename=(EditText) this.findViewById(R.id.changeuserinfo_truename);
		changeuserinfo_email=(EditText) this.findViewById(R.id.changeuserinfo_email);
		changeuserinfo_company=(EditText) this.findViewById(R.id.changeuserinfo_company);
		changeuserinfo_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeUserInfoActivity.this.finish();
			}
		});
		changeuserinfo_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No field is validated, so empty values are sent as they are.
				String TrueName=changeuserinfo_truename.getText().toString().trim();
				String Email=changeuserinfo_email.getText().toString().trim();
				String Company=changeuserinfo_company.getText().toString().trim();
				try {
					// Each value is encoded with the platform default charset and decoded as
					// UTF-8; if that charset were refused, the catch below would skip both the
					// dialog and the request.
					TrueName=new String(TrueName.getBytes(),"UTF-8");
					Email=new String(Email.getBytes(),"UTF-8");
					Company=new String(Company.getBytes(),"UTF-8");
					dialog=new ProgressDialog(ChangeUserInfoActivity.this);
					dialog.setTitle("请稍候");
					dialog.setMessage("正在修改个人信息");
					dialog.show();
					new ChangeUserInfoTask().execute(TrueName,Email,Company);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});		
	}
	
	/**
	 * Receives name, email and company in that order and keeps them in fields, so onPostExecute
	 * saves exactly what was sent.
	 */
	class ChangeUserInfoTask extends AsyncTask<String, Integer, List<Object>>{
		String TrueName,Email,Company;
		@Override
		protected List<Object> doInBackground(String... params) {
			TrueName=params[0];
			Email=params[1];
			Company=params[2];
			List<Object> returnlist=HttpUtil.changeuserinfo(user, pwd, TrueName, Email, Company);
			return returnlist;
		}
		@Override
		protected void onPostExecute(List<Object> returnlist) {
			dialog.dismiss();
			// Any reply other than a two-element list of an Integer code and a String message
			// counts as failure.
			if(returnlist.size()!=2){
				showShortToast("很抱歉，资料修改失败，请稍候再试");
			}else{
				int code=(Integer) returnlist.get(0);
				String result=(String) returnlist.get(1);
				if(code==0){//信息修改成功
					showShortToast(result);
					// The local copy changes only after the server accepts, so a failed request
					// leaves the cached profile as it was.
					DBUtil.updateUserInfo(ChangeUserInfoActivity.this, TrueName,Email,Company);
					finish();
				}else{
					showShortToast(result);
				}
			}
			super.onPostExecute(returnlist);
		}
	
	}
}
