/*
 * Builds a checklist from the device's phone contacts and SIM contacts and hands the ticked ones
 * back to the caller. onCreate disables the two list-dependent buttons and starts a worker thread
 * that fills allmapcontracts from getPhoneContracts and then getSimContracts. The worker signals
 * the main-thread handler with message 100, which attaches the adapter and re-enables the buttons.
 * The adapter rows, the select-all button and submit all read and write the isselect flag on the
 * shared ContractInfo objects, so that flag is the one record of what is ticked. Both loaders keep
 * only numbers that ConfigUtil.isMobileNO accepts after they are normalised.
 */
package cn.dorrario.hangSms.gui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.ContractInfo;
import cn.dorrario.hangSms.util.ConfigUtil;

import com.talmevan.gjdxmobile.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick phone and SIM contacts. Submitting returns the ticked entries under
 * "listcontract" with result code 100.
 */
@SuppressLint("HandlerLeak")
public class GroupSmsSendChoiceFromContractActivity extends BaseActivity {
	/**
	 * Origin tags stored on each ContractInfo through setFrom: SIM entries get 1, phone entries
	 * get 2.
	 */
	private static int SIM = 1;
	private static int PHONE = 2;
	ImageView blacklist_back;
	Button choicecontract_cancel, choicecontract_choiceall,
			choicecontract_sumbit;
	ListView showallcontract;
	/**
	 * Holds phone contacts first, then SIM contacts, each in cursor order. The worker fills it
	 * once, and after that only its entries' flags change. A number saved both on the phone and on
	 * the SIM is listed twice.
	 */
	List<ContractInfo> allmapcontracts = new ArrayList<ContractInfo>();
	ContractAdapter adapter = new ContractAdapter();
	/**
	 * True while the next press of select-all should tick everything. It flips on each press, and
	 * ticking rows one at a time does not change it.
	 */
	boolean isallchoice = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupsmssendchoicefromcontract);
		initview();
		// Submit and select-all read the list, so they wait for it to be complete.
		choicecontract_sumbit.setEnabled(false);
		choicecontract_choiceall.setEnabled(false);
		// Contact queries run off the main thread. The list is attached to the ListView only when
		// the handler gets message 100, so the adapter is set after both loaders have finished.
		new Thread(new Runnable() {

			@Override
			public void run() {
				

				// 本地提取联系人然后
				List<ContractInfo> maphone = GroupSmsSendChoiceFromContractActivity
						.getPhoneContracts(GroupSmsSendChoiceFromContractActivity.this);
				List<ContractInfo> masim = GroupSmsSendChoiceFromContractActivity
						.getSimContracts(GroupSmsSendChoiceFromContractActivity.this);
				// Phone entries are appended before SIM entries, which fixes the row order shown.
				allmapcontracts.addAll(maphone);
				allmapcontracts.addAll(masim);
				handler.sendEmptyMessage(100);

			}
		}).start();

	}

	private void initview() {
		blacklist_back = (ImageView) findViewById(R.id.blacklist_back);
		blacklist_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		showallcontract = (ListView) findViewById(R.id.showallcontract);
		choicecontract_sumbit = (Button) findViewById(R.id.choicecontract_sumbit);
		choicecontract_cancel = (Button) findViewById(R.id.choicecontract_cancel);
		choicecontract_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		choicecontract_sumbit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				ArrayList<ContractInfo> tickedcontracts = new ArrayList<ContractInfo>();
				// Scans the whole list, so the result keeps list order, with ticked phone contacts
				// before ticked SIM ones. With nothing ticked, the extra is an empty list.
				for (int i = 0; i < allmapcontracts.size(); i++) {
					if (allmapcontracts.get(i).isIsselect()) {
						tickedcontracts.add(allmapcontracts.get(i));
					}
				}
				// Only the ticked contacts go back; an ArrayList is Serializable.
				intent.putExtra("listcontract", tickedcontracts);

				setResult(100, intent);
				finish();
			}
		});
		choicecontract_choiceall = (Button) findViewById(R.id.choicecontract_choiceall);
		choicecontract_choiceall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with three contacts and isallchoice true, a press ticks all three,
				// relabels this button 全不选 and sets submit to 确定(3). The next press clears them,
				// restores 全选 and sets submit back to 确定.
				if (isallchoice) {
					for (int i = 0; i < allmapcontracts.size(); i++) {
						allmapcontracts.get(i).setIsselect(true);
					}
					isallchoice = false;
					choicecontract_choiceall.setText("全不选");
				} else {
					for (int i = 0; i < allmapcontracts.size(); i++) {
						allmapcontracts.get(i).setIsselect(false);
					}
					isallchoice = true;
					choicecontract_choiceall.setText("全选");
				}
				// Rebinds every visible checkbox from the updated flags.
				adapter.notifyDataSetChanged();
				// The submit label counts the ticked contacts, as a row's own tick does.
				choicecontract_sumbit.setText(isallchoice || allmapcontracts.isEmpty() ? "确定"
						: "确定(" + allmapcontracts.size() + ")");
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GroupSmsSendChoiceFromContractActivity");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GroupSmsSendChoiceFromContractActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Created in a field initialiser, so it is bound to the main thread's looper and its
	 * handleMessage runs there. Message 100 is the worker's only signal.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				showallcontract.setAdapter(adapter);
				choicecontract_sumbit.setEnabled(true);
				choicecontract_choiceall.setEnabled(true);
				break;
			}
		}
	};

	/**
	 * Rows mirror allmapcontracts by position, and a row's id is simply its position.
	 */
	class ContractAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return allmapcontracts.size();
		}

		@Override
		public Object getItem(int position) {
			return allmapcontracts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A holder is made on each call, but a reused row view swaps it for the one stored in
			// its tag, so only freshly inflated rows look up their child views.
			ViewHolder viewholder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(
						GroupSmsSendChoiceFromContractActivity.this).inflate(
						R.layout.blacklistsetting_showcontact_item, null); // 加载行布局文件
				viewholder.blacklist_contract_item_name = (TextView) convertView
						.findViewById(R.id.blacklist_contract_item_name);
				viewholder.blacklist_contract_item_phone = (TextView) convertView
						.findViewById(R.id.blacklist_contract_item_phone);
				viewholder.blacklist_contract_item_select = (CheckBox) convertView
						.findViewById(R.id.blacklist_contract_item_select);

				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			ContractInfo contractInfo = allmapcontracts.get(position);
			String name = contractInfo.getName();
			String phonenumber = contractInfo.getPhoneNumber();
			boolean issection = contractInfo.isIsselect();
			viewholder.blacklist_contract_item_name.setText(name);
			viewholder.blacklist_contract_item_phone.setText(phonenumber);
			// 复用的行仍挂着上一位置的监听，先移除再设置勾选状态
			viewholder.blacklist_contract_item_select.setOnCheckedChangeListener(null);
			viewholder.blacklist_contract_item_select.setChecked(issection);
			viewholder.blacklist_contract_item_select
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// position is captured for this binding, so the listener updates the
							// contact this row currently shows.
							allmapcontracts.get(position).setIsselect(
									isChecked);
							// Recounts every flag instead of keeping a running total. For example,
							// ticking a third contact when two are ticked gives 确定(3), and
							// clearing the last tick sets the label back to 确定.
							int choiceall = 0;
							for (int i = 0; i < allmapcontracts.size(); i++) {
								boolean isselect = allmapcontracts.get(i)
										.isIsselect();
								if (isselect) {
									choiceall++;
								}
							}
							if (choiceall > 0) {
								choicecontract_sumbit.setText("确定(" + choiceall
										+ ")");
							} else {
								choicecontract_sumbit.setText("确定");
							}

						}
					});
			return convertView;
		}

		class ViewHolder {
			TextView blacklist_contract_item_name,
					blacklist_contract_item_phone;
			CheckBox blacklist_contract_item_select;
		}
	}

	/**
	 * Reads every row of the phone-number data table, so a contact with several numbers can yield
	 * one entry per accepted number. Returns an empty list when the query gives no cursor.
	 */
	public static List<ContractInfo> getPhoneContracts(Context mContext) {
		List<ContractInfo> allphonecontract = new ArrayList<ContractInfo>();
		ContentResolver resolver = mContext.getContentResolver();
		Cursor phoneCursor = resolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
				null, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				int nameIndex = phoneCursor
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				String name = phoneCursor.getString(nameIndex);
				String phoneNumber = phoneCursor
						.getString(phoneCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (!TextUtils.isEmpty(phoneNumber)) {
					// Normalising example: "+86 138 0013 8000" loses its first three characters
					// and becomes "138 0013 8000". All whitespace is then removed, giving
					// "13800138000", which is passed to isMobileNO.
					if (phoneNumber.contains("+86")) {
						phoneNumber = phoneNumber.substring(3,
								phoneNumber.length());
					}
					// The whitespace pass runs only when a plain space is present, and it then
					// strips every whitespace character.
					if (phoneNumber.contains(" ")) {
						phoneNumber = phoneNumber.replaceAll("\\s*", "");
					}
					phoneNumber = phoneNumber.trim();
					// An entry whose cleaned number fails this check is dropped without notice.
					boolean mobileNO = ConfigUtil.isMobileNO(phoneNumber);
					if(mobileNO){
						ContractInfo contractInfo = new ContractInfo();
						contractInfo.setName(name);
						contractInfo.setPhoneNumber(phoneNumber);
						contractInfo.setFrom(PHONE);
						allphonecontract.add(contractInfo);
					}

				}

			}
			phoneCursor.close();
			return allphonecontract;
		} else {
			return allphonecontract;
		}

	}

	/**
	 * Reads the SIM's contact store only when the SIM reports SIM_STATE_READY. Otherwise, or when
	 * the query gives no cursor, the result is empty. Each row goes through the same normalising
	 * and isMobileNO filter as getPhoneContracts, but it is tagged with SIM.
	 */
	public static List<ContractInfo> getSimContracts(Context mContext) {
		List<ContractInfo> allphonecontract = new ArrayList<ContractInfo>();
		TelephonyManager mTelephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = mTelephonyManager.getSimState();
		// 如果SIM卡状态是已准备就绪，则获取SIM卡联系人
		if (simState == TelephonyManager.SIM_STATE_READY) {
			ContentResolver resolver = mContext.getContentResolver();
			// 获取Sims卡联系人
			Uri uri = Uri.parse("content://icc/adn");
			Cursor phoneCursor = resolver.query(uri, null, null, null, null);
			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					// 得到联系人姓名
					String name = phoneCursor.getString(phoneCursor
							.getColumnIndex("name"));
					// 得到手机号码
					String phoneNumber = phoneCursor.getString(phoneCursor
							.getColumnIndex("number"));

					if (!TextUtils.isEmpty(phoneNumber)) {
						if (phoneNumber.contains("+86")) {
							phoneNumber = phoneNumber.substring(3,
									phoneNumber.length());
						}
						if (phoneNumber.contains(" ")) {
							phoneNumber = phoneNumber.replaceAll("\\s*", "");
						}
						phoneNumber = phoneNumber.trim();
						boolean mobileNO = ConfigUtil.isMobileNO(phoneNumber);
						if(mobileNO){
							ContractInfo contractInfo = new ContractInfo();
							contractInfo.setName(name);
							contractInfo.setPhoneNumber(phoneNumber);
							contractInfo.setFrom(SIM);
							allphonecontract.add(contractInfo);
						}
					}
				}
				phoneCursor.close();
			}
			return allphonecontract;
		} else {
			return allphonecontract;
		}
	}

}
