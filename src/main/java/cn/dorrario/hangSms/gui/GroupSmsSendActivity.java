/*
 * Lets a logged-in user send one SMS text to many numbers and shows the account balance counted in
 * messages. On creation it loads the saved credentials and fetches the balance. A text watcher
 * keeps the per-message cost in smscost, and two picker screens can fill in the numbers or the
 * text. Submitting checks every number, compares numbers times smscost with balance, and asks for
 * confirmation before sending. Network calls run on worker threads and report back through
 * handler, which updates the views on the main thread; SendSms and GetBalance share the progress
 * dialog field.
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

/**
 * 群发短信页面
 */
public class GroupSmsSendActivity extends BaseActivity{
	ImageView groupsmssend_back;
	TextView groupsmssend_balance;
	EditText groupsmssend_content;
	TextView groupsmssend_contentcost;//短信字数及计费提示
	EditText groupsmssend_sendphone;
	TextView groupsmssend_phonecheck;
	Button groupsmssend_fromcontract;//从通讯录选择
	Button groupsmssend_choicesms;//从已保存短信中选择
	Button groupsmssend_submit;//提交 发送
	
	TextView getblance;
	
	String user,pwd;
	/**
	 * Billed units per recipient, set by the content watcher or by choosing a saved text; it is
	 * multiplied by the recipient count to give the total cost.
	 */
	int smscost = 0;//每条短信按几条计费
	int phonecount = 0;//群发人数
	
	/**
	 * Written by the balance worker threads and read on the main thread by the submit check and
	 * handler; it is also lowered locally after a successful send.
	 */
	int balance = 0;//用户余额
	
	/**
	 * what codes posted to handler; the NoDialog pair is for the silent refresh that never opens a
	 * progress dialog.
	 */
	private final static int GetBanlanceOK = 100;
	private final static int GetBanlanceFailure = 101;
	private final static int GetBanlanceNoDialogOK = 102;
	private final static int GetBanlanceNoDialogFailure = 103;
	private final static int SendSmsOK = 104;
	private final static int SendSmsFailure = 105;
	
	/**
	 * Cursor range captured in afterTextChanged so the over-length branch can delete the last
	 * typed character and put the cursor back.
	 */
	private int selectionStart; 
    private int selectionEnd; 
    private CharSequence temp;
    
    private boolean isEdit = true;
    
    /**
     * Both lists are cleared and rebuilt on each submit; duplicates are kept, so a number entered
     * twice is sent to and billed twice.
     */
    private List<String> phonelist_ok = new ArrayList<String>();//验证ok后  可以被发送的号码
    private List<String> phonelist_no = new ArrayList<String>();//验证后  不可以被发送的号码 格式不对
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupsmssend);

		initView();
		
		// user and pwd must be loaded before GetBalance, because its worker thread reads them for
		// the request.
		user = ConfigUtil.getLoginUser(GroupSmsSendActivity.this);
		pwd = DBUtil.getLoginUserPassWord(GroupSmsSendActivity.this, user);
		
		GetBalance();
	}
	
	private void initView(){
		groupsmssend_back = (ImageView) findViewById(R.id.groupsmssend_back);
		groupsmssend_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupSmsSendActivity.this.finish();
			}
		});
		
		groupsmssend_balance = (TextView) findViewById(R.id.groupsmssend_balance);
		groupsmssend_content = (EditText) findViewById(R.id.groupsmssend_content);
		groupsmssend_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Keeps the sequence seen before the edit; afterTextChanged measures the length
				// through temp.
				temp = s;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = groupsmssend_content.getSelectionStart();  
		        selectionEnd = groupsmssend_content.getSelectionEnd();

		        int i = temp.length();
		        // Beyond 450 characters the character just before the cursor is removed, the text
		        // is set again and the cursor is restored, which rejects the keystroke.
		        if(i > 450){
		        	showShortToast("最多只能输入450字符");
		        	s.delete(selectionStart - 1, selectionEnd);
		        	int tempSelection = selectionStart;
		        	groupsmssend_content.setText(s);
		        	groupsmssend_content.setSelection(tempSelection);
		        }else{
		        	String content = "";
			        // Up to 65 characters counts as one unit; longer text is billed in
			        // 62-character pieces rounded up, so 66 characters gives 1 + 1 = 2 and 130
			        // gives 2 + 1 = 3.
			        if(i <= 65){
			        	smscost = 1;
			        	content = "当前" + i + "字，可输入450字,还剩" + (450 - i) + "字，约62字/条，约按" + smscost + "条计费。";
			        }else{
			        	smscost = (i / 62);
			        	int k = i % 62;
			        	if(k > 0){
			        		smscost += 1;
			        	}
			        	content = "当前" + i + "字，可输入450字,还剩" + (450 - i) + "字，约62字/条，约按" + smscost + "条计费。";
			        }
			        // groupsmssend_contentcost is assigned after this listener is added, which is
			        // fine because the watcher only runs on later edits.
			        groupsmssend_contentcost.setText(content);
		        }
			}
		});
		groupsmssend_contentcost = (TextView) findViewById(R.id.groupsmssend_contentcost);
		groupsmssend_sendphone = (EditText) findViewById(R.id.groupsmssend_sendphone);
		groupsmssend_phonecheck = (TextView) findViewById(R.id.groupsmssend_phonecheck);
		
		groupsmssend_fromcontract = (Button) findViewById(R.id.groupsmssend_fromcontract);
		groupsmssend_fromcontract.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GroupSmsSendActivity.this, GroupSmsSendChoiceFromContractActivity.class);
				startActivityForResult(intent, 200);
			}
		});
		
		groupsmssend_choicesms = (Button) findViewById(R.id.groupsmssend_choicesms);
		groupsmssend_choicesms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GroupSmsSendActivity.this, GroupSmsSendChoiceSms.class);
				startActivityForResult(intent, 300);
				
			}
		});
		
		groupsmssend_submit = (Button) findViewById(R.id.groupsmssend_submit);
		groupsmssend_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Clears results from the previous submit so numbers are not counted twice.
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
					// Every "+86" is stripped from the whole text, then the text is split into one
					// candidate number per line; blank lines are skipped.
					if(phoneStr.contains("+86"))
						phoneStr = phoneStr.replace("+86", "");
					if(phoneStr.contains("\n")){
						String[] phonesz = phoneStr.split("\n");
						for(int i = 0;i < phonesz.length;i++){
							String phone = phonesz[i].trim();
							Log.v(TAG, "phonesz[i]  " + phone);
							if(!TextUtils.isEmpty(phone)){
								boolean checkok = ConfigUtil.isMobileNO(phone);
								if(checkok){
									phonelist_ok.add(phone);
								}else{
									phonelist_no.add(phone);
								}
							}
						}
					}else{
						boolean checkok = ConfigUtil.isMobileNO(phoneStr);
						Log.v(TAG, "phoneStr  " + phoneStr);
						if(checkok){
							phonelist_ok.add(phoneStr);
						}else{
							phonelist_no.add(phoneStr);
						}
					}
					
					final int oksize = phonelist_ok.size();
					int nosize = phonelist_no.size();
					
					String illphone = "";
					// One invalid number blocks the whole send; all rejects are listed and the
					// method returns without any network call.
					if(nosize > 0){
						for(int k = 0;k < nosize;k++){
							String str = phonelist_no.get(k);
							illphone += str + "\n";
						}
						groupsmssend_phonecheck.setText("以下号码不合法，请重新检查： \n" + illphone);
						return;
					}else{
						groupsmssend_phonecheck.setText("");
						// Valid numbers are joined with commas, so ["a","b","c"] becomes "a,b,c",
						// the format passed to the send request. With no valid numbers nothing
						// happens.
						if(oksize > 0){
							String sendphone = "";
							for(int k = 0;k < oksize;k++){
								String str = phonelist_ok.get(k);
								if(k == 0){
									sendphone = str;
								}else{
									sendphone += ",";
									sendphone += str;
								}
							}
							
							phonecount = oksize;
							// Example: 3 recipients with smscost 2 need 6 units; sending goes
							// ahead only if balance is at least 6.
							final int allcost = phonecount * smscost;
							
							final String tempsendphone = sendphone;
							
							if(balance >= allcost){
								String message = "您本次需要发送 " + phonecount + " * " + smscost + " = " + allcost + "条短信，确定发送吗？";
						        AlertDialog.Builder build = new AlertDialog.Builder(GroupSmsSendActivity.this);
						        build.setTitle("确认发送");
						        build.setMessage(message);
						        build.setPositiveButton("发送", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// contents and allcost are final copies taken at click
										// time, so later edits do not change what this
										// confirmation sends.
										SendSms(tempsendphone,contents,allcost);
									}
								});
						        build.setNegativeButton("取消",new DialogInterface.OnClickListener() {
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
		
		getblance = (TextView) findViewById(R.id.getblance);
		getblance.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GetBalance();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request 200 is the contact picker; its result holds a serializable list of ContractInfo
		// under "listcontract".
		if(requestCode == 200 && data != null){//从联系人中返回的数据，手机号码
			List<ContractInfo> listcontract = (List<ContractInfo>) data.getSerializableExtra("listcontract");
			String newcontent = "";
			// The current field is split into lines, after removing "+86", so picked numbers
			// already in the field can be skipped.
			String oldcontent = groupsmssend_sendphone.getText().toString().trim();
			
			List<String> oldlistcontent = new ArrayList<String>();
			if(!TextUtils.isEmpty(oldcontent)){
				if(oldcontent.contains("+86"))
					oldcontent = oldcontent.replace("+86", "");
				if(oldcontent.contains("\n")){
					String[] phonesz = oldcontent.split("\n");
					for(int i = 0;i < phonesz.length;i++){
						String phone = phonesz[i].trim();
						Log.v(TAG, "phonesz[i]  " + phone);
						oldlistcontent.add(phone);
					}
				}else{
					oldlistcontent.add(oldcontent);
				}
			}
			
			for(int i = 0;i < listcontract.size();i++){
				String phonenumber = listcontract.get(i).getPhoneNumber();
				boolean isexist = false;
				for(int m = 0;m < oldlistcontent.size();m++){
					// A picked number is added only if it matches no existing line, ignoring case.
					if(phonenumber.equalsIgnoreCase(oldlistcontent.get(m))){
						isexist = true;
					}
				}
				
				if(!isexist){
					// Starts new numbers on a fresh line after any old text: old "a" plus picks b
					// and c gives "a\nb\nc\n", and an empty field gives "b\nc\n".
					if(TextUtils.isEmpty(newcontent)){
						if(TextUtils.isEmpty(oldcontent))
							newcontent = phonenumber +"\n";
						else
							newcontent = "\n"+phonenumber +"\n";
					}else{
						newcontent += phonenumber +"\n";
					}
				}
			}
			// The field is rewritten with "+86" removed from the old lines, and the cursor then
			// goes to the end.
			groupsmssend_sendphone.setText(oldcontent + newcontent);
			setEditTextCursorLocation(groupsmssend_sendphone);
			
			Log.v(TAG, "listcontract  " + listcontract.size());
		}
		
		// Request 300 is the saved-message picker, returning the text under "smscontent".
		if(requestCode == 300 && data != null){//从已保存短信中选择一条之后返回的数据， 短信内容
			String smscontent = data.getStringExtra("smscontent");
			
			groupsmssend_content.setText(smscontent);
			
			// Uses the same 65/62 billing rule as the text watcher, so the cost line matches the
			// new text.
			int i = smscontent.length();//计算当前短信的字数
			String content = "";
			
			if(i <= 65){
	        	smscost = 1;
	        	content = "当前" + i + "字，可输入450字,还剩" + (450 - i) + "字，约62字/条，约按" + smscost + "条计费。";
	        }else{
	        	smscost = (i / 62);
	        	int k = i % 62;
	        	if(k > 0){
	        		smscost += 1;
	        	}
	        	content = "当前" + i + "字，可输入450字,还剩" + (450 - i) + "字，约62字/条，约按" + smscost + "条计费。";
	        }
	        groupsmssend_contentcost.setText(content);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	/*** 
     * 设置光标位置 
     * @param editText 
     */  
    public void setEditTextCursorLocation(EditText editText){  
        CharSequence text = editText.getText();  
        if (text instanceof Spannable) {  
            Spannable spanText = (Spannable)text;  
            Selection.setSelection(spanText, text.length());  
        }  
    }
	
	/**
	 * 群发短信
	 */
	ProgressDialog dialog;
    private void SendSms(final String sendphone,final String contents,final int allcost) {
    	// Shares the dialog field with GetBalance; handler dismisses whichever dialog was opened
    	// last.
    	dialog = new ProgressDialog(GroupSmsSendActivity.this);
		dialog.setTitle("请稍候");
		dialog.setMessage("正在提交群发短信");
		dialog.show();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The response is expected as a two-item list: an Integer code and a String
				// message. Any other size is reported as a generic failure.
				List<Object> returnlist = HttpUtil.sendWGsms(user, pwd,sendphone, contents,2);
				if(returnlist.size() == 2){
					int Code = (Integer) returnlist.get(0);
					String Result  = (String) returnlist.get(1);
					// A positive code means success: the batch is stored locally with its send
					// time before the success message is posted.
					if(Code > 0){
						long sendtime = new Date().getTime();
						SendSms sendsms = new SendSms(sendphone, contents, "qf", 2, sendtime);
						DBUtil.insertSendSms(GroupSmsSendActivity.this, sendsms);
						
						Message message = new Message();
						message.what = SendSmsOK;
						Bundle data = new Bundle();
						data.putString("Result", Result);
						// allcost goes with the message so handler can lower the shown balance at
						// once, before the silent refresh.
						data.putInt("allcost", allcost);
						message.setData(data);
						handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = SendSmsFailure;
						Bundle data = new Bundle();
						data.putString("Result", Result);
						message.setData(data);
						handler.sendMessage(message);
					}
				}else{
					Message message = new Message();
					message.what = SendSmsFailure;
					Bundle data = new Bundle();
					data.putString("Result", "提交群发短信失败");
					message.setData(data);
					handler.sendMessage(message);
				}
			}
		}).start();
    }
	
	
	/**
     * 获取余额
     */
    public void GetBalance(){
		dialog = new ProgressDialog(GroupSmsSendActivity.this);
		dialog.setTitle("请稍候");
		dialog.setMessage("正在获取您的余额");
		dialog.show();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		        // A code of zero or more is the balance itself; a negative code, or a list that is
		        // not two items, posts GetBanlanceFailure.
		        List<Object> returnlist = HttpUtil.getbalance(user, pwd);
				if(returnlist.size() == 2){
					int Code = (Integer) returnlist.get(0);
					String Result = (String) returnlist.get(1);
					if(Code >= 0){
						balance = Code;
						//保存余额
						ConfigUtil.setBalance(GroupSmsSendActivity.this, balance);
						Intent intent = new Intent();
						intent.setAction("updatebalance");
						intent.putExtra("balance", balance);
						sendBroadcast(intent);
						
						Message message = new Message();
						message.what = GetBanlanceOK;
						Bundle data = new Bundle();
						data.putInt("Code", Code);
						data.putString("Result", Result);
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
     * 获取余额 无对话框
     */
    public void GetBalanceNoDialog(){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
					List<Object> returnlist = HttpUtil.getbalance(user, pwd);
					if(returnlist.size() == 2){
						int Code = (Integer) returnlist.get(0);
						String Result = (String) returnlist.get(1);
						if(Code >= 0){
							balance = Code;
							//保存余额
							ConfigUtil.setBalance(GroupSmsSendActivity.this, balance);
							Intent intent = new Intent();
							intent.setAction("updatebalance");
							intent.putExtra("balance", balance);
							sendBroadcast(intent);
							
							Message message = new Message();
							message.what = GetBanlanceNoDialogOK;
							Bundle data = new Bundle();
							data.putInt("Code", Code);
							data.putString("Result", Result);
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
     * Created during activity construction, so it is tied to the main thread's looper and every
     * view update here runs on the UI thread.
     */
    private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GetBanlanceOK:
				dialog.dismiss();
				
				groupsmssend_balance.setText(balance + "条");

				showShortToast(msg.getData().getString("Result"));
				break;
			case GetBanlanceFailure:
				dialog.dismiss();
				showShortToast("获取余额失败，请点击“获取余额”按钮重试");
				break;
			case GetBanlanceNoDialogOK:
				
				groupsmssend_balance.setText(balance + "条");
				
				break;
			case GetBanlanceNoDialogFailure:
				showShortToast("获取余额失败，请点击“获取余额”按钮重试");
				break;
				
			case SendSmsOK:
				dialog.dismiss();
				
				Bundle data = msg.getData();
				String result = data.getString("Result");
				showShortToast(result);
				int allcost = data.getInt("allcost");
				// Subtracts the cost right away for quick feedback; GetBalanceNoDialog then
				// replaces the value with the server's figure.
				balance = balance - allcost;
				groupsmssend_balance.setText(balance + "条");
				
				GetBalanceNoDialog();
				
				// Clearing the fields resets the form for a new message; the cost line is then set
				// to the zero-character text.
				groupsmssend_content.setText("");
		    	groupsmssend_contentcost.setText("当前0字，可输入450字,还剩450字，约62字/条，约按0条短信计费。");
		    	groupsmssend_sendphone.setText("");
		    	groupsmssend_content.requestFocus();
				break;
			case SendSmsFailure:
				dialog.dismiss();
				
				showShortToast(msg.getData().getString("Result"));
				break;
			}
		};
	};
}
