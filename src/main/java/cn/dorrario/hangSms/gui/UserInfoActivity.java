/*
 * Shows the logged-in account's profile and message balance. onCreate reads the stored user from
 * the database and displays it. When that record's user id is 0, it fetches details in
 * GetUserInfoTask, which is also what the refresh text runs. A non-null server result replaces the
 * shown fields and is saved back through DBUtil.
 */
package cn.dorrario.hangSms.gui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.WmUser;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;

import com.talmevan.gjdxmobile.R;

public class UserInfoActivity extends BaseActivity 
{
	ImageView userinfo_back;
	TextView userinfo_balance;
	TextView userinfo_username;
	TextView userinfo_truename;
	TextView userinfo_email;
	TextView userinfo_company;
	TextView userinfo_refresh;
	
	/**
	 * Kept from the stored record so refresh can resend them; they stay null when no record
	 * exists.
	 */
	String username;
	String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo);
		
		initView();
		
		WmUser user = DBUtil.getUserInfo(this);
		if(user!=null)
		{
			int userid = user.getUserid();
			username = user.getUsername();
			password = user.getPassword();
			String truename = user.getTruename();
			String email = user.getEmail();
			String company = user.getCompany();
			
			userinfo_username.setText(username);
			userinfo_truename.setText(truename);
			userinfo_email.setText(email);
			userinfo_company.setText(company);
			
			// With a stored user id of 0, the profile is requested from the server using the
			// stored name and password.
			if(userid == 0)
			{
				//查不到，再次去获取信息
				GetUserInfoTask task = new GetUserInfoTask();
				task.execute(username,password);
			}
		}
		//显示余额
		int blance = ConfigUtil.getBalance(this);
		userinfo_balance.setText(blance + "条");
	}	
	private void initView()
	{
		userinfo_back = (ImageView)findViewById(R.id.userinfo_back);
		userinfo_back.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		userinfo_balance = (TextView) findViewById(R.id.userinfo_balance);
		userinfo_username = (TextView) findViewById(R.id.userinfo_username);
		userinfo_truename = (TextView) findViewById(R.id.userinfo_truename);
		userinfo_email = (TextView) findViewById(R.id.userinfo_email);
		userinfo_company = (TextView) findViewById(R.id.userinfo_company);
		userinfo_refresh = (TextView) findViewById(R.id.userinfo_refresh);
		userinfo_refresh.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				//刷新信息
				GetUserInfoTask task = new GetUserInfoTask();
				// Each tap builds a new task, since an AsyncTask instance can execute only once.
				task.execute(username,password);
			}
		});
	}

	//获取用户相关信息
	class GetUserInfoTask extends AsyncTask<String, Integer, WmUser> 
	{
		@Override
		protected WmUser doInBackground(String... params) 
		{
			String username = params[0];// 用户名
			String password = params[1];// 密码
			WmUser wmuser = HttpUtil.getuserinfo(username, password);
			return wmuser;
		}

		@Override
		protected void onPostExecute(WmUser wmuser) 
		{
			// A null result leaves both the displayed values and the database unchanged.
			if(wmuser != null)
			{
				String UserName = wmuser.getUsername();
				String TrueName = wmuser.getTruename();
				String email = wmuser.getEmail();
				String Company = wmuser.getCompany();
				userinfo_username.setText(UserName);
				userinfo_truename.setText(TrueName);
				userinfo_email.setText(email);
				userinfo_company.setText(Company);
				
				//更新数据库
				DBUtil.updateUserInfo(UserInfoActivity.this, wmuser);
			}
			super.onPostExecute(wmuser);
		}
	}

}
