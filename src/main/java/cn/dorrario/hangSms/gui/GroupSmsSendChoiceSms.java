/*
 * Shows the saved common texts from DBUtil as a single-choice list and returns the chosen text to
 * the caller under "smscontent" with result code 300. The ischoice flag on each CommonUseSms
 * object records the pick, and choiceposition remembers its row so onResume can carry the pick
 * across a reload. The add link opens CommonUseSmsAddActivity, and when this screen comes back
 * onResume rereads the database so new texts appear. Submitting with nothing picked, or with an
 * empty text picked, only shows a toast.
 */
package cn.dorrario.hangSms.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrario.hangSms.bean.CommonUseSms;
import cn.dorrario.hangSms.db.DBUtil;

import com.talmevan.gjdxmobile.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class GroupSmsSendChoiceSms extends BaseActivity {

	ImageView groupchoicesms_back;
	ListView showallcommonusesms;
	/**
	 * Row index of the picked text, or -1 while nothing has been picked.
	 */
	int choiceposition = -1;
	Button groupchoicesms_submit;
	CommonUseSmsAdapter adapter = new CommonUseSmsAdapter();
	TextView groupchoicesms_add;
	List<CommonUseSms> listusesms = new ArrayList<CommonUseSms>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupsmssendchoicesms);
		// onResume runs after onCreate and replaces this list with a fresh read.
		listusesms = DBUtil.getCommonusesms(this);
		initview();
	}

	private void initview() {
		groupchoicesms_back = (ImageView) findViewById(R.id.groupchoicesms_back);
		groupchoicesms_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		showallcommonusesms = (ListView) findViewById(R.id.showallcommonusesms);
		showallcommonusesms.setAdapter(adapter);
		groupchoicesms_submit = (Button) findViewById(R.id.groupchoicesms_submit);
		groupchoicesms_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String smscontent = "";
				// Takes the content of the last flagged entry. The row click keeps at most one
				// flag set, so this is the single pick.
				for (int i = 0; i < listusesms.size(); i++) {
					boolean ischoice = listusesms.get(i).isIschoice();
					if (ischoice) {
						smscontent = listusesms.get(i).getSmscontent();
					}
				}
				// An empty string here means either no pick or a pick whose text is empty, and in
				// both cases the screen stays open.
				if (!TextUtils.isEmpty(smscontent)) {
					Intent intent = new Intent();
					intent.putExtra("smscontent", smscontent);
					setResult(300, intent);
					finish();
				} else {
					Toast.makeText(GroupSmsSendChoiceSms.this,
							"您还没有选取短信", Toast.LENGTH_SHORT).show();
				}
			}
		});

		groupchoicesms_add = (TextView) findViewById(R.id.groupchoicesms_add);
		groupchoicesms_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GroupSmsSendChoiceSms.this,
						CommonUseSmsAddActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		// Reloading picks up texts added in CommonUseSmsAddActivity but yields fresh objects, so
		// the earlier choice flag has to be reapplied.
		// The choice is found again by the message's id: a text added meanwhile moves it down.
		int choiceid = choiceposition == -1 ? -1 : listusesms.get(choiceposition).getId();
		listusesms = DBUtil.getCommonusesms(this);
		// 说明userlist已经被选中了
		if (choiceposition != -1) {
			for (int i = 0; i < listusesms.size(); i++) {
				if (listusesms.get(i).getId() == choiceid) {
					choiceposition = i;
					listusesms.get(i).setIschoice(true);
				}
			}
		}
		adapter.notifyDataSetChanged();
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	/**
	 * Reads the listusesms field on every call rather than keeping its own reference, because
	 * onResume swaps in a new list object.
	 */
	class CommonUseSmsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listusesms.size();
		}

		@Override
		public Object getItem(int position) {
			return listusesms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewholder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(GroupSmsSendChoiceSms.this)
						.inflate(R.layout.groupsmssendchoicesms_item, null);
				viewholder.listcommonusesms_item_content = (TextView) convertView
						.findViewById(R.id.listcommonusesms_item_content);
				viewholder.listcommonusesms_item_select = (RadioButton) convertView
						.findViewById(R.id.listcommonusesms_item_select);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			CommonUseSms usesms = listusesms.get(position);
			String content = usesms.getSmscontent();
			final boolean ischoice = usesms.isIschoice();
			if (ischoice) {
				viewholder.listcommonusesms_item_select.setChecked(true);
			} else {
				viewholder.listcommonusesms_item_select.setChecked(false);
			}
			viewholder.listcommonusesms_item_content.setText(content);
			viewholder.listcommonusesms_item_select
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A plain click listener rather than a checked-change one, so the
							// setChecked calls made while binding never trigger it. Clearing every
							// flag before setting this row's flag keeps exactly one text chosen.
							choiceposition = position;
							for (int j = 0; j < listusesms.size(); j++) {
								listusesms.get(j).setIschoice(false);
							}
							listusesms.get(position).setIschoice(true);
							adapter.notifyDataSetChanged();
						}
					});
			return convertView;
		}

		class ViewHolder {
			TextView listcommonusesms_item_content;
			RadioButton listcommonusesms_item_select;
		}
	}
}
