/*
 * Lists the SMS templates stored with type "hc" and opens ShowSmsTemplateActivity for the one
 * tapped, passing its id, content, default flag and that type. Each time the screen becomes
 * visible, onStart reloads the templates and builds a new adapter, so changes saved on another
 * screen show on return. Each row shows the content, the update time as month and day, and a
 * marker when the template's isdefault is 1.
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

public class HuChuSmsActivity extends BaseActivity {
	ImageView huchusms_back;
	ListView huchusms_listview;
	Adapter adapter;
	/**
	 * Shows only month and day: an updatetime in milliseconds that falls on 5 March of any year
	 * reads "03-05".
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
	List<WmTemplate> huchutemplate = new ArrayList<WmTemplate>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huchusms);
		initView();
	}

	@Override
	protected void onStart() {
		// Relies on onCreate having already found the ListView, and runs before super.onStart.
		huchutemplate = DBUtil.getSmsTemplateByType(this, "hc");
		adapter = new Adapter();
		huchusms_listview.setAdapter(adapter);
		super.onStart();
	}

	private void initView() {
		huchusms_back = (ImageView) findViewById(R.id.huchusms_back);
		huchusms_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		huchusms_listview = (ListView) findViewById(R.id.huchusms_listview);
	}

	class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return huchutemplate.size();
		}

		@Override
		public Object getItem(int position) {
			return huchutemplate.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(HuChuSmsActivity.this)
						.inflate(R.layout.smstemplate_item, null);
				viewholder.smstemp_item_default = (LinearLayout) convertView
						.findViewById(R.id.smstemp_item_default);
				viewholder.smstemp_item_time = (TextView) convertView
						.findViewById(R.id.smstemp_item_time);
				viewholder.smstemp_item_content = (TextView) convertView
						.findViewById(R.id.smstemp_item_content);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			WmTemplate template = huchutemplate.get(position);
			// Held in finals for the row's click listener. The listener is replaced on every bind,
			// so a reused row opens the template it currently shows.
			final int id = template.getId();
			final String content = template.getContent();
			final int isdefault = template.getIsdefault();
			long time = template.getUpdatetime();
			if (isdefault == 1) {
				viewholder.smstemp_item_default.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or
				// not they are the default.
				viewholder.smstemp_item_default.setVisibility(View.INVISIBLE);
			}
			viewholder.smstemp_item_content.setText(content);
			String timeStr = dateFormat.format(time);
			viewholder.smstemp_item_time.setText(timeStr);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(HuChuSmsActivity.this,
							ShowSmsTemplateActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("content", content);
					intent.putExtra("isdefault", isdefault);
					intent.putExtra("type", "hc");
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			LinearLayout smstemp_item_default;
			TextView smstemp_item_time, smstemp_item_content;
		}

	}
}
