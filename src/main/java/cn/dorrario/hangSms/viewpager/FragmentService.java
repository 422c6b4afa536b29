/*
 * Shows a pull-to-refresh list of notices for the logged-in user, kept in the local database and
 * fetched again from the network when needed. onCreate reads the stored user name and password
 * that every fetch uses. onStart loads the list from the database, and fetches over the network on
 * a background thread only when the database is empty. Pulling down starts the same fetch. Each
 * fetch writes into tempallnotice and replaces the stored rows, then posts to the handler, which
 * swaps the list on the main thread and redraws it through the inner adapter.
 */
package cn.dorrario.hangSms.viewpager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.Notice;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.WebContentActivity;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;
import cn.dorrario.hangSms.view.XListView;

import com.talmevan.gjdxmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class FragmentService extends Fragment {
	private Activity fa;
	private LayoutInflater inflater;
	private View view;
	// The list the adapter reads. It is replaced as a whole rather than changed in place.
	private List<Notice> allnotice = new ArrayList<Notice>();
	// Written only by the fetch threads and handed over to allnotice by handler message 1.
	private List<Notice> tempallnotice = new ArrayList<Notice>();
	XListView service_xlistview;
	// Month-day pattern used for each row's creation time.
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
	private Adapter adapter = new Adapter();
	// Read once in onCreate and passed to every network fetch.
	String user, pwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		fa = getActivity();
		inflater = LayoutInflater.from(fa);
		user = ConfigUtil.getLoginUser(fa);
		pwd = DBUtil.getLoginUserPassWord(fa, user);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_service, container, false);
		service_xlistview = (XListView) view
				.findViewById(R.id.service_xlistview);
		// Only pull-down refresh is enabled, which is why onLoadMore does nothing.
		service_xlistview.setPullLoadEnable(false);
		service_xlistview.setPullRefreshEnable(true);
		service_xlistview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						tempallnotice = HttpUtil.getNetNotice(user, pwd);
						// An empty result keeps the stored notices and only ends the refresh (message 2).
						if (tempallnotice.size() > 0) {
							// Stored rows are wiped before the inserts so the database holds
							// exactly the latest non-empty fetch.
							DBUtil.deleteNotice(fa);
							for (int m = 0; m < tempallnotice.size(); m++) {
								Notice notice = tempallnotice.get(m);
								DBUtil.insertNotice(fa, notice);
							}
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					}
				}).start();
			}
			@Override
			public void onLoadMore() {
				
			}
		});
		service_xlistview.setAdapter(adapter);
		return view;
	}

	@Override
	public void onStart() {
		// A non-empty list means an earlier onStart already loaded it, so returning to this tab
		// skips the database read.
		if (allnotice.size() == 0) {
			allnotice = DBUtil.getAllNotice(fa);
			if (allnotice.size() == 0) {
				// Unlike a refresh, an empty first fetch posts no message, because no refresh
				// indicator is running that would need stopping.
				new Thread(new Runnable() {
					@Override
					public void run() {
						tempallnotice = HttpUtil.getNetNotice(user, pwd);
						if (tempallnotice.size() > 0) {
							DBUtil.deleteNotice(fa);
							for (int m = 0; m < tempallnotice.size(); m++) {
								Notice notice = tempallnotice.get(m);
								DBUtil.insertNotice(fa, notice);
							}
							handler.sendEmptyMessage(1);
						}
					}
				}).start();
			} else {
				// The rows came from the database on the main thread, so the list can be redrawn
				// directly.
				adapter.notifyDataSetChanged();
			}
		}
		super.onStart();
	}

	// Message 1 means a fresh list is waiting in tempallnotice. The handler belongs to the thread
	// that created the fragment, so allnotice is swapped and the list redrawn there rather than on
	// the fetch thread. Message 2 means a refresh found none: only the indicators stop.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				allnotice = tempallnotice;
				adapter.notifyDataSetChanged();
				endload();
				break;
			case 2:
				endload();
				break;
			}
		}
	};

	private void endload() {
		// Stops both indicators and shows the current hour and minute in the header, such as
		// "14:05".
		service_xlistview.stopLoadMore();
		service_xlistview.stopRefresh();
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		String time = dateFormat.format(new Date().getTime());
		service_xlistview.setRefreshTime(time);
	}

	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return allnotice.size();
		}

		@Override
		public Object getItem(int position) {
			return allnotice.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is made on every call but is replaced by the tagged one when a row view
			// is reused.
			ViewHolder viewholder = new ViewHolder();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.service_listview_item,
						null);
				viewholder.service_lv_item_title = (TextView) convertView
						.findViewById(R.id.service_lv_item_title);
				viewholder.service_lv_item_createtime = (TextView) convertView
						.findViewById(R.id.service_lv_item_createtime);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			Notice notice = allnotice.get(position);
			String title = notice.getTitle();
			long cteatetime = notice.getCreatetime();
			// Kept final so the click listener below opens this row's own address.
			final String url = notice.getUrl();
			// a 10-digit timestamp is in seconds; convert it to milliseconds
			if (String.valueOf(cteatetime).length() == 10) {
				cteatetime *= 1000;
			}
			// For example, 1400000000 has 10 digits and becomes 1400000000000 before formatting as
			// month-day.
			String timeStr = dateFormat.format(cteatetime);
			viewholder.service_lv_item_title.setText(title);
			viewholder.service_lv_item_createtime.setText(timeStr);
			// The listener is set again on every bind, so a reused row opens the address of the
			// notice it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("url", url);
					intent.setClass(fa, WebContentActivity.class);
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView service_lv_item_title;
			TextView service_lv_item_createtime;
		}
	}
}
