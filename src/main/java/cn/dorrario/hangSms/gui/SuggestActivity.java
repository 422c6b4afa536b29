/*
 * Collects free-text feedback and sends it off the UI thread. Submit trims the text, and empty
 * text just closes the screen. Otherwise a progress dialog is shown and SendSuggestTask posts the
 * text with the stored login credentials. The task then dismisses the dialog and closes the screen
 * only on result code 0.
 */
package cn.dorrario.hangSms.gui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;

import com.talmevan.gjdxmobile.R;

import java.io.UnsupportedEncodingException;

public class SuggestActivity extends BaseActivity 
{
	ImageView suggest_back;
	EditText suggest_edittext;
	TextView suggest_sumbit;
	/**
	 * Recreated on each non-empty submit; onPostExecute dismisses whichever instance this field
	 * holds when it runs.
	 */
	ProgressDialog dialog; 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest);
		initView();
	}
	
	private void initView()
	{
		suggest_sumbit = (TextView) findViewById(R.id.suggest_sumbit);
		suggest_edittext = (EditText) findViewById(R.id.suggest_edittext);
		suggest_back = (ImageView) findViewById(R.id.suggest_back);
		suggest_back.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
			}
		});		
		suggest_sumbit.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				String suggest = suggest_edittext.getText().toString().trim();
				if(!TextUtils.isEmpty(suggest))
				{
					try 
					{
						// Bytes in the platform default charset are decoded as UTF-8; if that
						// charset name were rejected, the catch below skips both the dialog and
						// the send.
						String content = new String(suggest.getBytes(), "UTF-8");
						dialog = new ProgressDialog(SuggestActivity.this);  
						dialog.setTitle("请稍候");  
						dialog.setMessage("正在提交您的反馈建议");  
						dialog.show();
						// A new task object is built per submit, since an AsyncTask instance can
						// execute only once.
						SendSuggestTask task = new SendSuggestTask();
						task.execute(content);
					}catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
				}
				else
					finish();
			}
		});	
	}
	
	//提交反馈建议
	class SendSuggestTask extends AsyncTask<String, Integer, Integer>
	{
		protected Integer doInBackground(String... params) 
		{
			String content = params[0];// 建议内容
			// The user name comes from saved config, and the password is looked up in the database
			// for that name; HttpUtil reports the outcome as an int code.
			String user = ConfigUtil.getLoginUser(SuggestActivity.this);
			String pwd = DBUtil.getLoginUserPassWord(SuggestActivity.this, user);
			int resultcode = HttpUtil.sendsuggest(user, pwd, content);
			return resultcode;
		}

		protected void onPostExecute(Integer result) 
		{
			// The dialog is the one created by the latest submit. Code 0 is success; any other
			// keeps the screen open so the text can be sent again.
			dialog.dismiss();
			if (result != 0) {
				Toast.makeText(SuggestActivity.this, "提交失败，请稍候重试", Toast.LENGTH_SHORT).show();
				return;
			}
			finish();
			Toast.makeText(SuggestActivity.this, "提交成功，感谢支持！", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}
}
