/*
 * Shows the user's SMS balance, loads recharge packages from the server, and lets the user pick a
 * package and a multiplier of 1, 3, 5 or 10. It then asks the server for signed payment parameters
 * and hands them to the Alipay SDK. Every network call and the blocking PayTask.pay run on their
 * own threads. Those threads report back only by sending message codes to one Handler, and views
 * are updated only inside that Handler. A successful payment triggers a balance refresh, which is
 * saved through ConfigUtil and broadcast to other components.
 */
package cn.dorrario.hangSms.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrario.hangSms.alipay.PayResult;
import cn.dorrario.hangSms.bean.PackageList;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;

import com.alipay.sdk.app.PayTask;
import com.talmevan.gjdxmobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AliPayActivity extends BaseActivity {
private String TAG = "AliPayActivity";
ImageView alipay_back;
TextView alipay_currentbalance;
TextView alipay_paycount;
Spinner alipay_choicepaypack;
Spinner alipay_choicepaypackcount;
TextView alipay_paymentamount; 
Button alipay_submit;
TextView alipay_payrecord;
Button alipay_getpack;
Button alipay_getbalance;
ProgressDialog dialog;

/**
 * Read once in onCreate and passed to each HttpUtil call in this class.
 */
String user;
String pwd;
/**
 * Starts from the cached ConfigUtil value; GetBalanceNoDialog's worker thread overwrites it before
 * posting GetBanlanceNoDialogOK, so the handler just displays it.
 */
int balance = 0;
float price = 0;
/**
 * Replaced as a whole by the worker thread in getPackageList; choicepaypack_position indexes into
 * it, so it must stay aligned with spinner_list.
 */
List<PackageList> allPackageList = new ArrayList<PackageList>();
private List<String> spinner_list = new ArrayList<String>(); 
private List<String> spinnercount_list = new ArrayList<String>(); 
/**
 * Index of the selected package in allPackageList and spinner_list, and index of the selected
 * multiplier in spinnercount_list.
 */
private int choicepaypack_position = 0 ;
private int choicepaypackcount_position = 0 ;
/**
 * Multiplier parsed from spinnercount_list; the default of 1 matches the count spinner's first
 * entry at index 0.
 */
int packageCount = 1;

DecimalFormat fnum = new DecimalFormat("##0.00");  
String allpayamountStr = "0.00";
/**
 * What-codes that worker threads send to handler; each value here is distinct, so a switch case
 * identifies the sender.
 */
private static final int SDK_PAY_FLAG = 1;
private static final int GetPayinfoFailure = 103;
private static final int GetPayinfoSuccess = 102;
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.alipay);
// Multiplier options; each must parse with Integer.parseInt in the spinner listeners.
spinnercount_list.add("1");
spinnercount_list.add("3");
spinnercount_list.add("5");
spinnercount_list.add("10");
// Must run before the next lines, which write to alipay_currentbalance; that view is only bound
// inside initView.
initView();
user= ConfigUtil.getLoginUser(AliPayActivity.this);
pwd = DBUtil.getLoginUserPassWord(AliPayActivity.this, user);
balance = ConfigUtil.getBalance(AliPayActivity.this);
alipay_currentbalance.setText(String.valueOf(balance) + "条");
getPackageList();
}
private static final int GetPriceSuccess = 100;
private static final int GetPriceFailure = 101;
private static final int GetPackageListSuccess = 90;
private static final int GetPackageListFailure = 91;
private static final int GetBanlanceNoDialogOK = 104;
private static final int GetBanlanceNoDialogFailure = 105;
/**
 * Fetches packages off the main thread and signals the handler, which rebuilds the package
 * spinner; an empty result shows the "no packages" toast instead.
 */
private void getPackageList(){
new Thread(new Runnable() {	
@Override
public void run() {
allPackageList = HttpUtil.getGetPackageList(user, pwd);
if(allPackageList.size() > 0){
Message message = new Message();
message.what = GetPackageListSuccess;
handler.sendMessage(message); 
}else {
handler.sendEmptyMessage(GetPackageListFailure);
}
}
}).start();
}

/**
 * Built while the activity is instantiated on the main thread, so handleMessage runs there and may
 * touch views.
 */
private Handler handler = new Handler() {
@Override
public void handleMessage(Message msg) {
switch (msg.what) {
// msg.obj is the raw string returned by PayTask.pay. Status "9000" counts as success and refreshes
// the balance; "8000" only reports that the result is being confirmed; anything else is a failure
// toast.
case SDK_PAY_FLAG: {
PayResult payResult = new PayResult((String) msg.obj);
/**
* 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
*/
String resultInfo = payResult.getResult();// 同步返回需要验证的信息
String resultStatus = payResult.getResultStatus();
// 判断resultStatus 为9000则代表支付成功
if (TextUtils.equals(resultStatus, "9000")) {
// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
			Toast.makeText(AliPayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
			GetBalanceNoDialog();
} else if(TextUtils.equals(resultStatus, "8000")){
// 该笔订单真实的支付结果，需要依赖服务端的异步通知。
			Toast.makeText(AliPayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
} else {
			Toast.makeText(AliPayActivity.this, "支付失败,请稍候重试", Toast.LENGTH_SHORT).show();
}
break;
}
case GetPackageListSuccess:{
// Removing the list from itself empties it, so repeated loads do not append duplicates.
spinner_list.removeAll(spinner_list); 
for(int i = 0 ; i < allPackageList.size(); i++){
PackageList pack = allPackageList.get(i);
String name = pack.getName();
int Count = pack.getCount();
// Example: name "A" with count 100 yields the label "A 100条".
String temp = name + " " + Count + "条";
spinner_list.add(temp);	
}
ArrayAdapter<String> adapter= new ArrayAdapter<String>(AliPayActivity.this, android.R.layout.simple_spinner_dropdown_item, spinner_list);
alipay_choicepaypack.setAdapter(adapter);
break;	
}	
case GetPackageListFailure:{
Toast.makeText(AliPayActivity.this, "暂无充值套餐", Toast.LENGTH_SHORT).show();
break;
}
// The server-built order string goes to PayTask on a new thread because pay blocks until the SDK
// finishes. Its result comes back here as SDK_PAY_FLAG.
case GetPayinfoSuccess:{
Bundle datapayinfo = msg.getData();
String payinfo = datapayinfo.getString("payinfo");
Log.v(TAG,"payinfo    "+payinfo);
//支付宝支付
final String payInfo = payinfo;
Runnable payRunnable = new Runnable() {
@Override
public void run() {
// 构造PayTask 对象
PayTask alipay = new PayTask(AliPayActivity.this);
// 调用支付接口，获取支付结果
String result = alipay.pay(payInfo);
Message msg = new Message();
msg.what = SDK_PAY_FLAG;
msg.obj = result;
handler.sendMessage(msg);
}
};
// 必须异步调用
Thread payThread = new Thread(payRunnable);
payThread.start();
break;
}
case GetPayinfoFailure:{
Toast.makeText(AliPayActivity.this, "生成订单失败,请稍候重试",Toast.LENGTH_SHORT).show();
break;	
}
// balance was already assigned by the worker thread before this message was sent.
case GetBanlanceNoDialogOK:{
alipay_currentbalance.setText(String.valueOf(balance)+"条");
showShortToast("获取余额成功");
break;
}
case GetBanlanceNoDialogFailure:{
showShortToast("获取余额失败，请点击“获取余额”按钮重试");
break;	
}
}
}
};
private void initView(){
alipay_back = (ImageView) findViewById(R.id.alipay_back);
alipay_back.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
AliPayActivity.this.finish();	
}
});
alipay_currentbalance = (TextView) findViewById(R.id.alipay_currentbalance);
alipay_paycount = (TextView) findViewById(R.id.alipay_paycount);
alipay_getpack = (Button) findViewById(R.id.alipay_getpack);
alipay_getpack.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
getPackageList();
}
});

alipay_choicepaypackcount = (Spinner) findViewById(R.id.alipay_choicepaypackcount);
ArrayAdapter<String> adaptercount= new ArrayAdapter<String>(AliPayActivity.this, android.R.layout.simple_spinner_dropdown_item, spinnercount_list);
alipay_choicepaypackcount.setAdapter(adaptercount);
alipay_choicepaypackcount.setSelection(choicepaypackcount_position);   //默认是选中状态下标值为0的条目
// Recomputes the displayed totals whenever the multiplier changes. The size check skips this while
// no packages are loaded.
alipay_choicepaypackcount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
//第二个参数View view 为当前被选择的item
@Override
public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
Log.v(TAG,"position  "+position);
choicepaypackcount_position = position;
packageCount = Integer.parseInt(spinnercount_list.get(choicepaypackcount_position));
if(allPackageList.size()>0){
// Example: count 100 with multiplier 3 shows "300"; price 2.5 with multiplier 3 shows "7.5元" via
// String.valueOf(float).
String paycountStr = String.valueOf(allPackageList.get(choicepaypack_position).getCount()*packageCount);
                     allpayamountStr = String.valueOf(allPackageList.get(choicepaypack_position).getPrice()*packageCount)+"元";
alipay_paycount.setText(paycountStr);
alipay_paymentamount.setText(allpayamountStr); 
}
}
@Override
public void onNothingSelected(AdapterView<?> parent) {

}
});


alipay_choicepaypack = (Spinner) findViewById(R.id.alipay_choicepaypack);

	ArrayAdapter<String> adapter= new ArrayAdapter<String>(AliPayActivity.this, android.R.layout.simple_spinner_dropdown_item, spinner_list);
alipay_choicepaypack.setAdapter(adapter);
alipay_choicepaypack.setSelection(choicepaypack_position);   //默认是选中状态下标值为0的条目
alipay_choicepaypack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
//第二个参数View view 为当前被选择的item
@Override
public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
Log.v(TAG,"position  "+position);
choicepaypack_position = position;
// Reads the multiplier from the stored count position so both spinners compute the same totals.
packageCount = Integer.parseInt(spinnercount_list.get(choicepaypackcount_position));
if(allPackageList.size()>0){
String paycountStr = String.valueOf(allPackageList.get(choicepaypack_position).getCount()*packageCount);
                    allpayamountStr = String.valueOf(allPackageList.get(choicepaypack_position).getPrice()*packageCount)+"元";
alipay_paycount.setText(paycountStr);
alipay_paymentamount.setText(allpayamountStr); 
}
}
@Override
public void onNothingSelected(AdapterView<?> parent) {

}
});



alipay_paymentamount = (TextView) findViewById(R.id.alipay_paymentamount);
alipay_submit = (Button) findViewById(R.id.alipay_submit);
alipay_submit.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
// no package loaded yet, nothing to pay for
if(allPackageList.isEmpty()){
return;
}
String paycountStr = String.valueOf(allPackageList.get(choicepaypack_position).getCount());
// Fee sent to the server is price × packageCount without the "元" suffix, e.g. 2.5 × 3 gives "7.5".
allpayamountStr = String.valueOf(allPackageList.get(choicepaypack_position).getPrice()*packageCount);
Log.v(TAG,"allpayamountStr  "+allpayamountStr);
final String subject = "手机充值-用户["+user+"]充值"+ allpayamountStr +"元短信";
final String body = "手机充值-用户["+user+"]手机充值"  ;
final String totalfee = allpayamountStr;
// Captured as final locals so the worker thread sees the selection made at click time.
final int packageID = allPackageList.get(choicepaypack_position).getPackageID();
//get支付参数
new Thread(new Runnable() {
@Override
public void run() {
List<Object>payinfolist =  HttpUtil.getpayinfo(user,pwd,subject,body,totalfee, packageID, packageCount);
// Expects a two-element list of an Integer code and a String of pay info; only code 0 counts as
// success, and any other size or code posts GetPayinfoFailure.
if(payinfolist.size()==2){
int code = (Integer)payinfolist.get(0);
if(code == 0){
String payinfo = (String) payinfolist.get(1);
Message message = new Message();
message.what = GetPayinfoSuccess;
Bundle data = new Bundle();
data.putString("payinfo", payinfo);
message.setData(data);
handler.sendMessage(message); 
}else {
handler.sendEmptyMessage(GetPayinfoFailure);
}
}else {
handler.sendEmptyMessage(GetPayinfoFailure);
}
}
}).start();
}
});
alipay_payrecord = (TextView) findViewById(R.id.alipay_payrecord);
alipay_payrecord.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
Intent intent = new Intent();
intent.setClass(AliPayActivity.this, PayRecordActivity.class);
startActivity(intent);
}
});
alipay_getbalance = (Button) findViewById(R.id.alipay_getbalance);
alipay_getbalance.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
GetBalanceNoDialog();
}
});
}
	
/**
 * Fetches the balance on a worker thread. A non-negative Code is the new balance: it is stored in
 * the field and in ConfigUtil, then broadcast with action "updatebalance" and extra "balance".
 * After that the handler refreshes the label. A negative Code or a list that does not have exactly
 * two elements posts the failure message.
 */
public void GetBalanceNoDialog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Object> returnlist = HttpUtil.getbalance(user, pwd);
				if (returnlist.size() == 2) {
					int Code = (Integer) returnlist.get(0);
					String Result = (String) returnlist.get(1);
					if (Code >= 0) {
						balance = Code;
						ConfigUtil.setBalance(AliPayActivity.this, balance);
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
					} else {
						handler.sendEmptyMessage(GetBanlanceNoDialogFailure);
					}
				} else {
					handler.sendEmptyMessage(GetBanlanceNoDialogFailure);
				}
			}
		}).start();
	}

/**
 * Uses the same two-element [code, result] pattern as the other calls: code 0 posts
 * GetPriceSuccess with the result under "pricestr", and anything else posts GetPriceFailure.
 */
private void getprice(){
new Thread(new Runnable() {
@Override
public void run() {
List<Object>returnlist =HttpUtil.getprice(user,pwd);
if(returnlist.size() == 2){
int code = (Integer)returnlist.get(0);
String result = (String) returnlist.get(1);
if(code == 0){
Message message = new Message();
message.what = GetPriceSuccess;
Bundle data = new Bundle();
data.putString("pricestr", result);
message.setData(data);
handler.sendMessage(message); 
}else {
handler.sendEmptyMessage(GetPriceFailure);
}
}else {
handler.sendEmptyMessage(GetPriceFailure);
}
}
}).start();
}

private float getpaymentamount(){
float temp = 0 ;
return temp;


}
	}
