/*
 * Lists the SMS templates of type "hr" read from the local database. Each row shows the template's
 * content, its update date as month-day, and a marker when it is the default. Tapping a row opens
 * ShowSmsTemplateActivity with that template's id, content, default flag and type. onCreate must
 * run first so that initView has found the list view; onStart then reloads the list and attaches a
 * fresh adapter.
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

public class HuRuSmsActivity extends BaseActivity {
	/**
	 * Formats the template's updatetime, treated as epoch milliseconds, as month and day only; a
	 * time on the 5th of March gives "03-05".
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
	List <WmTemplate>hurutemplate = new ArrayList <WmTemplate>();
	ListView hurusms_listview;
	ImageView hurusms_back;
	Adapter adapter;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.hurusms);
		initView();
	}
	
	@Override
	protected void onStart() {
		// Loading here rather than in onCreate means the list is read again every time the
		// activity comes back to the front, so edits made in the opened template screen show up.
		hurutemplate = DBUtil.getSmsTemplateByType(HuRuSmsActivity.this, "hr");
		adapter = new Adapter();
		hurusms_listview.setAdapter(adapter);
		super.onStart();
	}

	private void initView() {
		hurusms_back = (ImageView) findViewById(R.id.hurusms_back);
		hurusms_back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				HuRuSmsActivity.this.finish();
			}
		});
		hurusms_listview = (ListView) findViewById(R.id.hurusms_listview);
	}
	
	class Adapter extends BaseAdapter{

		@Override
		public int getCount() {
			return hurutemplate.size();
		}

		@Override
		public Object getItem(int position) {
			return hurutemplate.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions; the template id reaches the next screen only through the
			// click intent.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = new ViewHolder();
			// A new row inflates the layout and keeps its views in a holder stored as the tag; a
			// recycled row takes that holder back, so every field below must be set again on every
			// call.
			if (convertView==null) {
				convertView = LayoutInflater.from(HuRuSmsActivity.this).inflate(R.layout.smstemplate_item, null);
				viewholder.smstemp_item_default = (LinearLayout) convertView.findViewById(R.id.smstemp_item_default);
				viewholder.smstemp_item_time = (TextView) convertView.findViewById(R.id.smstemp_item_time);
				viewholder.smstemp_item_content = (TextView) convertView.findViewById(R.id.smstemp_item_content);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			WmTemplate template = hurutemplate.get(position);
			final String content = template.getContent();
			final int id = template.getId();
			final int isdefault = template.getIsdefault();
			long time = template.getUpdatetime();
			// Only an isdefault of 1 shows the marker; INVISIBLE rather than GONE keeps the row
			// the same size either way.
			if (isdefault==1) {
				viewholder.smstemp_item_default.setVisibility(View.VISIBLE);
			} else {
				viewholder.smstemp_item_default.setVisibility(View.INVISIBLE);
			}
			viewholder.smstemp_item_content.setText(content);
			String timeStr = dateFormat.format(time);
			viewholder.smstemp_item_time.setText(timeStr);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(HuRuSmsActivity.this, ShowSmsTemplateActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("content", content);
					intent.putExtra("isdefault", isdefault);
					intent.putExtra("type", "hr");
					HuRuSmsActivity.this.startActivity(intent);
				}
			});
			return convertView;
		}
		
		class ViewHolder {
			LinearLayout smstemp_item_default;
			TextView smstemp_item_content;
			TextView smstemp_item_time;
		}
		
	}
	
}
