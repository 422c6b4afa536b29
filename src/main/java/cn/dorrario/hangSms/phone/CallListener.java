/*
 * Sends an automatic reply SMS after a phone call ends, based on the newest call-log entry and on
 * settings stored in the app database. onCallStateChanged compares each new state with the
 * previous one, which is kept in a static field. Ringing followed by idle is handled as a missed
 * call, and off-hook followed by idle as a finished incoming or outgoing call. Each path reads the
 * newest call-log row, applies the stranger setting, strips the number down to digits and asks
 * cansendsms whether quiet hours, blacklist, number format and send cycle allow a message. It then
 * picks a template from the matching group ("wj", "hr" or "hc") and sends it either through the
 * account's gateway on a worker thread or through the device's SmsManager. Both senders replace
 * the stored send record for that number, which cansendsms reads later for the cycle check, and
 * show a success toast through the Handler.
 */
package cn.dorrario.hangSms.phone;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.dorrario.hangSms.bean.SendSms;
import cn.dorrario.hangSms.bean.WmConfig;
import cn.dorrario.hangSms.bean.WmTemplate;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Holds the Context used for database access, the call-log query, broadcasts and toasts; the
 * template text chosen by each send path is kept in an instance field.
 */
@SuppressLint("SimpleDateFormat") public class CallListener extends PhoneStateListener {
	private static final String TAG = "CallListener";
	/**
	 * Static, so every instance shares the previous call state; it starts idle and is updated only
	 * at the end of onCallStateChanged, which lets each callback see the state that came before
	 * it.
	 */
	private static int lastetState= TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Message codes for handler: SendSmsSuccess shows a success toast, and NoPhoneNumber shows a
	 * notice that a number that is not a mobile number was skipped.
	 */
	private static final int SendSmsSuccess = 100;
	private static final int NoPhoneNumber = 101;
	private static final SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Context context;
	/**
	 * Holds the most recently chosen template text; all three send paths overwrite it before
	 * passing it to a sender.
	 */
	String content = "";
	/**
	 * One call-log row; each field keeps the column value as the string read from the cursor,
	 * including callType, which onCallStateChanged parses to an int.
	 */
	class CallRecord{
		String callID;
		String callNUMBER;
		String callDate;
		String callType;
		String isCallNew;
		String callName;
	}
	
	public CallListener(Context context) {
		super();
		this.context = context;
	}
	
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Log.v(TAG,"CallListener call state changed : "+incomingNumber);
	
		// Ringing followed by idle with no off-hook in between means the call was not answered.
		// The 2-second sleep blocks the thread delivering this callback, and the call log is read
		// only after it.
		if(lastetState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_IDLE ){
			//来电未接
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			CallRecord callrecord = getfirstcalllog();
			if (callrecord ==null) {
				callrecordNull();
			}else {
				String firstnumber = callrecord.callNUMBER;
				String callName = callrecord.callName ;
				// With tostranger set to 1, only callers without a cached contact name (null or
				// the text "null") pass; any other setting lets every caller pass.
				boolean beyondstranger = false;
				WmConfig config =  DBUtil.getConfig(context);
				int tostranger = config.getTostranger();
				if (tostranger == 1) {
					//非陌生人不发送
					if (callName == null) {
						beyondstranger = true;
					}
					else if(callName.equalsIgnoreCase("null")){
						beyondstranger = true;
					}
				}else {
					//陌生人也发送
					beyondstranger = true;
				}
				if (beyondstranger) {
					// Strips the number to bare digits: "+86 130 0000 0000" becomes "13000000000".
					// cansendsms repeats the same cleanup on its own copy.
					if (firstnumber.contains("+86")) {
						firstnumber = firstnumber.replace("+86", "");
					}
					if (firstnumber.contains(" ")) {
						firstnumber = firstnumber.replaceAll("\\s*", "");
					}
					if (cansendsms(firstnumber)) {
						sendSmgWhenMissedCall(firstnumber);
					}
				}
			}
		}
		//这次状态为空闲状态， 上次为接电话状态，即无来电有动作 （挂断 、 接听）   
		if(lastetState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_IDLE ){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			CallRecord callrecord = getfirstcalllog();
			if (callrecord ==null) {
				callrecordNull();
			}else {
				String sendsmsphonenum = callrecord.callNUMBER;
				String callName = callrecord.callName ;
				boolean beyondstranger = false;
				WmConfig config =  DBUtil.getConfig(context);
				int tostranger = config.getTostranger();
				if (tostranger == 1) {
					//非陌生人不发送
					if (callName == null) {
						beyondstranger = true;
					}
					else if(callName.equalsIgnoreCase("null")){
						beyondstranger = true;
					}
				}else {
					//陌生人也发送
					beyondstranger = true;
				}
				if (beyondstranger) {
			
					if (sendsmsphonenum.contains("+86")) {
						sendsmsphonenum = sendsmsphonenum.replace("+86", "");
					}
					if (sendsmsphonenum.contains(" ")) {
						sendsmsphonenum = sendsmsphonenum.replaceAll("\\s*", "");
					}
					//判断是否可以发送
					if (cansendsms(sendsmsphonenum)) {
						//获得以接通，拨出 还是 拨入
						String firstnumber = sendsmsphonenum;
						// Only incoming and outgoing types are handled, so any other type sends
						// nothing. Inside each case, the break after WGsendsms leaves the switch
						// and skips the local send below it.
						switch( Integer.parseInt(callrecord.callType)){
						case CallLog.Calls.INCOMING_TYPE:
							if (config!=null) {
									if (config.getSwhr() == 1) {
										List<WmTemplate> alltemplate = DBUtil.getSmsTemplateByType(context, "hr");
										if (alltemplate.size()>0) {
											//获取默认短信模版
											boolean havedefault = false;
											int defaultposition = 0;
											// Takes the first template flagged as default. With
											// three templates, the second flagged default and
											// sendrandom 0, index 1 is used. With sendrandom other
											// than 0, or with no default, nextInt(3) picks index
											// 0, 1 or 2.
											for (int i=0; i< alltemplate.size();i++ ) {
												WmTemplate wmtemplate = alltemplate.get(i);
												if (wmtemplate.getIsdefault() ==1) {
													defaultposition = i;
													havedefault = true;
													break;
												}
											}
											if (havedefault && config.getSendrandom() == 0) {
												//使用默认模版
												content = alltemplate.get(defaultposition).getContent();
											}else {
												//随机模版
												Random random = new Random();
												int number = random.nextInt(alltemplate.size());
												content = alltemplate.get(number).getContent();
											}
											// 发送方式为 wg 时经帐号的网关发送，否则由本机发送
											if ("wg".equalsIgnoreCase(config.getSendtype())) {
												WGsendsms(firstnumber,content,"hr");
												break;
											}
											BJsendsms(firstnumber,content,"hr");
										}else {
											// Shown only when the incoming switch is on and the hr
											// group holds no templates.
											Toast.makeText(context, "无呼入短信模版，请先添加添加模版", Toast.LENGTH_LONG).show();
										}
									}		
							}
							break;
						case CallLog.Calls.OUTGOING_TYPE:
							if (config!=null) {
								if (config.getSwhc() == 1) {
									List<WmTemplate> alltemplate = DBUtil.getSmsTemplateByType(context, "hc");
									if (alltemplate.size()>0) {
										//获取默认短信模版
										boolean havedefault = false;
										int defaultposition = 0;
										for (int i=0; i< alltemplate.size();i++ ) {
											WmTemplate wmtemplate = alltemplate.get(i);
											if (wmtemplate.getIsdefault() ==1) {
												defaultposition = i;
												havedefault = true;
												break;
											}
										}
										if (havedefault && config.getSendrandom() == 0) {
											//使用默认模版
											content = alltemplate.get(defaultposition).getContent();
										}else {
											//随机模版
											Random random = new Random();
											int number = random.nextInt(alltemplate.size());
											content = alltemplate.get(number).getContent();
										}
										// 发送方式为 wg 时经帐号的网关发送，否则由本机发送
										if ("wg".equalsIgnoreCase(config.getSendtype())) {
											WGsendsms(firstnumber,content,"hc");
											break;
										}
										BJsendsms(firstnumber,content,"hc");
									}else{
										Toast.makeText(context, "无呼出短信模版，请先添加添加模版", Toast.LENGTH_LONG).show();
									}
								}
							}
							break;
						}
					}
			}
		}
	}
		// Recorded after handling, for every state, so the next callback compares against this
		// one.
		lastetState = state;
	}

	
	
	/**
	 * 拨入未接时发送 编辑的提示信息
	 */
	private void sendSmgWhenMissedCall(String incomingNumber) {
		Log.v(TAG, "incomingNumber  "+incomingNumber);
		Log.v(TAG, "incomingNumber  "+incomingNumber);
		Log.v(TAG, "incomingNumber  "+incomingNumber);
		Log.v(TAG, "incomingNumber  "+incomingNumber);
		Log.v(TAG, "incomingNumber  "+incomingNumber);
		Log.v(TAG, "incomingNumber  "+incomingNumber);
		// Missed-call path: it sends only when a config exists and swwj is 1, using the wj group
		// and the same default-or-random choice as the other paths. The return after the gateway
		// send skips the local send.
		WmConfig config = DBUtil.getConfig(context);
		if (config!=null) {
		
				if (config.getSwwj() == 1) {
					//短信开关打开
					List<WmTemplate> alltemplate = DBUtil.getSmsTemplateByType(context, "wj");
					if (alltemplate.size()>0) {
						//获取默认短信模版
						boolean havedefault = false;
						int defaultposition = 0;
						for (int i=0; i< alltemplate.size();i++ ) {
							WmTemplate wmtemplate = alltemplate.get(i);
							if (wmtemplate.getIsdefault() ==1) {
								defaultposition = i;
								havedefault = true;
								break;
							}
						}
						if (havedefault && config.getSendrandom() == 0) {
							//使用默认模版
							content = alltemplate.get(defaultposition).getContent();
						}else {
							//随机模版
							Random random = new Random();
							int number = random.nextInt(alltemplate.size());
							content = alltemplate.get(number).getContent();
						}
						// 发送方式为 wg 时经帐号的网关发送，否则由本机发送
						if ("wg".equalsIgnoreCase(config.getSendtype())) {
							WGsendsms(incomingNumber,content,"wj");
							return;
						}
						BJsendsms(incomingNumber,content, "wj");
					}else {
						Toast.makeText(context, "无未接短信模版，请先添加添加模版", Toast.LENGTH_LONG).show();
					}
				}
			}
	}
	
	
	/**
	 * 获取最近的通话记录
	 */
	private  CallRecord getfirstcalllog() {
		CallRecord callrecord = null;

		 ContentResolver content = null;
		 String[] projection = null;
		 String selection = null;
		 String[] selectionArgs = null;
		 Cursor cv = null;
		try {
			content = context.getContentResolver();
			 // Queries all columns of the system call log, newest first, and keeps only the first
			 // row. An empty result gives null. Any exception, such as a refused permission or a
			 // null cursor, also returns null, and the finally block closes the cursor in every
			 // case.
			 cv = content.query(Uri.parse("content://call_log/calls"), projection, selection, selectionArgs, "date DESC");
			if (cv.moveToNext()) {
				callrecord = new CallRecord();
				// Every column is read as a string, whatever type it is stored as.
				final String callLogID = cv.getString(cv.getColumnIndex(CallLog.Calls._ID));                 
				String callNUMBER = cv.getString(cv.getColumnIndex(CallLog.Calls.NUMBER));                 
				String callDate = cv.getString(cv.getColumnIndex(CallLog.Calls.DATE));                 
				final String callType = cv.getString(cv.getColumnIndex(CallLog.Calls.TYPE));                 
				String isCallNew = cv.getString(cv.getColumnIndex(CallLog.Calls.NEW));                 
				String callName = cv.getString(cv.getColumnIndex(CallLog.Calls.CACHED_NAME));
				callrecord.callID= callLogID;            
				callrecord.callNUMBER= callNUMBER;            
				callrecord.callDate= callDate;
				callrecord.callType= callType;            
				callrecord.isCallNew= isCallNew;
				callrecord.callName= callName;
			}
		} catch (Exception e) {
			return  callrecord;
		}finally{
			if (cv != null) {
				cv.close();
			}
		}
		
		return callrecord;
	}
	

	
	/**
	 * 是否可以发送短信
	 */
	private boolean cansendsms(String sendsmsphonenum) {
		boolean issend =false;
		// When the exit flag is set, the method returns false at once without checking anything
		// else.
		boolean isexit = ConfigUtil.getExit(context);
		if(!isexit){ 
		WmConfig config = DBUtil.getConfig(context);
		Calendar mCalendar = Calendar.getInstance();
		int mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int mMinuts = mCalendar.get(Calendar.MINUTE);
		int sendbeginhour = config.getSendbeginhour();
		int sendbeginmins = config.getSendbeginmins();
		int sendendhour = config.getSendendhour();
		int sendendmins = config.getSendendmins();
		// The span from begin to end is a period in which nothing is sent. A span that crosses
		// midnight is unrolled by adding 24 to the end hour, and a current hour earlier than the
		// begin hour is moved to the next day in the same way. For 22:00 to 07:00 the end becomes
		// 31: at 03:00 the hour becomes 27, which is inside, so false is returned; at 12:00 it
		// becomes 36, which is outside.
		if (sendbeginhour > sendendhour) {
			sendendhour += 24 ;
		}
		if (mHour < sendbeginhour) {
			mHour += 24;
		}
		Log.v(TAG, " sendbeginhour "+sendbeginhour);
		Log.v(TAG, " sendendhour "+sendendhour);
		Log.v(TAG, " mHour "+mHour);
		Log.v(TAG, " sendbeginmins "+sendbeginmins);
		Log.v(TAG, " sendendmins "+sendendmins);
		Log.v(TAG, " mMinuts "+mMinuts);
		// Identical begin and end times switch the quiet period off. Hours strictly inside the
		// span block sending outright. At the begin hour the minute must be at or after the begin
		// minute to block, and at the end hour at or before the end minute. For 22:00 to 07:00 at
		// 07:30, the hour 31 equals the end hour but 30 is past 0, so the checks continue.
		if (!(sendbeginhour==sendendhour&&sendbeginmins==sendendmins) ) {
			if (mHour >= sendbeginhour && mHour <= sendendhour) {
				if (mHour < sendendhour && mHour > sendbeginhour) {
					return false;
				}else if(mHour == sendbeginhour){
					if (mMinuts >= sendbeginmins && (mHour < sendendhour || mMinuts <= sendendmins)) {
						Log.v(TAG," 不在时间段   不能发 ");
						return false;
					}
				}
				if (mHour == sendendhour && mHour > sendbeginhour) {
					if (mMinuts <= sendendmins) {
						Log.v(TAG," 不在时间段   不能发 ");
						return false;
					}
				}
			}
		}
	
		if (sendsmsphonenum.contains("+86")) {
			sendsmsphonenum = sendsmsphonenum.replace("+86", "");
		}
		if (sendsmsphonenum.contains(" ")) {
			sendsmsphonenum = sendsmsphonenum.replaceAll("\\s*", "");
		}
		// Only 11-character numbers go on. Any other length returns false without a toast, while
		// an 11-character number rejected by isMobileNO posts NoPhoneNumber.
		if (sendsmsphonenum.length() == 11) {
			if (ConfigUtil.isMobileNO(sendsmsphonenum)) {
				//检查黑名单
				boolean isexist = DBUtil.checkexistBlack(context, sendsmsphonenum);
				if (!isexist) {
					//获取已发送的号码
					long sendtime = DBUtil.getSendSmsTime(context, sendsmsphonenum);
					if (sendtime == 0) {
						issend = true;
					}else{
						int sendcycle = config.getSendcycle();
						if(sendcycle == 1)issend =true;//每次
						// Integer division truncates to whole days, and each cycle sends again once
						// its number of whole days has passed. With cycle 2 and a send 36 hours ago,
						// day is 1, so the message is sent.
						long day = (new Date().getTime() - sendtime)/1000/60/60/24 ;
						
						if (sendcycle == 2 && day >=1)issend = true;//每天一次  1 天后
						if (sendcycle == 3 && day >=3)issend = true;//没3天  3 天后
						if (sendcycle == 4 && day >=7)issend = true;//每周一次  7 天后
						if (sendcycle == 5 && day >=15)issend = true;//每半月一次  15 天后
						if (sendcycle == 6 && day >=30)issend = true;//每月一次  30 天后	
					}
				}
			}else{
				handler.sendEmptyMessage(NoPhoneNumber);
			}
		}
	}
	return issend;
	}
	
	
	/**
	 * 网关发送
	 */
	private void WGsendsms(final String phonenum, final String content, final String groupname){
		// The gateway send needs a locally stored balance above 0; the HTTP call and the record
		// updates then run on a new thread.
		final String user = ConfigUtil.getLoginUser(context);
		final String pwd = DBUtil.getLoginUserPassWord(context, user);
		int balance = ConfigUtil.getBalance(context);
		if (balance >0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					long sendtime = new Date().getTime();
					dateFormat.format(sendtime);
					// The first element of the result list is taken as the outcome. Only a value
					// above 0 counts as success; otherwise nothing is recorded or charged.
					List resultlist = HttpUtil.sendWGsms(user, pwd, phonenum, content,1);
					int result = (Integer) resultlist.get(0);
					if(result>0){
						// Deleting before inserting leaves one send record per number, and
						// cansendsms reads its time for the cycle check; type 2 marks a gateway
						// send, while BJsendsms stores 1.
						DBUtil.deleteSendSms(context, phonenum);
						//发送后更新数据
						SendSms sendsms = new SendSms(phonenum, content, groupname,2, sendtime);
						DBUtil.insertSendSms(context, sendsms);
						// The balance is read again rather than reusing the earlier value, then
						// lowered by one. When it is still at least 0 it is saved and broadcast
						// with action updatebalance and extra balance. The toast goes through
						// handler because this code runs on the worker thread.
						int nowbalance = ConfigUtil.getBalance(context);
						nowbalance --;
						if(nowbalance >= 0 ){
							ConfigUtil.setBalance(context, nowbalance);
							Intent intent = new Intent();  
					        intent.setAction("updatebalance");  
					        intent.putExtra("balance", nowbalance);
					        context.sendBroadcast(intent);  
					        handler.sendEmptyMessage(SendSmsSuccess);
						}	
					}
				}
			}).start();
		}
	
	}
	
	/**
	 * 本机发送
	 */
	private void BJsendsms(String phonenum, String content, String groupname){
		// Local send through the device's SMS service, run on the caller's thread.
		SmsManager smsManager = SmsManager.getDefault(); 
		// No sent or delivery intents are passed. The record and the success toast therefore
		// follow the call regardless of whether the message actually goes out.
		// A template longer than one SMS goes out in parts.
		smsManager.sendMultipartTextMessage(phonenum, null, smsManager.divideMessage(content), null, null);
		long sendtime = new Date().getTime();
		// Same replace-record step as the gateway path, stored with type 1.
		DBUtil.deleteSendSms(context, phonenum);
		//发送后更新数据
		SendSms sendsms = new SendSms(phonenum, content, groupname,1, sendtime);
		DBUtil.insertSendSms(context, sendsms);
		handler.sendEmptyMessage(SendSmsSuccess);
	}
	
	 /**
	  * Built with the no-argument constructor, so it is bound to the looper of the thread that
	  * creates this listener; worker threads post codes here so the toasts appear on that thread.
	  */
	 private Handler handler = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
				switch (msg.what) {
				case SendSmsSuccess:
					Toast.makeText(context, "应答短信已成功发送", Toast.LENGTH_SHORT).show();
					break;
				case NoPhoneNumber:
					Toast.makeText(context, "非手机号码，已自动忽略发送", Toast.LENGTH_SHORT).show();
				default:
					break;
				}
		    }  
		 };
	
	
    /**
     * Shown when the newest call-log row cannot be read; the message asks the user to allow the
     * app to read the call log.
     */
    private void callrecordNull(){
    	Toast.makeText(context, "获取通话记录失败，请允许“商启挂机短信”获取通话记录", Toast.LENGTH_LONG).show();
    }
}
