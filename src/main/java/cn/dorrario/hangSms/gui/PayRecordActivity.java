/*
 * Fetches the logged-in user's payment records from the server and shows them with the highest
 * order id first in a pull-to-refresh list, or shows a no-record panel when none come back.
 * onCreate reads the user name from ConfigUtil and the password from DBUtil, shows a progress
 * dialog and starts getPayrecord; pulling the list down runs it again. A worker thread stores the
 * response in allpayrecord_temp and posts a message. The main-thread handler then copies it into
 * allpayrecord, which the adapter reads, sorts it and updates the views.
 */
package cn.dorrario.hangSms.gui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.PayRecord;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;
import cn.dorrario.hangSms.view.XListView;

import com.talmevan.gjdxmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PayRecordActivity extends BaseActivity {
	private String TAG = "PayRecordActivity";
	private SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Message codes the worker thread sends to the handler; they must match the switch cases
	 * there.
	 */
	private static final int GetRecordSuccess = 100;
	private static final int GetRecordFailure = 101;
	ProgressDialog dialog;
	List<PayRecord>allpayrecord = new ArrayList<PayRecord>();
	/**
	 * Filled by the worker thread and copied into allpayrecord only inside the handler, so the
	 * list the adapter reads changes only on the main thread.
	 */
	List<PayRecord>allpayrecord_temp = new ArrayList<PayRecord>();
	XListView payrecord_xlistview;
	RelativeLayout payrecord_norecord;
	ImageView payrecord_back;
	String user;
	String pwd;
	Adapter adapter = new Adapter();
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.payrecord);
		initView();
		user = ConfigUtil.getLoginUser(this);
		pwd = DBUtil.getLoginUserPassWord(this, user);
		dialog = new ProgressDialog(PayRecordActivity.this);
		dialog.setTitle("请稍候");
		dialog.setMessage("正在获取充值记录");
		dialog.show();
		getPayrecord();
	}



	private void initView() {
		payrecord_back = (ImageView) findViewById(R.id.payrecord_back);
		payrecord_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PayRecordActivity.this.finish();
			}
		});
		payrecord_xlistview = (XListView) findViewById(R.id.payrecord_xlistview);
		// Only pull-to-refresh is enabled, which is why onLoadMore is left empty.
		payrecord_xlistview.setPullLoadEnable(false);
		payrecord_xlistview.setPullRefreshEnable(true);
		payrecord_xlistview.setXListViewListener(new XListView.IXListViewListener() {
			
			public void onRefresh() {
			getPayrecord();
				
			}
			
			public void onLoadMore() {
				
			}
		});
		payrecord_xlistview.setAdapter(adapter);
		payrecord_norecord = (RelativeLayout) findViewById(R.id.payrecord_norecord);
	}
	
	public void getPayrecord(){
		new Thread(new Runnable() {
			public void run() {
				allpayrecord_temp = HttpUtil.getpayrecord(user, pwd);
				// An empty list is reported as failure, which hides the list and shows the
				// no-record panel.
				if (allpayrecord_temp.size()>0) {
					handler.sendEmptyMessage(GetRecordSuccess);
				} else {
					handler.sendEmptyMessage(GetRecordFailure);
				}
			}
		}).start();
	}
	
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case GetRecordSuccess:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Removing the list's own elements empties it before the fresh copy is added, so a
				// refresh does not append duplicates.
				allpayrecord.removeAll(allpayrecord);
				allpayrecord.addAll(allpayrecord_temp);
				PayRecord temp;
				// Bubble sort on order id that swaps neighbours when the earlier one is smaller,
				// so the largest id ends first; ids 3, 7, 5 end as 7, 5, 3.
				for (int i = 0; i < allpayrecord.size() - 1; i++) {
					for (int j = 1; j < allpayrecord.size() - i; j++) {
						// 相邻的两个数比较，逆序则交换，正序则不交换
						if (allpayrecord.get(j-1).getOrderID() < allpayrecord.get(j).getOrderID()) {
							temp = allpayrecord.get(j-1);
							allpayrecord.set(j-1, allpayrecord.get(j));
							allpayrecord.set(j, temp);
						}
					}
				}
				Log.v(TAG,"allpayrecord   "+allpayrecord.size());
				payrecord_xlistview.setVisibility(View.VISIBLE);
				payrecord_norecord.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				onload();
				break;

			case GetRecordFailure:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				payrecord_xlistview.setVisibility(View.GONE);
				payrecord_norecord.setVisibility(View.VISIBLE);
				onload();
				break;

			}
		}

	};
	
	/**
	 * Ends any refresh or load-more animation and stamps the header with the current time; both
	 * handler branches call it so a pull never stays spinning.
	 */
	private void onload() {
		payrecord_xlistview.stopLoadMore();
		payrecord_xlistview.stopRefresh();
		String time = timeformat.format(new Date().getTime());
		payrecord_xlistview.setRefreshTime(time);
	}
	
	class Adapter extends BaseAdapter{


		@Override
		public int getCount() {
			return allpayrecord.size();
		}

		@Override
		public Object getItem(int position) {
			return allpayrecord.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = new ViewHolder();
			if (convertView==null) {
				convertView = LayoutInflater.from(PayRecordActivity.this).inflate(R.layout.payrecord_item, null);
				viewholder.payrecord_item_money = (TextView) convertView.findViewById(R.id.payrecord_item_money);
				viewholder.payrecord_item_time = (TextView) convertView.findViewById(R.id.payrecord_item_time);
				viewholder.payrecord_item_subject = (TextView) convertView.findViewById(R.id.payrecord_item_subject);
				viewholder.payrecord_item_TradeNo = (TextView) convertView.findViewById(R.id.payrecord_item_TradeNo);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			PayRecord payreocrd = allpayrecord.get(position);
			String TradeNo = payreocrd.getTradeNo();
			String Subject = payreocrd.getSubject();
			double OrderTotal = payreocrd.getOrderTotal();
			String CreateDate = payreocrd.getCreateDate();
			// Only the part of CreateDate before the first "T" is shown, so a value shaped like
			// "date T time" shows just the date; a value without "T" is kept whole.
			String[] datetimearray = CreateDate.split("T");
			CreateDate = datetimearray[0];
			// The amount is a double joined into the label as Java prints it, so 10 shows as
			// "10.0".
			viewholder.payrecord_item_money.setText("交易金额:"+OrderTotal+"元");
			viewholder.payrecord_item_time.setText(CreateDate);
			viewholder.payrecord_item_subject.setText("交易内容:"+Subject);
			viewholder.payrecord_item_TradeNo.setText("交易号:"+TradeNo);
			return convertView;
		}
		
		class ViewHolder {
			TextView payrecord_item_time;
			TextView payrecord_item_subject;
			TextView payrecord_item_money;
			TextView payrecord_item_TradeNo;
			
		}
		
	}
	
	

}
