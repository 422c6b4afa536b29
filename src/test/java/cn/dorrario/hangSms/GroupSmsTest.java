/*
 * Drives the group-SMS screens against the local gateway. Each test logs USER in, credits the
 * account on the server, opens a screen and waits until that screen has fetched and shown the
 * balance; only then does it type content and numbers. A send goes through submit, a confirm
 * dialog and background work that charges the server, delivers to each number and stores a send
 * record. The picker tests start a picker from the intent the caller requested and return its
 * result with receiveResult, so picker must come before handBack.
 */
package cn.dorrario.hangSms;

import static cn.dorrario.hangSms.AppHarness.app;
import static com.talmevan.gjdxmobile.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.CommonUseSms;
import cn.dorrario.hangSms.bean.SendSms;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.CommonUseSmsAddActivity;
import cn.dorrario.hangSms.gui.GroupSmsSendActivity;
import cn.dorrario.hangSms.gui.GroupSmsSendChoiceFromContractActivity;
import cn.dorrario.hangSms.gui.GroupSmsSendChoiceSms;
import cn.dorrario.hangSms.gui.GroupSmsSendReSendActivity;
import cn.dorrario.hangSms.gui.SettingActivity;
import cn.dorrario.hangSms.util.HttpUtil;


import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Group SMS through the gateway: balance, checks, sending, resending and the two pickers. */
@RunWith(RobolectricTestRunner.class)
public class GroupSmsTest extends AppHarness {
	/**
	 * A, B and C are valid mobile numbers; threeContacts stores them in that order.
	 */
	static final String USER = "13800000000", A = "13800000001", B = "13800000002", C = "13800000003";
	static final int BOX = groupsmssend_sendphone, COST = groupsmssend_contentcost, BALANCE = groupsmssend_balance,
			SUBMIT = groupsmssend_submit;
	/**
	 * The last picker intent started by picker(); handBack answers this intent, so it must refer
	 * to the matching picker call.
	 */
	Intent request;

	@Before
	public void setUp() throws Exception {
		// Runs after AppHarness's @Before, so the registration goes to this test's fresh server.
		AppHarness.loggedIn(USER, "pw");
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	GroupSmsSendActivity group(int credit) {
		return open(GroupSmsSendActivity.class, null, credit);
	}

	/** Credits, opens, waits for the balance. */
	<T extends Activity> T open(Class<T> type, Intent extras, int credit) {
		// Crediting comes before opening, so the balance the screen fetches equals credit. Waiting
		// for the "N条" label ensures the screen has fetched it before the test acts.
		server.credit(USER, credit);
		T a = Robolectric.buildActivity(type, extras).setup().get();
		AppHarness.waitFor(() -> (credit + "条").equals(text(a, BALANCE)));
		return a;
	}

	/** Types into the content box as a keyboard does: the box's own text is edited in place. */
	static void type(Activity a, String s) {
		EditText e = a.findViewById(groupsmssend_content);
		// The tests read the cost line right after this call, so it is recomputed synchronously
		// from the edit.
		e.getText().replace(0, e.length(), s);
	}

	static void numbers(Activity a, String s) {
		((EditText) a.findViewById(BOX)).setText(s);
	}

	/** The showing confirm dialog, not a progress dialog. */
	static AlertDialog confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog appeared, when the latest one is the progress dialog shown while
		// sending, or when it has been dismissed; the tests use null to show that no confirmation
		// was asked for.
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
	}

	/** Submits, confirms 发送 and waits for the record. */
	static void submitAndConfirm(Activity a, String message) {
		click(a, SUBMIT);
		AlertDialog d = confirm();
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The send runs off the main thread; the first stored record shows that it has completed.
		AppHarness.waitFor(() -> !DBUtil.getAllSendSms(app()).isEmpty());
	}

	<T extends Activity> ActivityController<T> picker(Activity caller, int button, Class<T> type) {
		caller.findViewById(button).performClick();
		// Consumes the started intent and keeps it for handBack.
		request = shadowOf(caller).getNextStartedActivity();
		assertEquals(type.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(type, request).setup();
	}

	void handBack(Activity caller, Activity picker) {
		assertTrue(picker.isFinishing());
		// Delivers the picker's result code and intent to the caller's onActivityResult, as the
		// system would once the picker has finished.
		shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static View row(Activity a, int list, int i) {
		ListView l = a.findViewById(list);
		// A row freshly built by the adapter for position i; clicks on its widgets run the
		// handlers the adapter attached to that row.
		return l.getAdapter().getView(i, null, l);
	}

	@Test
	public void openedFromSettingsShowsTheServerBalance() {
		server.credit(USER, 7);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting, home_groupsms_layout);
		GroupSmsSendActivity g = AppHarness.next(setting, GroupSmsSendActivity.class);
		AppHarness.waitFor(() -> "7条".equals(text(g, BALANCE)));
	}

	@Test
	public void invalidNumbersAreListedAndNothingIsSent() {
		GroupSmsSendActivity g = group(5);
		type(g, "hello");
		// Checks that a +86 prefix is accepted and blank lines are skipped; only 12345 may be
		// reported as invalid.
		numbers(g, "+86" + A + "\n\n12345\n" + B);
		click(g, SUBMIT);
		String check = text(g, groupsmssend_phonecheck);
		assertTrue(check, check.contains("12345") && !check.contains(A) && !check.contains(B));
		assertNull(confirm());
		assertTrue(server.messagesTo(A).isEmpty());
	}

	/** The app's own check against the balance it last fetched, then the server's refusal. */
	@Test
	public void shortBalanceIsRefusedAndAServerRefusalIsNotRecorded() {
		// Three numbers and a one-part text need 3 against a balance of 2, so the app refuses
		// locally with a toast and shows no dialog.
		GroupSmsSendActivity g = group(2);
		type(g, "hello");
		numbers(g, A + "\n" + B + "\n" + C);
		click(g, SUBMIT);
		assertEquals("您的账户余额不足，请充值后发送", toast());
		assertNull(confirm());
		HttpUtil.sendWGsms(USER, "pw", C, "elsewhere", 2); // spent on another phone: 1 left
		// The screen still shows 2, so its own check passes for two numbers at one part each, and
		// only the server can refuse.
		numbers(g, A + "\n" + B);
		click(g, SUBMIT);
		confirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 2 = 2 * 1 is enough
		AppHarness.waitFor(() -> "余额不足".equals(toast()));
		// A refused send stores no record, delivers nothing and keeps the numbers in the box for
		// another try.
		assertTrue(DBUtil.getAllSendSms(app()).isEmpty());
		assertTrue(server.messagesTo(A).isEmpty());
		assertEquals(A + "\n" + B, text(g, BOX));
	}

	@Test
	public void sendChargesDeliversRecordsAndLowersTheBalance() {
		// Credit 10. A 70-character text bills as 2 parts (66 and up is 2, as the cost test
		// shows), so two numbers cost 4, leaving 6.
		GroupSmsSendActivity g = group(10);
		String msg = "x".repeat(70);
		type(g, msg);
		numbers(g, A + "\n" + B);
		submitAndConfirm(g, "您本次需要发送 2 * 2 = 4条短信，确定发送吗？");
		AppHarness.waitFor(() -> "6条".equals(text(g, BALANCE)));
		assertEquals(6, HttpUtil.getbalance(USER, "pw").get(0));
		assertEquals(List.of(msg), server.messagesTo(A));
		assertEquals(List.of(msg), server.messagesTo(B));
		SendSms rec = DBUtil.getAllSendSms(app()).get(0);
		// Group sends are stored under group name qf with the numbers joined by commas, and the
		// number box is emptied after success.
		assertEquals("qf", rec.getGroupname());
		assertEquals(A + "," + B, rec.getPhone());
		assertEquals("", text(g, BOX));
	}

	@Test
	public void costLineFollowsTheBillingRule() {
		GroupSmsSendActivity g = group(1);
		// Pairs of character count and billed parts: 65 characters is 1 part, 66 becomes 2, 124 is
		// still 2, 125 becomes 3, and the 450 maximum bills 8.
		int[][] cases = { { 65, 1 }, { 66, 2 }, { 124, 2 }, { 125, 3 }, { 450, 8 } };
		for (int[] c : cases) {
			type(g, "y".repeat(c[0]));
			String line = text(g, COST);
			assertTrue(line, line.startsWith("当前" + c[0] + "字") && line.contains("约按" + c[1] + "条计费"));
		}
		EditText box = g.findViewById(groupsmssend_content);
		// The cursor goes to the end so the insert lands where a keyboard would put it. The box
		// cuts the extra character, shows the limit toast and leaves the cursor at 450.
		box.setSelection(450);
		box.getText().insert(450, "z"); // the 451st character, typed at the end, is cut again
		assertEquals("最多只能输入450字符", toast());
		assertEquals("y".repeat(450), box.getText().toString());
		assertEquals(450, box.getSelectionStart());
	}

	@Test
	public void resendFromARecordSendsTheSameWay() {
		Intent extras = new Intent().putExtra("id", 1).putExtra("phone", A + "," + B)
				.putExtra("content", "你好").putExtra("sendtime", 1000L);
		GroupSmsSendReSendActivity r = open(GroupSmsSendReSendActivity.class, extras, 5);
		// The comma list is shown one number per line, each followed by a newline.
		assertEquals(A + "\n" + B + "\n", text(r, BOX));
		// Two numbers with a one-part text cost 2 of the 5 credited, leaving 3.
		submitAndConfirm(r, "您本次需要发送 2 * 1 = 2条短信，确定发送吗？");
		AppHarness.waitFor(() -> "3条".equals(text(r, BALANCE)));
		assertEquals(List.of("你好"), server.messagesTo(B));
		SendSms rec = DBUtil.getAllSendSms(app()).get(0);
		// A resend is stored as a group send too.
		assertEquals("qf", rec.getGroupname());
		assertEquals(A + "," + B, rec.getPhone());
	}

	@Test
	public void commonMessageIsAddedPickedAndHandedBack() {
		GroupSmsSendActivity g = group(1);
		ActivityController<GroupSmsSendChoiceSms> ctl = picker(g, groupsmssend_choicesms, GroupSmsSendChoiceSms.class);
		GroupSmsSendChoiceSms p = ctl.get();
		click(p, groupchoicesms_submit);
		assertEquals("您还没有选取短信", toast());
		click(p, groupchoicesms_add);
		// The add screen covers the picker, so the picker is paused and stopped as the system
		// would do.
		ctl.pause().stop();
		CommonUseSmsAddActivity add = AppHarness.next(p, CommonUseSmsAddActivity.class);
		click(add, conmonusesmsadd_sumbit);
		assertEquals("短信内容为空", toast());
		String msg = "z".repeat(66);
		((EditText) add.findViewById(conmonusesmsadd_edittext)).setText(msg);
		click(add, conmonusesmsadd_sumbit);
		// Saving finishes the add screen and stores the text in the common-message table.
		assertTrue(add.isFinishing());
		assertEquals(msg, DBUtil.getCommonusesms(app()).get(0).getSmscontent());
		// Resuming makes the picker reload its list, so the saved message appears as row 0.
		ctl.restart().start().resume();
		View row = row(p, showallcommonusesms, 0);
		assertEquals(msg, text(row, listcommonusesms_item_content));
		click(row, listcommonusesms_item_select);
		click(p, groupchoicesms_submit);
		assertEquals(msg, shadowOf(p).getResultIntent().getStringExtra("smscontent"));
		handBack(g, p);
		assertEquals(msg, text(g, groupsmssend_content));
		// 66 characters leave 450 - 66 = 384 and bill as 2 parts.
		assertTrue(text(g, COST).startsWith("当前66字，可输入450字,还剩384字，约62字/条，约按2条计费"));
	}

	/** GroupSmsSendChoiceSms.onResume marks the picked message again by its id, not the row below. */
	@Test
	public void pickSurvivesLeavingTheAddScreenWithoutSaving() {
		DBUtil.insertCommonusesms(app(), new CommonUseSms("older", 1L));
		// Stored times 1 and 2; the test expects row 0 to give "newer", so the list puts the
		// newest first.
		DBUtil.insertCommonusesms(app(), new CommonUseSms("newer", 2L));
		GroupSmsSendActivity g = group(1);
		ActivityController<GroupSmsSendChoiceSms> ctl = picker(g, groupsmssend_choicesms, GroupSmsSendChoiceSms.class);
		GroupSmsSendChoiceSms p = ctl.get();
		click(row(p, showallcommonusesms, 0), listcommonusesms_item_select);
		click(p, groupchoicesms_add);
		// Nothing was saved, so the reloaded list has the same rows.
		ctl.pause().stop().restart().start().resume(); // the add screen was left with back
		click(p, groupchoicesms_submit);
		assertEquals("newer", shadowOf(p).getResultIntent().getStringExtra("smscontent"));
	}

	/** Ticks the rows showing these numbers, submits, hands the result back. */
	void pickContacts(Activity caller, String... ticked) {
		GroupSmsSendChoiceFromContractActivity p = picker(caller, groupsmssend_fromcontract,
				GroupSmsSendChoiceFromContractActivity.class).get();
		ListView list = p.findViewById(showallcontract);
		// The contact picker fills its list off the main thread, so the test waits until an
		// adapter is set.
		AppHarness.waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View row = row(p, showallcontract, i);
			// Rows are matched by the phone number each one shows, so the listing order doesn't
			// affect which rows are ticked.
			if (List.of(ticked).contains(text(row, blacklist_contract_item_phone))) {
				click(row, blacklist_contract_item_select);
			}
		}
		click(p, choicecontract_sumbit);
		handBack(caller, p);
	}

	void threeContacts() {
		// Registers RowsProvider.Contacts under the contacts authority, so the picker's queries
		// read these three rows.
		RowsProvider.Contacts c = Robolectric.setupContentProvider(RowsProvider.Contacts.class, ContactsContract.AUTHORITY);
		c.add("张三", A);
		c.add("李四", B);
		c.add("王五", C);
	}

	@Test
	public void onlyTheTickedContactsAreAddedEachOnItsOwnLine() {
		threeContacts();
		GroupSmsSendActivity g = group(1);
		pickContacts(g, A, C);
		assertEquals(C + "\n" + A + "\n", text(g, BOX)); // in the picker's order
		pickContacts(g, C, B); // C comes back first and is already there
		// B is the only number appended; the C that was already there is not repeated.
		assertEquals(C + "\n" + A + "\n" + B + "\n", text(g, BOX));
	}

	@Test
	public void resendAddsTheTickedContactsWithoutRepeats() {
		threeContacts();
		Intent extras = new Intent().putExtra("id", 1).putExtra("phone", C).putExtra("content", "hi")
				.putExtra("sendtime", 1000L);
		GroupSmsSendReSendActivity r = open(GroupSmsSendReSendActivity.class, extras, 1);
		// The C taken from the record's phone extra is already in the box, so only A is appended.
		pickContacts(r, C, A); // C comes back first and is already there
		assertEquals(C + "\n" + A + "\n", text(r, BOX));
	}
}
