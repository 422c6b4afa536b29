/*
 * Shows the stored blacklist and lets the user add a number by hand, open the contact picker, or
 * delete one entry or all entries. The list allblack is the only store behind BlackAdapter.
 * onResume and a manual add refill it from DBUtil, type 1 entries first and then type 2 entries. A
 * deletion first changes the database and then posts a message to handler, which trims allblack
 * and refreshes the view. Numbers chosen in the contact picker reach this list only through the
 * reload in onResume, which runs again when that screen closes.
 */
package cn.dorrario.hangSms.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrario.hangSms.bean.WmBlack;
import cn.dorrario.hangSms.db.DBUtil;

import com.talmevan.gjdxmobile.R;

import java.util.ArrayList;
import java.util.List;

public class BlacklistSettingActivity extends BaseActivity {
	private LinearLayout blacklist_useradd;
	private LinearLayout blacklist_contactsadd;
	private ListView blacklist_listview;
	/**
	 * Message codes for handler: one number removed, or the whole list cleared.
	 */
	private final static int DeletePhone=10;
	private final static int DeleteAll=11;
	private BlackAdapter adapter=new BlackAdapter();
	private static int ShowContact_requestCode=100;
	/**
	 * Backing list for BlackAdapter: manually added (type 1) entries come first, then
	 * contact-picked (type 2) ones, each group in the order DBUtil returns it.
	 */
	List<WmBlack> allblack=new ArrayList<WmBlack>();
	ImageView black_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black);
		blacklist_useradd=(LinearLayout)findViewById(R.id.blacklist_useradd);
		blacklist_contactsadd=(LinearLayout)findViewById(R.id.blacklist_contactsadd);
		blacklist_listview=(ListView)findViewById(R.id.blacklist_listview);
		blacklist_useradd.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				View view= LayoutInflater.from(BlacklistSettingActivity.this).inflate(R.layout.blacksetting_useradddialog, null);
				final EditText black_useradd_phone=(EditText)view.findViewById(R.id.black_useradd_phone);
				final EditText black_useradd_name=(EditText)view.findViewById(R.id.black_useradd_name);
				// The phone field gets focus first because it is the value the duplicate check and
				// the database use.
				black_useradd_phone.requestFocus();
				AlertDialog.Builder build=new AlertDialog.Builder(BlacklistSettingActivity.this);
				build.setTitle("手动添加");
				build.setView(view);
				build.setPositiveButton("添加", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both fields are trimmed here, so blacklist_useradd receives numbers
						// without surrounding spaces.
						String phone=black_useradd_phone.getText().toString().trim();
						String name=black_useradd_name.getText().toString().trim();
						blacklist_useradd(phone,name);
					}
				});
				build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				build.show();
			}
		});
		blacklist_contactsadd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(BlacklistSettingActivity.this, BlacklistSetting_ShowContact.class);
				startActivityForResult(intent, ShowContact_requestCode);
				
			}
		});
		black_back=(ImageView)findViewById(R.id.black_back);
		black_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Adds a typed number as a type 1 entry unless it is already listed. The check covers both
	 * types, comparing each stored number (trimmed, ignoring case) with the trimmed input, so a
	 * number picked from contacts also blocks a manual add. On success the whole list is reloaded
	 * from the database rather than appended to, which keeps the type 1 then type 2 order.
	 */
	void blacklist_useradd(String phone,String name)
	{
		boolean isexist=false;
			for(int i=0;i<allblack.size();i++)
			{
				String phonenumber=allblack.get(i).getPhone();
				if(phonenumber.trim().equalsIgnoreCase(phone))
				{
					isexist=true;
					break;
				} 
			}
			if(isexist)
			{
				Toast.makeText(BlacklistSettingActivity.this, "添加的号码已存在", Toast.LENGTH_SHORT).show();
			}else
			{
				WmBlack wmblack=new WmBlack(phone, name, 1);
				DBUtil.insertWmBlack(this, wmblack);
				// removeAll with the list itself as argument empties it before the fresh query
				// results go in.
				allblack.removeAll(allblack);
				List<WmBlack> blackuser=DBUtil.getAllBlack(this, 1);
				List<WmBlack> blackphone=DBUtil.getAllBlack(this, 2);
				allblack.addAll(blackuser);
				allblack.addAll(blackphone);
				adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onResume() {
		// Refilled on every resume, so entries saved by the contact picker show up when it closes;
		// the adapter is attached only after the list is full.
		allblack.removeAll(allblack);
		List<WmBlack> blackuser=DBUtil.getAllBlack(this, 1);
		List<WmBlack> blackphone=DBUtil.getAllBlack(this, 2);
		allblack.addAll(blackuser);
		allblack.addAll(blackphone);
		blacklist_listview.setAdapter(adapter);
		super.onResume();
	}
    /**
     * The dialog callbacks have already changed the database before posting, so this only brings
     * allblack and the view into line with it.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DeletePhone:
				String phonenum=msg.getData().getString("phonenum");
				// Removes every entry with this number, as the database delete does.
				for(int m=0;m<allblack.size();m++)
				{
					if(allblack.get(m).getPhone().equalsIgnoreCase(phonenum))
					{
						// m-- makes the loop recheck the index the next element shifted into; two
						// adjacent matches at 3 and 4 are both removed.
						allblack.remove(m--);
					}
				}
				adapter.notifyDataSetChanged();
				break;
			case DeleteAll:
				// Clears the list to match the database, where both types were deleted.
				allblack.removeAll(allblack);
				adapter.notifyDataSetChanged();
			break;
			}
		}	    	    
	};
    class BlackAdapter extends BaseAdapter
    {

		public int getCount() {
			return allblack.size();
		}

		public Object getItem(int position) {
			return allblack.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row reuses its holder from the tag; the click listener is replaced on every
		 * call, so the dialog always names the entry now shown in that row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder=new ViewHolder();
			if(convertView==null)
			{
				convertView=LayoutInflater.from(BlacklistSettingActivity.this).inflate(R.layout.blacklistsetting_item, null);
				viewholder.blacksetting_item_avatar=(ImageView)convertView.findViewById(R.id.blacksetting_item_avatar);
				viewholder.blacklist_contract_item_name=(TextView)convertView.findViewById(R.id.blacklist_contract_item_name);
				viewholder.blacklist_contract_item_phone=(TextView)convertView.findViewById(R.id.blacklist_contract_item_phone);
				convertView.setTag(viewholder);
			}else
			{
				viewholder=(ViewHolder)convertView.getTag();
			}
			final WmBlack black=allblack.get(position);
			final String name=black.getDisplayname();
			final String phonenum=black.getPhone();
			viewholder.blacklist_contract_item_name.setText(name);
			viewholder.blacklist_contract_item_phone.setText(phonenum);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder build=new AlertDialog.Builder(BlacklistSettingActivity.this);
					build.setTitle(name+" "+phonenum);
					build.setItems(new String[]{"删除","删除全部黑名单"}, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							Log.v(TAG, "which  "+which);
							// Item 0 is the single delete; any other item clears the whole
							// blacklist.
							if(which==0)
							{
								DBUtil.deleteBlack(BlacklistSettingActivity.this, phonenum);
								Message msg=new Message();
								msg.what=DeletePhone;
								Bundle data=new Bundle();
								data.putString("phonenum", phonenum);
								msg.setData(data);
								handler.sendMessage(msg);
							}else
							{
								// Both types are removed, so the database matches the emptied
								// list.
								DBUtil.deleteBlack(BlacklistSettingActivity.this, 1);
								DBUtil.deleteBlack(BlacklistSettingActivity.this, 2);
								handler.sendEmptyMessage(DeleteAll);
							}
						}
					});
					build.show();
				}
			});
			return convertView;
		}
		class ViewHolder
		{
			ImageView blacksetting_item_avatar;
			TextView blacklist_contract_item_name;
			TextView blacklist_contract_item_phone;
		}
    } 
}
