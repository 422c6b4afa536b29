/*
 * Checks the automatic reply sent after a call ends. setUp resets CallListener's remembered call
 * state, installs an SMS system service so SmsManager can split messages, registers a call-log
 * provider and sets the send switches, then starts MainActivity and runs the GuajiSmsService it
 * asks for. Each test adds a call-log row and walks the TelephonyManager through ringing, off-hook
 * and idle; on idle the listener reads the newest call and decides whether to text that number.
 * The tests read the outcome back from the shadow SmsManager, the send-record table and the latest
 * toast.
 */
package cn.dorrario.hangSms;

import static android.provider.CallLog.Calls.INCOMING_TYPE;
import static android.provider.CallLog.Calls.MISSED_TYPE;
import static android.provider.CallLog.Calls.OUTGOING_TYPE;
import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static cn.dorrario.hangSms.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.SendSms;
import cn.dorrario.hangSms.bean.WmBlack;
import cn.dorrario.hangSms.bean.WmTemplate;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.phone.CallListener;
import cn.dorrario.hangSms.service.GuajiSmsService;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.viewpager.MainActivity;

import com.talmevan.gjdxmobile.R;


import com.android.internal.telephony.ISms;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

/** The hang-up reply: GuajiSmsService's CallListener texts the other party when a call ends. */
@RunWith(RobolectricTestRunner.class)
public class HangUpSmsTest extends AppHarness {
	/**
	 * The wj (missed) and hr (answered) texts expected when no other template has been made the
	 * default.
	 */
	static final String WJ = "您好，我有事在忙，稍候给您回复。";
	static final String HR = "您好，感谢您的致电。";
	RowsProvider.CallLog log;
	MainActivity main;
	TelephonyManager phone;
	ServiceController<GuajiSmsService> service;
	/**
	 * Increases with each call, so the newest call-log row always has the highest id.
	 */
	int rowId;

	@Before
	public void setUp() throws Exception {
		Field last = CallListener.class.getDeclaredField("lastetState");
		last.setAccessible(true);
		// The field is static and carries over between tests; resetting it to idle makes each test
		// start with no call in progress.
		last.setInt(null, CALL_STATE_IDLE);
		smsService();
		// The default SmsManager keeps the last message across tests; clearing it lets
		// assertNothingSent see only this test's sends.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		log = Robolectric.setupContentProvider(RowsProvider.CallLog.class, android.provider.CallLog.AUTHORITY);
		// With random mode off, the single default template of each type is the one sent.
		DBUtil.updateSendRandom(app(), 0);
		// the switches as a login leaves them
		DBUtil.setSendMaster(app(), 1);
		DBUtil.setSendHC(app(), 0);
		DBUtil.setSendHR(app(), 1);
		DBUtil.setSendWJ(app(), 1);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity starts the service itself; the test checks that and then runs the same
		// intent through create and a first start command.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(GuajiSmsService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(GuajiSmsService.class, started).create().startCommand(0, 1);
		// The manager comes from the service's context; setCallState on its shadow is what reaches
		// the listener.
		phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The phone's SMS service, which SmsManager.divideMessage asks for the subscription. */
	private static void smsService() {
		Binder binder = new Binder();
		// Every method returns a default: asBinder gives the binder, boolean methods false, int
		// methods 0 and everything else null. The binder is then attached and registered under the
		// "isms" name.
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getName().equals("asBinder") ? binder
						: method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null);
		binder.attachInterface(sms, ISms.class.getName());
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	/** A call of the given log type ends; the newest call-log row names the other party. */
	private void call(int type, String number, String name) {
		// The row is written before the states change, so the listener finds it when the call goes
		// idle.
		log.add(++rowId, number, System.currentTimeMillis(), type, 1, name);
		// Outgoing calls skip ringing and missed calls skip off-hook: a missed call goes ringing
		// then idle, an incoming one ringing, off-hook, idle.
		if (type != OUTGOING_TYPE) {
			shadowOf(phone).setCallState(CALL_STATE_RINGING, number);
		}
		if (type != MISSED_TYPE) {
			shadowOf(phone).setCallState(CALL_STATE_OFFHOOK, number);
		}
		shadowOf(phone).setCallState(CALL_STATE_IDLE, number);
		// Runs the main-thread work the listener queued, such as its toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextMultipartParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	private String lastText() {
		// A long text is sent as several parts; joining them gives back the whole message.
		return String.join("", lastSms().getParts());
	}

	private void assertNothingSent() {
		assertNull(lastSms());
		assertTrue(DBUtil.getAllSendSms(app()).isEmpty());
	}

	private void assertSent(String number, String text, String type) {
		assertNotNull("no SMS was sent", lastSms());
		assertEquals(number, lastSms().getDestinationAddress());
		assertEquals(text, lastText());
		SendSms record = DBUtil.getAllSendSms(app()).get(0);
		// Number, content and type are compared as one string, so a failure shows all three.
		assertEquals(number + " " + text + " " + type, record.getPhone() + " " + record.getContent() + " " + record.getGroupname());
		// The stored send time for the number must fall within the last minute.
		assertTrue(DBUtil.getSendSmsTime(app(), number) > System.currentTimeMillis() - 60000);
	}

	@Test
	public void missedCallSendsTheDefaultWjTemplateAndRecordsIt() {
		call(MISSED_TYPE, "13800000001", null);
		assertSent("13800000001", WJ, "wj");
		assertEquals(1, DBUtil.getAllSendSms(app()).size());
		assertEquals("应答短信已成功发送", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void templateLongerThanOneSmsGoesOutInParts() {
		String longWj = "您好，我正在开会，".repeat(10);
		// The default wj template is cleared first, so the inserted long one is the text that gets
		// sent.
		DBUtil.updateSmsNoDefult(app(), "wj");
		DBUtil.insertSmsTemplate(app(), new WmTemplate("wj", longWj, "", 1, 1));
		call(MISSED_TYPE, "13800000001", null);
		assertSent("13800000001", longWj, "wj");
		assertTrue(lastSms().getParts().size() > 1);
	}

	@Test
	public void aDestroyedServiceNoLongerAnswersCallsAfterRepeatedStarts() {
		// A second start command followed by destroy must leave no listener that still answers
		// calls.
		service.startCommand(0, 2);
		service.destroy();
		call(MISSED_TYPE, "13800000001", null);
		assertNothingSent();
	}

	@Test
	public void answeredCallSendsHrAndOutgoingCallWithItsSwitchOffSendsNothing() {
		call(OUTGOING_TYPE, "13800000003", null);
		assertNothingSent();
		// The spaced +86 number is sent to and recorded as the bare 11 digits.
		call(INCOMING_TYPE, "+86 138 0000 0002", null);
		assertSent("13800000002", HR, "hr");
	}

	@Test
	public void blacklistContactsAndNonMobileNumbersGetNothingWhileStrangersDo() {
		// In stranger mode, a blacklisted number and a number whose call-log row has a contact
		// name get nothing, a landline is skipped with a toast, and an unknown mobile number gets
		// the wj reply.
		DBUtil.updateToStranger(app(), 1);
		DBUtil.insertWmBlack(app(), new WmBlack("13800000001", "黑名单", 1));
		call(MISSED_TYPE, "13800000001", null);
		assertNothingSent();
		call(MISSED_TYPE, "13800000002", "张三");
		assertNothingSent();
		call(MISSED_TYPE, "02012345678", null);
		assertNothingSent();
		assertEquals("非手机号码，已自动忽略发送", ShadowToast.getTextOfLatestToast());
		call(MISSED_TYPE, "13800000004", null);
		assertSent("13800000004", WJ, "wj");
	}

	@Test
	public void noSendWindowAndRepeatCycleHoldMessagesBack() {
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
		// The window runs from two hours back to two hours ahead, modulo 24; at 23:10 that is
		// 21:10 to 01:10, wrapping midnight, and the current time is always inside it.
		DBUtil.updateNoSendStartTime(app(), (h + 22) % 24, m); // two hours either side, maybe across midnight
		DBUtil.updateNoSendEndTime(app(), (h + 2) % 24, m);
		call(MISSED_TYPE, "13800000001", null);
		assertNothingSent();
		DBUtil.updateNoSendStartTime(app(), 0, 0);
		DBUtil.updateNoSendEndTime(app(), 0, 0);
		// With cycle 2, a second call from the same number seconds later sends nothing and adds no
		// record.
		DBUtil.updateSendCycle(app(), 2);
		call(MISSED_TYPE, "13800000001", null);
		assertSent("13800000001", WJ, "wj");
		// Cleared so that the next assertNull sees only the second call.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		call(MISSED_TYPE, "13800000001", null);
		assertNull(lastSms());
		assertEquals(1, DBUtil.getAllSendSms(app()).size());
	}

	@Test
	public void oneDayCycleSendsAgainWhenTheLastMessageIsOlderThanADay() {
		DBUtil.updateSendCycle(app(), 2); // 1天内不重复发送
		// A record 36 hours old lies outside the one-day cycle, so the number is answered again.
		long hours36 = 36L * 3600 * 1000;
		DBUtil.insertSendSms(app(), new SendSms("13800000001", WJ, "wj", 1, System.currentTimeMillis() - hours36));
		call(MISSED_TYPE, "13800000001", null);
		assertSent("13800000001", WJ, "wj");
	}

	@Test
	public void windowWithinOneHourHoldsBackOnlyItsOwnMinutes() {
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
		// a window earlier in this hour that has ended, or one later in it that has not begun
		DBUtil.updateNoSendStartTime(app(), h, m >= 30 ? 0 : m + 10);
		DBUtil.updateNoSendEndTime(app(), h, m >= 30 ? m - 15 : m + 20);
		call(MISSED_TYPE, "13800000001", null);
		assertSent("13800000001", WJ, "wj");
	}

	@Test
	public void randomModePicksAmongTheTypesTemplates() {
		// The default and four more wj templates are the candidates. Up to ten calls must produce
		// at least two different texts, each one from that set.
		DBUtil.updateSendRandom(app(), 1);
		Set<String> wj = new HashSet<>(List.of(WJ));
		for (int i = 1; i <= 4; i++) {
			wj.add("未接模版" + i);
			DBUtil.insertSmsTemplate(app(), new WmTemplate("wj", "未接模版" + i, "", 0, i));
		}
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < 10 && seen.size() < 2; i++) {
			call(MISSED_TYPE, "13800000001", null);
			assertTrue(lastText(), wj.contains(lastText()));
			seen.add(lastText());
		}
		assertEquals(2, seen.size());
	}

	@Test
	public void gatewayModeSendsThroughTheAccountAndChargesTheStoredBalance() {
		AppHarness.loggedIn("13900000000", "secret");
		server.credit("13900000000", 3);
		DBUtil.setSendMode(app(), "wg");
		// In wg mode the locally stored balance is checked: at 0 the first call sends nothing; at
		// 3 the second goes through the server, and the stored balance drops to 2.
		ConfigUtil.setBalance(app(), 0);
		call(MISSED_TYPE, "13800000001", null);
		ConfigUtil.setBalance(app(), 3);
		call(MISSED_TYPE, "13800000002", null);
		TextView balance = main.findViewById(R.id.home_balance);
		AppHarness.waitFor(() -> "2条".equals(balance.getText().toString())); // the "updatebalance" broadcast
		assertEquals(2, ConfigUtil.getBalance(app()));
		assertEquals(List.of(WJ), server.messagesTo("13800000002"));
		assertTrue(server.messagesTo("13800000001").isEmpty());
		assertNull(lastSms());
		List<SendSms> records = DBUtil.getAllSendSms(app());
		assertEquals(1, records.size());
		// A gateway send is recorded with status 2, and nothing goes through SmsManager.
		assertEquals("13800000002 wj 2", records.get(0).getPhone() + " " + records.get(0).getGroupname() + " " + records.get(0).getStatus());
		assertEquals("应答短信已成功发送", ShadowToast.getTextOfLatestToast());
	}
}
