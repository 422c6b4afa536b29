/*
 * Lists the mobile numbers found in the phone's contacts and on the SIM card, each with a
 * checkbox, so the user can pick which ones become type 2 blacklist entries. onCreate loads both
 * sources on a background thread and ticks those whose number is already a type 2 entry. It then
 * posts message 100, and handler attaches ContractAdapter and enables the buttons on the main
 * thread. Ticks live in each ContractInfo of allmapcontracts, which the row checkboxes, the
 * select-all toggle and submit all read or write. Submitting replaces every stored type 2 entry
 * with the ticked numbers and closes the screen.
 */
package cn.dorrario.hangSms.gui;

import android.content.ContentResolver;
import android.content.Context;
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
import cn.dorrario.hangSms.bean.WmBlack;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;

import com.talmevan.gjdxmobile.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class  BlacklistSetting_ShowContact extends BaseActivity{
	 /**
	  * Phone contacts first, then SIM contacts, one ContractInfo per number, so a contact present
	  * in both sources appears twice.
	  */
	 List<ContractInfo> allmapcontracts=new ArrayList<ContractInfo>();
	 /**
	  * Source markers stored with setFrom; they are separate from the WmBlack type, which is 2 for
	  * numbers from either source.
	  */
	 private static  int SIM=1;
	 private static  int PHONE=2;	 
	 ContractAdapter adapter=new ContractAdapter();
	 Button choicecontract_cancel;
	 Button choicecontract_choiceall;
	 Button choicecontract_sumbit;
	 ImageView blacklist_back;
	 ListView showallcontract;
	 /**
	  * true means the next press of select-all ticks everything; the button label names the action
	  * the next press will take.
	  */
	 boolean isallchoice=true;
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.blacklistsetting_showcontact);
			initview();
			// Submit and select-all read the list, so they wait for it to be complete.
			choicecontract_sumbit.setEnabled(false);
			choicecontract_choiceall.setEnabled(false);
			    // The thread fills allmapcontracts before the adapter is attached, so the list
			    // never shows a partly built set.
			    new Thread(new Runnable() {
				public void run() {
				    	List<ContractInfo> maphone=getPhoneContracts(BlacklistSetting_ShowContact.this);
				    	List<ContractInfo> masim=getSimContracts(BlacklistSetting_ShowContact.this);
				    	allmapcontracts.addAll(maphone);
						allmapcontracts.addAll(masim);
					   	// Pre-ticks each contact whose number equals a stored type 2 entry,
					   	// ignoring case; both sides have +86 and spaces already removed, so
					   	// earlier submissions show as ticked.
					   	List<WmBlack> allblack=DBUtil.getAllBlack(BlacklistSetting_ShowContact.this, 2);
					  	for(int m=0;m<allmapcontracts.size();m++)
					  	{
					  		for(int i=0;i<allblack.size();i++)
						  	{
						  		if(allblack.get(i).getPhone().equalsIgnoreCase(allmapcontracts.get(m).getPhoneNumber()))
						  		{
						  			allmapcontracts.get(m).setIsselect(true);
						  		}
						  	}
					  	}
					  	
					  	// 100 is the code handleMessage waits for before showing the list.
					  	handler.sendEmptyMessage(100);
				}
			}).start();
	 }
	 private void initview() {
		 blacklist_back=(ImageView)findViewById(R.id.blacklist_back);
		 blacklist_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		 showallcontract=(ListView)findViewById(R.id.showallcontract);
		 choicecontract_sumbit=(Button)findViewById(R.id.choicecontract_sumbit);
		 choicecontract_cancel=(Button)findViewById(R.id.choicecontract_cancel);
		 choicecontract_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		 choicecontract_sumbit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deleting all type 2 entries first makes the ticked set the complete new contact
				// blacklist, so unticking a contact and submitting removes it; type 1 entries are
				// left as they are.
				DBUtil.deleteBlack(BlacklistSetting_ShowContact.this, 2);	
				// A contact on both the phone and the SIM is ticked twice; its number goes in once.
				Set<String> added=new HashSet<String>();
				for(int i=0;i<allmapcontracts.size();i++)
				{
					ContractInfo contractInfo=allmapcontracts.get(i);
					if(contractInfo.isIsselect())
					{
						String name=contractInfo.getName();
						String phonenumber=contractInfo.getPhoneNumber();
						// replace drops every occurrence of +86 in the number, not only a leading
						// one.
						if(phonenumber.contains("+86"))
						{
							phonenumber=phonenumber.replace("+86", "");
						}
						WmBlack wmblack=new WmBlack(phonenumber, name, 2);
						if(added.add(phonenumber)) DBUtil.insertWmBlack(BlacklistSetting_ShowContact.this, wmblack);
					}					
				}
				// When started from BlacklistSettingActivity, finishing returns there, and its
				// onResume reloads the list from the database.
				finish();
			}
		});
		 choicecontract_choiceall=(Button)findViewById(R.id.choicecontract_choiceall);
		 choicecontract_choiceall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ticks or unticks every contact depending on isallchoice, then flips it and the
				// button label.
				if(isallchoice)
				{
					for(int i=0;i<allmapcontracts.size();i++)
					{
						allmapcontracts.get(i).setIsselect(true);
					}
					isallchoice=false;	
					choicecontract_choiceall.setText("全不选");
				}else
				{
					for(int i=0;i<allmapcontracts.size();i++)
					{
						allmapcontracts.get(i).setIsselect(false);
					}
					isallchoice=true;
					choicecontract_choiceall.setText("全选");
				}
				adapter.notifyDataSetChanged();
				// The submit label counts the ticked contacts, as a row's own tick does.
				choicecontract_sumbit.setText(isallchoice || allmapcontracts.isEmpty() ? "确定" : "确定("+allmapcontracts.size()+")");
			}
		});
		
		}
	 /**
	  * Created as a field while the activity is built on the main thread, so its messages run
	  * there and can touch views the worker thread may not.
	  */
	 private Handler handler = new Handler(){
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
	@Override
	    public void onResume() {
	        super.onResume();
	        // Page tracking for the analytics library, paired with the calls in onPause.
	        MobclickAgent.onPageStart("BlacklistSetting_ShowContact"); // 统计页面
	        MobclickAgent.onResume(this);	    
	    }
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPageEnd("BlacklistSetting_ShowContact"); // （"BlacklistSetting_ShowContact"为页面名称）
	        MobclickAgent.onPause(this);
	    }
	/**
	 * Reads every row of the contacts phone table; each number of a contact is its own row, so a
	 * contact with two mobiles yields two entries. Each number loses +86 and all whitespace and is
	 * kept only if ConfigUtil.isMobileNO accepts it. A null cursor gives an empty list.
	 */
	public static List<ContractInfo>  getPhoneContracts(Context mContext) {
			List<ContractInfo> allphonecontract=new ArrayList<ContractInfo>();
	        String name, phoneNumber;
	        ContentResolver resolver = mContext.getContentResolver();
	        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,  
	                null, null, null);
	        if (phoneCursor != null) {
	            while (phoneCursor.moveToNext()) {
			          //得到联系人名称
			            int nameIndex = phoneCursor.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME);  
	                     name = phoneCursor.getString(nameIndex);
			          //得到手机号码
			            phoneNumber =phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			            if (TextUtils.isEmpty(phoneNumber)) continue;
				          if( phoneNumber.contains("+86"))
				          {
				        	  // When +86 appears anywhere, the first three characters are cut; for
				        	  // "+86 " followed by digits this leaves a leading space, which the
				        	  // next step removes.
				        	  phoneNumber = phoneNumber.substring(3, phoneNumber.length());
				          }
				          if(phoneNumber.contains(" "))
				          {
				        	   // \\s* matches every run of whitespace, so a number written in
				        	   // groups with spaces becomes one unbroken run of digits.
				        	   phoneNumber = phoneNumber.replaceAll("\\s*", "");
				          }
				          phoneNumber=phoneNumber.trim();
				          if(ConfigUtil.isMobileNO(phoneNumber))
				          {
				          	 ContractInfo contractInfo=new ContractInfo();
				          	 contractInfo.setName(name);
				          	 contractInfo.setPhoneNumber(phoneNumber);
				          	 contractInfo.setFrom(PHONE);
				          	allphonecontract.add(contractInfo);
				          }
			        }
	            phoneCursor.close();
	        }else
	        {
	        	return allphonecontract;
	        }
	        return allphonecontract;
	    }
	    public static List<ContractInfo>  getSimContracts(Context mContext) {
	 		List<ContractInfo> allphonecontract=new ArrayList<ContractInfo>();
	 		TelephonyManager mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);    
	 		switch (mTelephonyManager.getSimState()){  
	         case TelephonyManager.SIM_STATE_READY:    
	        	 ContentResolver resolver = mContext.getContentResolver();
	             Uri uri = Uri.parse("content://icc/adn");    
	             Cursor phoneCursor = resolver.query(uri, null, null, null, null); 
	             if (phoneCursor != null) {  
	                 while (phoneCursor.moveToNext()) {  
	                     //得到手机号码    
	                     String name =  phoneCursor.getString(phoneCursor.getColumnIndex("name"));
	                     String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex("number"));   
	                     if (TextUtils.isEmpty(phoneNumber)) continue;   
	           	          if( phoneNumber.contains("+86"))
				          {
	           	        	  phoneNumber = phoneNumber.substring(3, phoneNumber.length());
				          }
	           	         if(phoneNumber.contains(" "))
	           	         {
	           	        	 phoneNumber = phoneNumber.replaceAll("\\s*", "");
	           	         }
	           	       phoneNumber=phoneNumber.trim();
	           	     if(ConfigUtil.isMobileNO(phoneNumber))
	          	       {
	           	    	 ContractInfo contractInfo=new ContractInfo();
	          	    	 contractInfo.setName(name);
	          	    	 contractInfo.setPhoneNumber(phoneNumber);
	          	    	 contractInfo.setFrom(SIM);
	          	    	allphonecontract.add(contractInfo);
	          	       }
	                 }  
	                 phoneCursor.close();
	             } else
	             { 
	             	return allphonecontract; 
	             } 
	             // After a successful read, control falls through to the final return with the
	             // filled list.
	             break;
	         case TelephonyManager.SIM_STATE_UNKNOWN:  
	        	 	return allphonecontract;
	         case TelephonyManager.SIM_STATE_ABSENT:  
	        	 	return allphonecontract; 
	         case TelephonyManager.SIM_STATE_PIN_REQUIRED:  
	        	 	return allphonecontract;  
	         case TelephonyManager.SIM_STATE_PUK_REQUIRED:  
	        	 	return allphonecontract; 
	         case TelephonyManager.SIM_STATE_NETWORK_LOCKED:  
	        	 	return allphonecontract; 
         
	     }  
	 		return allphonecontract;
	    }
	    class ContractAdapter extends BaseAdapter
	    {
			public int getCount() {
				return allmapcontracts.size();
			}

			public Object getItem(int position) {
				return allmapcontracts.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			/**
			 * position is final because the checkbox listener writes the tick back to the contact
			 * at that index.
			 */
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder viewholder=new ViewHolder();
				if(convertView==null)
				{
					convertView=LayoutInflater.from(BlacklistSetting_ShowContact.this).inflate(R.layout.blacklistsetting_showcontact_item, null);
					viewholder.blacklist_contract_item_name=(TextView)convertView.findViewById(R.id.blacklist_contract_item_name);
					viewholder.blacklist_contract_item_phone=(TextView)convertView.findViewById(R.id.blacklist_contract_item_phone);
					viewholder.blacklist_contract_item_select=(CheckBox)convertView.findViewById(R.id.blacklist_contract_item_select);
					convertView.setTag(viewholder);
				}else
				{
					viewholder=(ViewHolder)convertView.getTag();
				}
				ContractInfo contractInfo=allmapcontracts.get(position);
				String name=contractInfo.getName();
				String phonenumber=contractInfo.getPhoneNumber();
				boolean issection=contractInfo.isIsselect();
				viewholder.blacklist_contract_item_name.setText(name);
				viewholder.blacklist_contract_item_phone.setText(phonenumber);
				// a recycled row still carries the listener of its previous position
				viewholder.blacklist_contract_item_select.setOnCheckedChangeListener(null);
				// The listener is detached at this point, so restoring a recycled row's tick
				// writes nothing into any contact.
				viewholder.blacklist_contract_item_select.setChecked(issection);
				viewholder.blacklist_contract_item_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						allmapcontracts.get(position).setIsselect(isChecked);
						// Recounts every tick instead of keeping a running counter, so the label
						// stays right however the ticks were set, including by select-all.
						int choiceall=0;
						for(int i=0;i<allmapcontracts.size();i++)
						{
							if(allmapcontracts.get(i).isIsselect())
							{
								choiceall++;
							}
						}
						if(choiceall>0)
						{
							choicecontract_sumbit.setText("确定("+choiceall+")");
						}else
						{
							choicecontract_sumbit.setText("确定");
						}
					}
				});
				return convertView;
			}
			
			class ViewHolder{
				TextView blacklist_contract_item_name;
				TextView blacklist_contract_item_phone;
				CheckBox blacklist_contract_item_select;
			}
	    }
}
