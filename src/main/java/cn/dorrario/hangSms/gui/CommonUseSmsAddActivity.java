/*
 * Saves a new reusable SMS text. The submit listener trims the input and rejects empty text or
 * text over 450 characters with a toast. Otherwise it stores the text through DBUtil with the
 * current time and closes the screen, all on the UI thread without a background task.
 */
package cn.dorrario.hangSms.gui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrario.hangSms.bean.CommonUseSms;
import cn.dorrario.hangSms.db.DBUtil;

import com.talmevan.gjdxmobile.R;

import java.util.Date;

public class CommonUseSmsAddActivity extends BaseActivity {
	TextView conmonusesmsadd_sumbit;
	EditText conmonusesmsadd_edittext;
	ImageView conmonusesmsadd_back;
	ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.commonusesmsadd);
		initView();
	}
	
	private void initView(){
		conmonusesmsadd_sumbit=(TextView) this.findViewById(R.id.conmonusesmsadd_sumbit);
		conmonusesmsadd_edittext=(EditText) this.findViewById(R.id.conmonusesmsadd_edittext);
		conmonusesmsadd_back=(ImageView) this.findViewById(R.id.conmonusesmsadd_back);
		conmonusesmsadd_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUseSmsAddActivity.this.finish();
			}
		});
		conmonusesmsadd_sumbit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String smscontent=conmonusesmsadd_edittext.getText().toString().trim();
				if(!TextUtils.isEmpty(smscontent)){
					// Length counts Java chars after trimming, so 450 characters are accepted and
					// 451 are refused.
					if(smscontent.length()>450){
						Toast.makeText(CommonUseSmsAddActivity.this, "做多只能输入450字符", Toast.LENGTH_SHORT).show();
					}else{
						// The save time is milliseconds since the epoch from new Date(), stored
						// with the content.
						CommonUseSms usesms=new CommonUseSms(smscontent,new Date().getTime());
						DBUtil.insertCommonusesms(CommonUseSmsAddActivity.this, usesms);
						// Finishing right after the insert returns to the calling screen without
						// any confirmation.
						finish();
					}
				}else{
					Toast.makeText(CommonUseSmsAddActivity.this, "短信内容为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
