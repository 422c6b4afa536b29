/*
 * Lets the user add a reply SMS template. The user picks one of three types in a spinner, enters
 * content and may tick a default box. Submit checks the content, stores a WmTemplate through
 * DBUtil, broadcasts the action "addresponsesms" with the type and closes the screen. Back and
 * cancel close the screen without saving.
 */
package cn.dorrario.hangSms.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import cn.dorrario.hangSms.bean.WmTemplate;
import cn.dorrario.hangSms.db.DBUtil;

import com.talmevan.gjdxmobile.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddResponseSmsActivity extends BaseActivity {
	
	ImageView addresponsesms_back;
	Button addresponse_submit;
	Button addresponse_cancal;
	Spinner addresponse_smstype;
	EditText addresponsesms_content;
	CheckBox addresponse_default;
	
	private List<String> spinner_list = new ArrayList<String>();
	/**
	 * Index of the last spinner choice. It starts at 0, which matches the spinner's first entry
	 * before any selection callback fires.
	 */
	private int addresponse_smstype_position=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addresponsesms);
		// The order matters, because the submit handler maps positions 0, 1 and 2 to type codes.
		// The list must be filled before initView builds the adapter from it.
		spinner_list.add("呼入短信");
		spinner_list.add("呼出短信");
		spinner_list.add("未接短信");
		initView();
		
	}
	private void initView() {
		addresponsesms_back=(ImageView)findViewById(R.id.addresponsesms_back);
		addresponsesms_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddResponseSmsActivity.this.finish();
				
			}
		});
		addresponse_smstype=(Spinner)findViewById(R.id.addresponse_smstype);
		 SpinnerAdapter adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinner_list);
		 addresponse_smstype.setAdapter(adapter1);
		 addresponse_smstype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					addresponse_smstype_position=position;
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
				
			});
		 addresponsesms_content=(EditText)findViewById(R.id.addresponsesms_content);
		 addresponse_default=(CheckBox)findViewById(R.id.addresponse_default);
		 addresponse_submit=(Button)findViewById(R.id.addresponse_submit);
		 addresponse_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content=addresponsesms_content.getText().toString().trim();
				// The content is trimmed first, so input made only of spaces is rejected and focus
				// goes back to the field.
				if(TextUtils.isEmpty(content)){
					showShortToast("请输入短信内容");
					addresponsesms_content.requestFocus();
				}else{
					String tetype;
					// Position 0 gives "hr", position 1 gives "hc", and any other index gives
					// "wj".
					if(addresponse_smstype_position==0){
						tetype="hr";
					}else if(addresponse_smstype_position==1){
						tetype="hc";
					}else{
						tetype="wj";
					}
					//设为默认时，将旧有的默认模板置为非默认
					int isdefult=0;
					if (addresponse_default.isChecked()) {
						isdefult=1;
						// This call runs before the insert, so whatever it changes for this type
						// cannot touch the new row. When the box is unticked, it is not called at
						// all.
						DBUtil.updateSmsNoDefult(AddResponseSmsActivity.this,tetype);
					}
					// The timestamp is in milliseconds since the epoch, the same unit the seed
					// templates use.
					WmTemplate template=new WmTemplate(tetype, content, "", isdefult, new Date().getTime());
					DBUtil.insertSmsTemplate(AddResponseSmsActivity.this, template);
					showShortToast("添加成功");
					Intent intent=new Intent();
					// Receivers listening for this action get the type code in the "type" extra,
					// e.g. "wj" for the third spinner entry.
					intent.setAction("addresponsesms");
					intent.putExtra("type", tetype);
					sendBroadcast(intent);
					AddResponseSmsActivity.this.finish();
				}
				
			}
		});
		 addresponse_cancal=(Button)findViewById(R.id.addresponse_cancal);
		 addresponse_cancal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddResponseSmsActivity.this.finish();
				
			}
		});
	}
}
