/*
 * Lists the stored templates of type "wj" and opens one for editing when tapped. The list is
 * reloaded from DBUtil in onStart, so returning from ShowSmsTemplateActivity after a save or
 * delete shows the new data. The inner Adapter reads the weijietemplate field directly. Each row
 * passes its template's id, content and default flag to the edit screen.
 */
package cn.dorrario.hangSms.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.WmTemplate;
import cn.dorrario.hangSms.db.DBUtil;

import com.talmevan.gjdxmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WeiJieSmsActivity extends BaseActivity 
{

	ImageView weijiesms_back;
	ListView weijiesms_listview;
	
	Adapter adapter;
	/**
	 * Month and day only, two digits each joined by a hyphen; the year and time of day are not
	 * shown.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd"); 
	List<WmTemplate> weijietemplate = new ArrayList<WmTemplate>();
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weijiesms);
		initView();
	}	
	@Override
	protected void onStart() 
	{
		//更新短信库
		weijietemplate = DBUtil.getSmsTemplateByType(this, "wj");
		adapter = new Adapter();
		weijiesms_listview.setAdapter(adapter);
		
		super.onStart();
	}
	private void initView()
	{
		weijiesms_back = (ImageView)findViewById(R.id.weijiesms_back);
		weijiesms_back.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		weijiesms_listview = (ListView) findViewById(R.id.weijiesms_listview);
	}
	class Adapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return weijietemplate.size();
		}
		@Override
		public Object getItem(int position) 
		{
			return weijietemplate.get(position);
		}
		@Override
		public long getItemId(int position) 
		{
			// The row id is just the position, not the template id.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A fresh holder is made on every call, but it is replaced by the tagged one when the
			// row view is reused.
			ViewHolder viewholder = new ViewHolder();
			if (convertView == null)
			{
				convertView = LayoutInflater.from(WeiJieSmsActivity.this).inflate(R.layout.smstemplate_item, null);
				viewholder.smstemp_item_default = (LinearLayout)convertView.findViewById(R.id.smstemp_item_default);
				viewholder.smstemp_item_time = (TextView)convertView.findViewById(R.id.smstemp_item_time);
				viewholder.smstemp_item_content = (TextView)convertView.findViewById(R.id.smstemp_item_content);				
				convertView.setTag(viewholder);
			}
			else
			{
				viewholder = (ViewHolder) convertView.getTag();
			}
			
			WmTemplate template = weijietemplate.get(position);
			final String content = template.getContent();
			final int id = template.getId();
			final int isdefault = template.getIsdefault();
			long time = template.getUpdatetime();
			
			// INVISIBLE rather than GONE keeps the marker's space in the row layout.
			if(isdefault==1)
				viewholder.smstemp_item_default.setVisibility(View.VISIBLE);
			else
				viewholder.smstemp_item_default.setVisibility(View.INVISIBLE);
			
			viewholder.smstemp_item_content.setText(content);
			
			// The update time in milliseconds is passed as a number, which SimpleDateFormat
			// formats as a date.
			String timeStr = dateFormat.format(time);
			viewholder.smstemp_item_time.setText(timeStr);
			
			// A new listener is set on every bind, so a reused row opens the template now at this
			// position; the captured finals fix those values.
			convertView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent();
					intent.setClass(WeiJieSmsActivity.this, ShowSmsTemplateActivity.class);
					intent.putExtra("id",id);
					intent.putExtra("content",content);
					intent.putExtra("isdefault",isdefault);
					// The type is fixed to wj because only that type is listed here.
					intent.putExtra("type","wj");
					startActivity(intent);					
				}
			});

			return convertView;
		}
		
		class ViewHolder
		{
			LinearLayout smstemp_item_default;
			TextView smstemp_item_time;
			TextView smstemp_item_content;
		}
	}
}
