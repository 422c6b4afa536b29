/*
 * Edits one stored SMS template passed in through the launching intent's extras "id", "content",
 * "isdefault" and "type". onCreate fills the text box, default checkbox and type spinner from
 * those extras. The listeners then track the user's choices in show_smstype_position and
 * newisdefault. On submit the current values are compared with the originals, and only if
 * something differs is the template written back through DBUtil under the same id. Delete removes
 * the row by that id, and every button ends by finishing the activity.
 */
package cn.dorrario.hangSms.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.WmTemplate;
import cn.dorrario.hangSms.db.DBUtil;

import com.talmevan.gjdxmobile.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShowSmsTemplateActivity extends BaseActivity 
{
	ImageView showsmstemplate_back;
	TextView showsmstemplate_title;
	Spinner showsmstemplate_smstype;
	EditText showsmstemplate_content;
	CheckBox showsmstemplate_default;
	Button showsmstemplate_submit;
	Button showsmstemplate_cancel;
	Button showsmstemplate_delete;
	/**
	 * The order of these labels matters: positions 0, 1 and 2 map to the types hr, hc and wj in
	 * both onCreate and submit.
	 */
	private List<String> spinner_list = new ArrayList<String>();
	/**
	 * Index of the spinner's current selection, set first from the incoming type and then by the
	 * spinner listener.
	 */
	private int show_smstype_position = 0;
	
	String type;//类型，HC、HR、WJ
	String content;//内容
	int id;//短信id
	/**
	 * newisdefault is the checkbox state to save and isdefault is the value received; submit
	 * compares the two.
	 */
	int newisdefault = 0;//是否默认；0否，1是
	int isdefault = 0;//是否默认；0否，1是
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showsmstemplate);
		
		// Added before initView so the adapter built there already holds all three entries when
		// setSelection runs below.
		spinner_list.add("呼入短信");
		spinner_list.add("呼出短信");
		spinner_list.add("未接短信");
		
		initView();
		
		// Missing extras give id 0, isdefault 0, and null for content and type.
		Intent data = getIntent();
		id = data.getIntExtra("id", 0);
		content = data.getStringExtra("content");
		isdefault = data.getIntExtra("isdefault", 0);
		type = data.getStringExtra("type");
		
		showsmstemplate_content.setText(content);
		if(isdefault == 1)
		{
			newisdefault = 1;
			showsmstemplate_default.setChecked(true);
		}
		else
		{
			newisdefault = 0;
			showsmstemplate_default.setChecked(false);
		}
		
		// Type is matched ignoring case; anything other than hr or hc, wj included, selects
		// position 2.
		if(type.equalsIgnoreCase("hr"))
		{
			show_smstype_position = 0;
			showsmstemplate_smstype.setSelection(0);
			showsmstemplate_title.setText("呼入短信");
		}
		else if(type.equalsIgnoreCase("hc"))
		{
			show_smstype_position = 1;
			showsmstemplate_smstype.setSelection(1);
			showsmstemplate_title.setText("呼出短信");
		}
		else
		{
			show_smstype_position = 2;
			showsmstemplate_smstype.setSelection(2);
			showsmstemplate_title.setText("未接短信");
		}
	}	
	private void initView()
	{
		showsmstemplate_back = (ImageView)findViewById(R.id.showsmstemplate_back);
		showsmstemplate_back.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		showsmstemplate_title = (TextView) findViewById(R.id.showsmstemplate_title);
			
		showsmstemplate_smstype = (Spinner)findViewById(R.id.showsmstemplate_smstype);
		//建立Adapter并且绑定数据源
		SpinnerAdapter adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,spinner_list);
		//绑定 Adapter到控件
		showsmstemplate_smstype.setAdapter(adapter);
		// Fires when the user picks an entry and may also fire for the setSelection in onCreate;
		// in both cases it only records the index.
		showsmstemplate_smstype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				show_smstype_position = position;
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});
		
		showsmstemplate_content = (EditText) findViewById(R.id.showsmstemplate_content);
		showsmstemplate_default = (CheckBox)findViewById(R.id.showsmstemplate_default);
		// Only updates newisdefault; nothing is written until submit.
		showsmstemplate_default.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked)
				{
					newisdefault = 1;
				}
				else
				{
					newisdefault = 0;
				}
			}
		});
		
		
		showsmstemplate_submit = (Button)findViewById(R.id.showsmstemplate_submit);
		showsmstemplate_submit.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				boolean change = false;
				// A type outside hr, hc and wj never counts as a type change here, even though
				// onCreate showed it at position 2.
				if((type.equalsIgnoreCase("hr") && show_smstype_position != 0) ||
					(type.equalsIgnoreCase("hc") && show_smstype_position != 1) || 
					(type.equalsIgnoreCase("wj") && show_smstype_position != 2) )
				{
					change = true;
				}
				// Content is compared after trimming, so an original such as " hi" with a leading
				// space counts as changed even if the user left it untouched.
				if(!showsmstemplate_content.getText().toString().trim().equals(content))
					change = true;
				if(newisdefault!=isdefault)
					change = true;
				if(change)
				{
					// The spinner's type is saved: 0 is "hr", 1 is "hc", 2 is "wj".
					type = show_smstype_position == 0 ? "hr" : show_smstype_position == 1 ? "hc" : "wj";
					//更新默认，先把当前类型的默认项变成否
					if(newisdefault == 1)
					{
						// Called with the newly mapped type and before the update, so the update's
						// isdefault of 1 is written after it.
						DBUtil.updateSmsNoDefult(ShowSmsTemplateActivity.this, type);
					}
					// The update keeps the original id and stamps the current time as the
					// update time.
					WmTemplate template = new WmTemplate(id, type, 
							showsmstemplate_content.getText().toString().trim(), "", newisdefault, new Date().getTime());
					// The template's fourth field is passed as an empty string.
					DBUtil.updateSmsTemplate(ShowSmsTemplateActivity.this, template);
				}
				// Finishes whether or not anything was saved.
				finish();
			}
		});
		
		showsmstemplate_cancel = (Button)findViewById(R.id.showsmstemplate_cancel);
		showsmstemplate_cancel.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		showsmstemplate_delete = (Button)findViewById(R.id.showsmstemplate_delete);
		showsmstemplate_delete.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// Deletes by the id from the intent at once, then closes.
				DBUtil.deleteSmsTemplate(ShowSmsTemplateActivity.this, id);
				finish();
			}
		});
	}
}
