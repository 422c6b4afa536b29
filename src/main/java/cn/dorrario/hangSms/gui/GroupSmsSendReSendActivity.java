/*
 * Lets the user edit and resend a group SMS that arrives pre-filled from the launching intent,
 * with numbers in the "phone" extra and text in the "content" extra. It shows a running length and
 * cost estimate, validates the numbers one per line, and asks for confirmation only if the account
 * balance covers numbers × parts. Sending and balance lookups run on background threads calling
 * HttpUtil, and the results come back to the UI thread through the shared handler. The balance and
 * smscost fields are shared across these steps: the balance is fetched at start-up, checked before
 * each send, and refreshed after a successful send.
 */
package cn.dorrario.hangSms.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.ContractInfo;
import cn.dorrario.hangSms.bean.SendSms;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;

import com.talmevan.gjdxmobile.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupSmsSendReSendActivity extends BaseActivity {

	ImageView groupsmssend_back;
	TextView groupsmssend_balance;
	EditText groupsmssend_content;
	TextView groupsmssend_contentcost;
	
	EditText groupsmssend_sendphone;
	TextView groupsmssend_phonecheck;
	Button groupsmssend_fromcontract;
	Button groupsmssend_choicesms;
	Button groupsmssend_submit;
	TextView getblance;
	
	ProgressDialog dialog;
	
	int id;
	String phone;
	String content;
	long sendtime;
	
	/**
	 * Number of billed SMS parts for the current text: 1 up to 65 characters, otherwise length
	 * divided by 62 rounded up; every edit path recomputes it.
	 */
	int smscost=0;
	int phonecount=0;
	
	/**
	 * Balance in message units; written by the background balance threads and the send-success
	 * handler, and read on the UI thread for the send check.
	 */
	int balance=0;
	
	String user;
	String pwd;

	/**
	 * Captured in beforeTextChanged so afterTextChanged can measure the text length.
	 */
	private CharSequence temp;// 监听前的文本
	private int selectionStart;
	private int selectionEnd;
	
	private boolean isEdit=true;
	/**
	 * Rebuilt on every submit: valid numbers go to the first list and rejected ones to the second.
	 */
	private List<String> phonelist_ok = new ArrayList<String>();
	private List<String> phonelist_no = new ArrayList<String>();
	
	/**
	 * Message codes passed from worker threads to handler; the NoDialog variants come from
	 * GetBalanceNoDialog and do not dismiss the progress dialog.
	 */
	private static final int GetBanlanceOK = 100;
	private static final int GetBanlanceFailure = 101;
	private static final int GetBanlanceNoDialogOK = 102;
	private static final int GetBanlanceNoDialogFailure = 103;
	
	private static final int SendSmsOK = 104;
	private static final int SendSmsFailure = 105;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupsmssend);
		
		Intent data=getIntent();
		// Missing extras fall back to 0; phone and content are read straight into fields and used
		// below without a null check.
		id=data.getIntExtra("id", 0);
		phone=data.getStringExtra("phone");
		content=data.getStringExtra("content");
		sendtime=data.getLongExtra("sendtime", 0);
		
		initView();
		groupsmssend_content.setText(content);
		
		String contentcost="";
		int length=content.length();
		// Cost rule worked through: 65 chars gives 1 part, 66 gives 66/62=1 with remainder 4 so 2
		// parts, and 130 gives 2 remainder 6 so 3 parts.
		if(length<=65){
			smscost=1;
			contentcost="当前"+length+"字，可输入450字,还剩"+(450-length)+"字，约62字/条，约按"+smscost+"条计费。";
		}else{
			smscost = length/62;
			int mod = length%62;
			if(mod>0) smscost ++ ;
			contentcost="当前"+length+"字，可输入450字,还剩"+(450-length)+"字，约62字/条，约按"+smscost+"条计费。";
			
		}
		groupsmssend_contentcost.setText(contentcost);
		
		String newcontent="";
		// The stored number list is comma-separated; it is shown one per line, e.g. "a,b" becomes
		// "a\nb\n", which is the format the submit handler splits on.
		if(phone.contains(",")){
			String phonesz[]=phone.split(",");
			for(int i=0;i<phonesz.length;i++){
				String phonenumber=phonesz[i];
				if(i==0) newcontent=phonenumber+"\n";
				else newcontent=newcontent+phonenumber+"\n";
			}
		}else{
			newcontent=phone;
		}
		
		groupsmssend_sendphone.setText(newcontent);
		
		initView();
		
		// These credentials are passed to every HttpUtil call made on the worker threads below.
		user=ConfigUtil.getLoginUser(this);
		pwd=DBUtil.getLoginUserPassWord(this, user);
		GetBalance();
		
	}
	
	private void initView(){

		groupsmssend_back=(ImageView)findViewById(R.id.groupsmssend_back);
		groupsmssend_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		groupsmssend_balance=(TextView)findViewById(R.id.groupsmssend_balance);
		groupsmssend_content=(EditText)findViewById(R.id.groupsmssend_content);
		groupsmssend_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The selection is recorded before any trimming so the cursor can be put back
				// after over-length text is cut.
				selectionStart = groupsmssend_content.getSelectionStart();
                selectionEnd = groupsmssend_content.getSelectionEnd();
                
                String contentcost="";
				int length=temp.length();
                // Over 450 characters the range just before the cursor is deleted and the text
                // reset. This makes the watcher fire again, and the estimate is then recomputed
                // from the shorter text.
                if (length > 450) {
                	showShortToast("最多只能输入450字符");
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    groupsmssend_content.setText(s);
                    groupsmssend_content.setSelection(tempSelection);
                }else{
                	if(length<=65){
            			smscost=1;
            			contentcost="当前"+length+"字，可输入450字,还剩"+(450-length)+"字，约62字/条，约按"+smscost+"条计费。";
            		}else{
            			smscost = length/62;
            			int mod = length%62;
            			if(mod>0) smscost ++ ;
            			contentcost="当前"+length+"字，可输入450字,还剩"+(450-length)+"字，约62字/条，约按"+smscost+"条计费。";
            		}
            		groupsmssend_contentcost.setText(contentcost);
                }
			}
		});
		groupsmssend_contentcost=(TextView)findViewById(R.id.groupsmssend_contentcost);
		groupsmssend_sendphone=(EditText)findViewById(R.id.groupsmssend_sendphone);
		groupsmssend_phonecheck=(TextView)findViewById(R.id.groupsmssend_phonecheck);
		groupsmssend_fromcontract=(Button)findViewById(R.id.groupsmssend_fromcontract);
		groupsmssend_fromcontract.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();   
		        intent.setClass(GroupSmsSendReSendActivity.this,GroupSmsSendChoiceFromContractActivity.class);   
		        // Request code 200 returns a contact list that onActivityResult merges into the
		        // number field.
		        startActivityForResult(intent, 200);   
			}
		});
		groupsmssend_choicesms=(Button)findViewById(R.id.groupsmssend_choicesms);
		groupsmssend_choicesms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();   
		        intent.setClass(GroupSmsSendReSendActivity.this,GroupSmsSendChoiceSms.class);   
		        // Request code 300 returns a stored message text that replaces the content field.
		        startActivityForResult(intent, 300);   
			}
		});
		groupsmssend_submit=(Button)findViewById(R.id.groupsmssend_submit);
		groupsmssend_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Calling removeAll with the list itself empties it, so results of an earlier
				// submit do not carry over.
				phonelist_ok.removeAll(phonelist_ok);
				phonelist_no.removeAll(phonelist_no);
				
				String phoneStr = groupsmssend_sendphone.getText().toString().trim();
				final String contents = groupsmssend_content.getText().toString().trim();
				
				if(TextUtils.isEmpty(contents)){
					showShortToast("您输入的短信内容为空");
					groupsmssend_content.requestFocus();
				}else if(TextUtils.isEmpty(phoneStr)){
					showShortToast("您输入的号码为空");
					groupsmssend_sendphone.requestFocus();
				}else{
					// The +86 prefix is removed everywhere in the text before validation, so
					// "+8613..." is checked as a bare number.
					if(phoneStr.contains("+86")){
						phoneStr = phoneStr.replace("+86", "");
					}
					
					if(phoneStr.contains("\n")){
						String [] phonesz = phoneStr.split("\n");
				    	for(int i=0;i<phonesz.length;i++){
				    		final String phone = phonesz[i].trim();
				    		Log.v(TAG, "phonesz[i]  "+phone);
				    		// Blank lines from trailing or doubled newlines are skipped rather
				    		// than reported as invalid.
				    		if(!TextUtils.isEmpty(phone)){
				    			boolean checkok = ConfigUtil.isMobileNO(phone);
				    			if(checkok==true)	phonelist_ok.add(phone);
				    			else phonelist_no.add(phone);
				    		}
				    	}
					}else{
						boolean checkok = ConfigUtil.isMobileNO(phoneStr);
						Log.v(TAG, "phoneStr  "+phoneStr);
						if(checkok==true)	phonelist_ok.add(phoneStr);
		    			else phonelist_no.add(phoneStr);
					}
					
					int oksize = phonelist_ok.size();
					int nosize = phonelist_no.size();
					String illphone="";
					// Any rejected number blocks the whole send; the rejected numbers are listed
					// one per line in the check label, and the valid ones are not sent.
					if(nosize>0){
						for(int i=0;i<nosize;i++){
							String phonenumber=phonelist_no.get(i);
							illphone=illphone+phonenumber+"\n";
						}
						groupsmssend_phonecheck.setText("以下号码不合法，请重新检查： \n"+illphone);
					}else{
						groupsmssend_phonecheck.setText("");
						if(oksize>0){
							// Valid numbers are joined with commas, the format passed to
							// HttpUtil.sendWGsms.
							String sendphone="";
							for(int i=0;i<oksize;i++){
								String phonenumber=phonelist_ok.get(i);
								if(i==0) sendphone=phonenumber;
								else sendphone=sendphone+","+phonenumber;
							}
							phonecount = oksize;
							// Total charge is recipients times parts, e.g. 3 numbers with a
							// 130-character text cost 3 × 3 = 9 units.
							final int allcost=phonecount*smscost;
							// The comparison uses the last fetched balance, which may be stale
							// until GetBalance or GetBalanceNoDialog finishes.
							if(balance>=allcost){
								final String tempsendphone=sendphone;
								String message = "您本次需要发送 "+phonecount+" * "+smscost+ " = "+allcost+"条短信，确定发送吗？";
								AlertDialog.Builder build = new AlertDialog.Builder(GroupSmsSendReSendActivity.this);
								build.setTitle("确认发送");
								build.setMessage(message);
								
								build.setPositiveButton("发送", new  DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// The total is passed along so the success handler can
										// deduct it from the displayed balance at once.
										SendSms(tempsendphone,contents,allcost);
									}
								});
								build.setNegativeButton("取消", new  DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								});
								build.show();
							}else{ 
								showShortToast("您的账户余额不足，请充值后发送");
							}
						}
					}
				}
			}
		});
		getblance=(TextView)findViewById(R.id.getblance);
		getblance.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GetBalance();
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The data null check means a cancelled picker that returns no intent leaves the fields
		// unchanged.
		if(requestCode==200 && data!=null){
			List<ContractInfo> listcontract=(List<ContractInfo>)data.getSerializableExtra("listcontract");
			String newcontent="";
			String oldcontent=groupsmssend_sendphone.getText().toString().trim();

			List<String> oldlistcontent = new ArrayList<String>();
			// Existing numbers are parsed like the submit path: +86 stripped, split on newlines
			// and trimmed, so duplicates can be detected.
			if(!TextUtils.isEmpty(oldcontent)){
		    	if(oldcontent.contains("+86")){
		    		oldcontent = oldcontent.replace("+86", "");
		    	}
		    	if(oldcontent.contains("\n")){
		        	String [] phonesz = oldcontent.split("\n");
		        	for(int i=0;i<phonesz.length;i++){
		        		final String phone = phonesz[i].trim();
		        		Log.v(TAG, "phonesz[i]  "+phone);
		        		oldlistcontent.add(phone);
		        	}
		    	}else{
		    		oldlistcontent.add(oldcontent);
		    	}
			}
	    	
			for(int i=0;i<listcontract.size();i++){
				String phonenumber=listcontract.get(i).getPhoneNumber();
				boolean isexist=false;
				for(int m=0;m<oldlistcontent.size();m++){
					// Duplicates are matched by exact string with case ignored, so a picked number
					// already in the field is not appended again.
					if(phonenumber.equalsIgnoreCase(oldlistcontent.get(m))){
						isexist=true;
					}
				}
				if(isexist==false){
					// The first new number gets a leading newline only when the field already has
					// text, which keeps one number per line.
					if(TextUtils.isEmpty(newcontent)) {
						if(TextUtils.isEmpty(oldcontent)) newcontent=phonenumber+"\n";
						else newcontent="\n"+phonenumber+"\n";
					}else newcontent=newcontent+phonenumber+"\n";
				}
			}
			
			// The field is rewritten from the stripped old text, so any +86 prefixes disappear
			// from it here too.
			groupsmssend_sendphone.setText(oldcontent+newcontent);
			setEditTextCursorLocation(groupsmssend_sendphone);
			Log.v(TAG, "listcontract  "+listcontract.size());
		}
		if(requestCode==300 && data!=null){
			String smscontent=data.getStringExtra("smscontent");
			groupsmssend_content.setText(smscontent);
			
			String contentcost="";
			int length=smscontent.length();
			// Same cost rule as onCreate and the text watcher, applied to the chosen text.
			if(length<=65){
    			smscost=1;
    			contentcost="当前"+length+"字，可输入450字,还剩"+(450-length)+"字，约62字/条，约按"+smscost+"条计费。";
    		}else{
    			smscost = length/62;
    			int mod = length%62;
    			if(mod>0) smscost ++ ;
    			contentcost="当前"+length+"字，可输入450字,还剩"+(450-length)+"字，约62字/条，约按"+smscost+"条计费。";
    		}
    		groupsmssend_contentcost.setText(contentcost);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Moves the cursor to the end of the text by selecting an empty range at its length;
	 * non-Spannable text is left unchanged.
	 */
	public void setEditTextCursorLocation(EditText editText){
		CharSequence text = editText.getText();
		if (text instanceof Spannable) {   
		       Spannable spanText = (Spannable)text;   
		       Selection.setSelection(spanText, text.length());   
		}
	}

	/**
	 * Shows a progress dialog and submits on a worker thread; the dialog is kept in the shared
	 * dialog field, which the handler dismisses on either outcome.
	 */
	private void SendSms(final String sendphone, final String contents,final int allcost){

		dialog = new ProgressDialog(GroupSmsSendReSendActivity.this);
		dialog.setTitle("请稍候");
		dialog.setMessage("正在提交群发短信");
		dialog.show();

		new Thread(new Runnable() {
			public void run() {
				List<Object> returnlist=HttpUtil.sendWGsms(user, pwd, sendphone, contents, 2);
				// A usable reply is exactly two elements, an Integer code and a String message;
				// any other size is reported with a fixed failure text.
				if(returnlist.size()==2){
					int code=(Integer)returnlist.get(0);
					String result=(String)returnlist.get(1);
					// A positive code counts as success; zero or negative is treated as failure
					// and shows the server's message.
					if(code>0){
						long sendtime=new Date().getTime();
						// Only successful sends are recorded locally, stamped with the current
						// time rather than the original sendtime.
						SendSms sendsms=new SendSms(sendphone,contents,"qf",2,sendtime);
						DBUtil.insertSendSms(GroupSmsSendReSendActivity.this, sendsms);
						
						Message message=new Message();
						message.what=SendSmsOK;
						Bundle data=new Bundle();
						data.putString("Result", result);
						data.putInt("allcost", allcost);
						message.setData(data);
						handler.sendMessage(message); 
					}else{
						Message message=new Message();
						message.what=SendSmsFailure;
						Bundle data=new Bundle();
						data.putString("Result", result);
						message.setData(data);
						handler.sendMessage(message); 
					}
				}else{
					Message message=new Message();
					message.what=SendSmsFailure;
					Bundle data=new Bundle();
					data.putString("Result", "提交群发短信失败");
					message.setData(data);
					handler.sendMessage(message); 
				}
			}
		}).start();

	}
	
	/**
	 * Fetches the balance behind a progress dialog. A non-negative code is the balance: it is
	 * stored in the field and in ConfigUtil, and then broadcast as "updatebalance" with a balance
	 * extra so other screens can update.
	 */
	public void GetBalance(){
		dialog = new ProgressDialog(GroupSmsSendReSendActivity.this);
		dialog.setTitle("请稍候");
		dialog.setMessage("正在获取您的余额");
		dialog.show();
		
		new Thread(new Runnable() {  
	          public void run() {
	        	  List<Object> returnlist=HttpUtil.getbalance(user,pwd);
	        	  if(returnlist.size()==2){
	        		  int code=(Integer)returnlist.get(0);
	        		  String result=(String)returnlist.get(1);
	        		  if(code>=0){
	        			  balance = code;
	        			  ConfigUtil.setBalance(GroupSmsSendReSendActivity.this, balance);
	        			  
	        			  Intent intent = new Intent();
	        			  intent.setAction("updatebalance");
	        			  intent.putExtra("balance", balance);
	      				  // The broadcast is sent from the worker thread before the handler
	      				  // message, so listeners may see the value before this screen shows it.
	      				  sendBroadcast(intent);
	        			  
	        			  Message message=new Message();
			        	  message.what=GetBanlanceOK;
			        	  Bundle data=new Bundle();
			        	  data.putInt("Code", code);
			        	  data.putString("Result", result);
			        	  message.setData(data);
			        	  handler.sendMessage(message);
			        	  
			          }else{
			        	  handler.sendEmptyMessage(GetBanlanceFailure);
			          }
	        	  }else{
	        		  handler.sendEmptyMessage(GetBanlanceFailure);
	        	  }
	          }
		}).start();
	}
	
	/**
	 * Same lookup as GetBalance but without a progress dialog, used for the silent refresh after a
	 * send; failures only show a toast.
	 */
	public void GetBalanceNoDialog(){
		new Thread(new Runnable() {  
	          public void run() {
	        	  List<Object> returnlist=HttpUtil.getbalance(user,pwd);
	        	  if(returnlist.size()==2){
	        		  int code=(Integer)returnlist.get(0);
	        		  String result=(String)returnlist.get(1);
	        		  if(code>=0){
	        			  balance = code;
	        			  ConfigUtil.setBalance(GroupSmsSendReSendActivity.this, balance);
	        			  
	        			  Intent intent = new Intent();
	        			  intent.setAction("updatebalance");
	        			  intent.putExtra("balance", balance);
	      				  sendBroadcast(intent);
	        			  
	        			  Message message=new Message();
			        	  message.what=GetBanlanceNoDialogOK;
			        	  Bundle data=new Bundle();
			        	  data.putInt("Code", code);
			        	  data.putString("Result", result);
			        	  message.setData(data);
			        	  handler.sendMessage(message);
			        	  
			          }else{
			        	  handler.sendEmptyMessage(GetBanlanceNoDialogFailure);
			          }
	        	  }else{
	        		  handler.sendEmptyMessage(GetBanlanceNoDialogFailure);
	        	  }
	          }
		}).start();
	}
	
	/**
	 * Created during field initialisation on the thread building the activity, so the messages
	 * posted by the workers are handled on the UI thread where views can be touched.
	 */
	private Handler handler = new Handler() {  
        public void handleMessage(Message msg) { 
            switch (msg.what) {  
            	case SendSmsOK:
            		dialog.dismiss();
            		Bundle data=msg.getData();
            		String result=data.getString("Result");
            		showShortToast(result);
            		
            		int allcost=data.getInt("allcost");
					// Deducts the charge locally for immediate feedback; the silent refresh that
					// follows replaces it with the server value.
					balance = balance-allcost;
					groupsmssend_balance.setText(balance+"条");

            		GetBalanceNoDialog();
            		 
    				groupsmssend_content.setText("");
    				// The emptied content field gets a fixed zero-length label, since smscost is
    				// not recalculated here.
    				groupsmssend_contentcost.setText("当前0字，可输入450字,还剩450字，约62字/条，约按0条短信计费。");
    				
    				groupsmssend_sendphone.setText("");
    				groupsmssend_content.requestFocus();
            		break;
            	case SendSmsFailure:
            		dialog.dismiss();
            		showShortToast(msg.getData().getString("Result"));
            		break;
            	case GetBanlanceNoDialogOK:
            		groupsmssend_balance.setText(balance+"条");
            		break;
            	case GetBanlanceNoDialogFailure:
            		showShortToast("获取余额失败，请点击“获取余额”按钮重试");
            		break;
            	case GetBanlanceOK:
            		dialog.dismiss();
            		groupsmssend_balance.setText(balance+"条");
            		showShortToast(msg.getData().getString("Result"));
            		break;
            	case GetBanlanceFailure:
            		dialog.dismiss();
            		showShortToast("获取余额失败，请点击“获取余额”按钮重试");
            		break;
            	default:
            		break;
            }  
         }  
    }; 

}
