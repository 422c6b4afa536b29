/*
 * Shows the sent-SMS records loaded through DBUtil as a list and lets the user delete one record
 * or all of them with a long press. The list reloads each time the screen resumes. The inner
 * Adapter reads the activity's allsendsms field on every call, so the screen is refreshed by
 * replacing or editing that list and then calling notifyDataSetChanged. Tapping a row whose
 * groupname is not one of the three call-type codes opens GroupSmsSendReSendActivity with that
 * record's id, phone, content and send time. Tapping a call-type row does nothing.
 */
package cn.dorrario.hangSms.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.SendSms;
import cn.dorrario.hangSms.db.DBUtil;

import com.talmevan.gjdxmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class SendSmsActivity extends BaseActivity {

	private ImageView sendsms_back;
	private ListView sendsms_listview;

	/**
	 * Shared with the adapter. The reference is replaced in onCreate and in each onResume, and the
	 * adapter always reads the current one through the outer instance.
	 */
	private List<SendSms> allsendsms = new ArrayList<SendSms>();

	/**
	 * Built when the field is initialised so that onResume can notify it. The ListView only
	 * receives it in initView.
	 */
	private Adapter adapter = new Adapter();
	/**
	 * Set in onCreate before initView. getView needs it to inflate new rows.
	 */
	LayoutInflater inflater = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sms_send);

		allsendsms = DBUtil.getAllSendSms(SendSmsActivity.this);
		inflater = LayoutInflater.from(SendSmsActivity.this);
		initView();
	}

	public void onResume() {
		// Replacing the reference is enough here, because getCount and getView read the field on
		// every call and notifyDataSetChanged makes the ListView ask again.
		allsendsms = DBUtil.getAllSendSms(SendSmsActivity.this);
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	private void initView() {

		sendsms_back = (ImageView) this.findViewById(R.id.sendsms_back);
		sendsms_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SendSmsActivity.this.finish();
			}
		});

		sendsms_listview = (ListView) this.findViewById(R.id.sendsms_listview);

		sendsms_listview.setAdapter(adapter);

	}

	/**
	 * A non-static inner class, so it can reach allsendsms, inflater and the activity's
	 * startActivity directly.
	 */
	class Adapter extends BaseAdapter {
		/**
		 * Holds a row's child views in the row's tag, so findViewById runs only when a row is
		 * first inflated and not when a row is recycled.
		 */
		class ViewHolder {
			ImageView sendsns_item_sendtype;
			TextView sendsns_item_type;
			TextView sendsns_item_phone;
			TextView sendsns_item_time;
			TextView sendsns_item_content;
		}

		@Override
		public int getCount() {
			return allsendsms.size();
		}

		@Override
		public Object getItem(int position) {
			return allsendsms.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so an id refers to a different record after a reload
			// or a deletion.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewholder = new ViewHolder();

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sms_send_list, null);
				viewholder.sendsns_item_sendtype = (ImageView) convertView
						.findViewById(R.id.sendsns_item_sendtype);
				viewholder.sendsns_item_phone = (TextView) convertView
						.findViewById(R.id.sendsns_item_phone);
				viewholder.sendsns_item_type = (TextView) convertView
						.findViewById(R.id.sendsns_item_type);
				viewholder.sendsns_item_time = (TextView) convertView
						.findViewById(R.id.sendsns_item_time);
				viewholder.sendsns_item_content = (TextView) convertView
						.findViewById(R.id.sendsns_item_content);

				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			SendSms sendsms = allsendsms.get(position);

			final String groupname = sendsms.getGroupname();

			final int id = sendsms.getId();

			// A status of exactly 1 picks the sendsms_bj icon. Any other value picks sendsms_wg.
			if (sendsms.getStatus() == 1) {
				viewholder.sendsns_item_sendtype
						.setImageResource(R.drawable.sendsms_bj);
			} else {
				viewholder.sendsns_item_sendtype
						.setImageResource(R.drawable.sendsms_wg);
			}

			// Matching ignores case, so "HR" also counts. Any other groupname, including an empty
			// one, gets the group-send label with the phone hidden. A null groupname throws
			// NullPointerException here.
			if (groupname.equalsIgnoreCase("hr")) {
				viewholder.sendsns_item_type.setText("呼入");
				viewholder.sendsns_item_phone.setVisibility(View.VISIBLE);
			} else if (groupname.equalsIgnoreCase("hc")) {
				viewholder.sendsns_item_type.setText("呼出");
				viewholder.sendsns_item_phone.setVisibility(View.VISIBLE);
			} else if (groupname.equalsIgnoreCase("wj")) {
				viewholder.sendsns_item_type.setText("未接");
				viewholder.sendsns_item_phone.setVisibility(View.VISIBLE);
			} else {
				viewholder.sendsns_item_type.setText("群发");
				viewholder.sendsns_item_phone.setVisibility(View.GONE);
			}

			final String phone = sendsms.getPhone();
			viewholder.sendsns_item_phone.setText(phone);

			final long sendtime = sendsms.getSendtime();
			// format receives the long boxed as a Long, which SimpleDateFormat reads as
			// milliseconds since the epoch. The pattern gives month-day and 24-hour time with no
			// year, for example "03-07 14:05".
			String sendtimeStr = new SimpleDateFormat("MM-dd HH:mm")
					.format(sendtime);

			viewholder.sendsns_item_time.setText(sendtimeStr);

			final String content = sendsms.getContent();
			viewholder.sendsns_item_content.setText(content);

			// The listener has to be cleared on call-type rows because convertView may be a
			// recycled row that still carries a group-send click listener.
			if (groupname.equalsIgnoreCase("hr")
					|| groupname.equalsIgnoreCase("hc")
					|| groupname.equalsIgnoreCase("wj")) {
				convertView.setOnClickListener(null);

			} else {
				// The listener captures this position's id, phone, content and sendtime, so it is
				// rebuilt every time the row is bound.
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(SendSmsActivity.this,
								GroupSmsSendReSendActivity.class);
						intent.putExtra("id", id);
						intent.putExtra("phone", phone);
						intent.putExtra("content", content);
						intent.putExtra("sendtime", sendtime);
						startActivity(intent);
					}
				});
			}

			// Every row gets the long-press delete menu, whatever its groupname.
			convertView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder build = new AlertDialog.Builder(
							SendSmsActivity.this);
					build.setTitle("删除发送记录");
					build.setItems(new String[] { "删除", "删除全部记录" },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Index 0 is the single-delete item. Any other index, which
									// here can only be 1, deletes every record.
									if (which == 0) {
										DBUtil.deleteSendSms(
												SendSmsActivity.this, id);
										// Also drops the record from the in-memory list, so the
										// rows update without another database read.
										for (int i = 0; i < allsendsms.size(); i++) {
											if (allsendsms.get(i).getId() == id) {
												allsendsms.remove(i);
											}
										}
										adapter.notifyDataSetChanged();
									} else {
										DBUtil.deleteSendSms(
												SendSmsActivity.this);
										// Removing the list from itself empties it, the same as
										// clear.
										allsendsms
												.removeAll(allsendsms);
										adapter.notifyDataSetChanged();
									}

								}
							});
					build.show();
					// Consumed, so lifting the finger does not also click the row.
					return true;
				}
			});

			return convertView;
		}
	}
}
