/*
 * These tests cover the blacklist screen, as the settings screen opens it, with its contact
 * picker, and the send-records list opened from the SMS tab. Data goes in through DBUtil and
 * through a RowsProvider.Contacts registered for the contacts authority. Screens are then driven
 * by clicks, long clicks and raw touch events. Results are read back twice: from what the lists
 * show (rows, kinds) and from the database (phones, getAllSendSms). Work that screens post to the
 * main looper only runs when idle() drains it, so most steps idle before asserting.
 */
package cn.dorrario.hangSms;

import static cn.dorrario.hangSms.AppHarness.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.SendSms;
import cn.dorrario.hangSms.bean.WmBlack;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.BlacklistSettingActivity;
import cn.dorrario.hangSms.gui.BlacklistSetting_ShowContact;
import cn.dorrario.hangSms.gui.GroupSmsSendReSendActivity;
import cn.dorrario.hangSms.gui.SendSmsActivity;
import cn.dorrario.hangSms.gui.SettingActivity;
import cn.dorrario.hangSms.viewpager.MainActivity;

import com.talmevan.gjdxmobile.R;


import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The blacklist and the send records. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest extends AppHarness {
	/**
	 * The logged-in account; only groupRecordOpensResendWithItsNumbersAndCallRecordsOpenNothing
	 * credits it on the server.
	 */
	static final String USER = "13800000001";

	@Before
	public void setUp() throws Exception {
		AppHarness.loggedIn(USER, "secret");
	}

	static void idle() {
		// Runs every task queued on the main looper, such as posted clicks and dialog callbacks,
		// without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The rows a list shows: each row's visible words, then ";". */
	static String rows(ListView list) {
		// Lays out the list so getChildAt returns rows; only laid-out child views are read, not
		// the adapter.
		shadowOf(list).populateItems();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row whose name and number sit on two lines reads as "name number;", since line
			// breaks become spaces.
			rows.append(AppHarness.text(list.getChildAt(i)).trim().replace('\n', ' ')).append(';');
		}
		return rows.toString();
	}

	static void black(String phone, String name, int type) {
		// In these tests type 1 holds numbers added by hand and type 2 numbers picked from
		// contacts, as phones(1) and phones(2) show.
		DBUtil.insertWmBlack(app(), new WmBlack(phone, name, type));
	}

	static String phones(int type) {
		// Sorted and comma-joined, so the database's own order doesn't matter; a type with no
		// entries gives an empty string.
		return DBUtil.getAllBlack(app(), type).stream().map(WmBlack::getPhone).sorted()
				.collect(Collectors.joining(","));
	}

	/** Stand-in contacts: name, number, name, number...; listed last first. */
	static void contacts(String... rows) {
		RowsProvider.Contacts c = Robolectric.setupContentProvider(RowsProvider.Contacts.class,
				ContactsContract.AUTHORITY);
		// Pairs are read two at a time, so an odd count of arguments throws on the missing number;
		// because add inserts at the front, the last pair is listed first.
		for (int i = 0; i < rows.length; i += 2) {
			c.add(rows[i], rows[i + 1]);
		}
	}

	/** The blacklist screen as 设置 opens it. */
	ActivityController<BlacklistSettingActivity> openBlacklist() {
		// Going through SettingActivity means the intent tested is the one that screen builds, not
		// one made by hand.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.hmdset_layout).performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(BlacklistSettingActivity.class.getName(), intent.getComponent().getClassName());
		// The controller is returned, not the activity, so a test can pause, stop and restart the
		// screen as the picker covers and uncovers it.
		return Robolectric.buildActivity(BlacklistSettingActivity.class, intent).setup();
	}

	/** The picker the blacklist screen starts, with its contact list filled. */
	static BlacklistSetting_ShowContact openPicker(BlacklistSettingActivity black) {
		black.findViewById(R.id.blacklist_contactsadd).performClick();
		BlacklistSetting_ShowContact picker = AppHarness.next(black, BlacklistSetting_ShowContact.class);
		ListView list = picker.findViewById(R.id.showallcontract);
		// The picker fills its list off the main thread, so its adapter stays null until the
		// contacts query has answered.
		AppHarness.waitFor(() -> list.getAdapter() != null);
		return picker;
	}

	/** A finger's tap: unlike performClick, it does nothing on a disabled view. */
	static void tap(View v) {
		// Down and up 50 ms apart at one point, less than the long-press time.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// A view posts its click from ACTION_UP, so the click only runs when the looper is idled.
		idle();
	}

	static CheckBox tick(ListView list, int row) {
		// Reads a child view, so the list must have been laid out by rows() first.
		return list.getChildAt(row).findViewById(R.id.blacklist_contract_item_select);
	}

	static void addByHand(BlacklistSettingActivity black, String phone, String name) {
		// Clears earlier toasts so the latest toast can only come from this add.
		ShadowToast.reset();
		black.findViewById(R.id.blacklist_useradd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.black_useradd_phone)).setText(phone);
		((EditText) dialog.findViewById(R.id.black_useradd_name)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void numberAddedByHandIsListedAndStoredOnce() {
		black("13800000002", "李四", 2);
		BlacklistSettingActivity screen = openBlacklist().get();
		ListView list = screen.findViewById(R.id.blacklist_listview);
		addByHand(screen, "13900000009", "王五");
		// The hand-added number is listed above the one stored before the screen opened.
		assertEquals("王五 13900000009;李四 13800000002;", rows(list));
		assertTrue(DBUtil.checkexistBlack(app(), "13900000009"));
		// The same number again (spaces trimmed), or one already picked from contacts, is refused.
		for (String again : new String[] { " 13900000009 ", "13800000002" }) {
			addByHand(screen, again, "重复");
			assertEquals(again, "添加的号码已存在", ShadowToast.getTextOfLatestToast());
		}
		// After both refused adds each type still holds one number, so neither a trimmed duplicate
		// nor a number of the other type was stored.
		assertEquals("13900000009 13800000002", phones(1) + " " + phones(2));
		assertEquals("王五 13900000009;李四 13800000002;", rows(list));
	}

	@Test
	public void contactsTickedInThePickerAreStoredAndListedOnReturn() {
		contacts("座机", "010-88886666", "张三", "13800000001", "李四", "+86 138 0000 0002", "王五", "13800000003");
		black("13900000009", "赵六", 1);
		ActivityController<BlacklistSettingActivity> controller = openBlacklist();
		BlacklistSettingActivity screen = controller.get();
		BlacklistSetting_ShowContact picker = openPicker(screen);
		// The blacklist screen goes behind the picker; restarting it later is what makes it reload
		// its list.
		controller.pause().stop();
		ListView list = picker.findViewById(R.id.showallcontract);
		// The landline is left out, the +86 number normalised.
		assertEquals("王五 13800000003;李四 13800000002;张三 13800000001;", rows(list));
		// Rows 1 and 2 are the second and third contacts listed; the submit button's label counts
		// the ticks.
		tick(list, 1).performClick();
		tick(list, 2).performClick();
		assertEquals("确定(2)", shown(picker, R.id.choicecontract_sumbit));
		picker.findViewById(R.id.choicecontract_sumbit).performClick();
		assertTrue(picker.isFinishing());
		// The picks are stored by the picker itself on submit, before the blacklist screen
		// receives any result.
		assertEquals("13800000001,13800000002 13900000009", phones(2) + " " + phones(1));

		// Hands the picker's result back to the blacklist screen, as the framework would when the
		// picker finishes.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		controller.restart().resume();
		assertEquals("赵六 13900000009;李四 13800000002;张三 13800000001;",
				rows(screen.findViewById(R.id.blacklist_listview)));

		// Opened again, the picker starts from the stored picks; unticking one drops only it.
		picker = openPicker(screen);
		list = picker.findViewById(R.id.showallcontract);
		// Only lays the rows out so tick can read their check boxes.
		rows(list);
		assertEquals("false true true", tick(list, 0).isChecked() + " " + tick(list, 1).isChecked() + " "
				+ tick(list, 2).isChecked());
		// Unticks the third row, leaving one contact pick; the hand-added type-1 number must be
		// untouched.
		tick(list, 2).performClick();
		picker.findViewById(R.id.choicecontract_sumbit).performClick();
		assertEquals("13800000002 13900000009", phones(2) + " " + phones(1));
	}

	@Test
	public void pickerSubmittedBeforeItsContactsLoadKeepsTheStoredPicks() {
		contacts("张三", "13800000001");
		black("13800000001", "张三", 2);
		BlacklistSettingActivity screen = openBlacklist().get();
		// While the latch is set, the provider's query waits, so the picker is still loading when
		// submit is tapped.
		RowsProvider.hold = new CountDownLatch(1);
		try {
			screen.findViewById(R.id.blacklist_contactsadd).performClick();
			BlacklistSetting_ShowContact picker = AppHarness.next(screen, BlacklistSetting_ShowContact.class);
			// A tap rather than performClick, so a disabled submit button ignores it; the picker
			// must stay open and the stored pick stay unchanged.
			tap(picker.findViewById(R.id.choicecontract_sumbit));
			assertFalse(picker.isFinishing());
			assertEquals("13800000001", phones(2));
			RowsProvider.hold.countDown();
			ListView list = picker.findViewById(R.id.showallcontract);
			// Once the query is released, the adapter appears and submit must work, still keeping
			// the stored pick.
			AppHarness.waitFor(() -> list.getAdapter() != null);
			tap(picker.findViewById(R.id.choicecontract_sumbit));
			assertTrue(picker.isFinishing());
			assertEquals("13800000001", phones(2));
		} finally {
			// hold is static, so it is counted down to free any query still waiting, then cleared
			// so other tests' queries don't wait.
			RowsProvider.hold.countDown();
			RowsProvider.hold = null;
		}
	}

	@Test
	public void blacklistRowDeletesOneOrAll() {
		black("13900000009", "王五", 1);
		black("13900000008", "赵六", 1);
		black("13800000002", "李四", 2);
		ListView list = openBlacklist().get().findViewById(R.id.blacklist_listview);
		assertEquals("王五 13900000009;赵六 13900000008;李四 13800000002;", rows(list));
		// Clicking a row offers two items: item 0 deletes that row only, item 1 deletes every
		// entry of both types.
		list.getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "删除", "删除全部黑名单" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(0);
		idle();
		assertEquals("王五 13900000009;李四 13800000002;", rows(list));
		assertEquals("13900000009 13800000002", phones(1) + " " + phones(2));

		list.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("", rows(list));
		// Delete-all empties both types, so the joined result is empty.
		assertEquals("", phones(1) + phones(2));
	}

	/** hr, hc, wj records and a group send, oldest first, opened from the SMS tab. */
	SendSmsActivity openRecords() {
		// Send times rise from 1000 to 4000, so newest-first order is the reverse of insertion:
		// the group send first, the hr record last.
		DBUtil.insertSendSms(app(), new SendSms("13800000011", "谢谢来电", "hr", 1, 1000));
		DBUtil.insertSendSms(app(), new SendSms("13800000012", "稍后回电", "hc", 1, 2000));
		DBUtil.insertSendSms(app(), new SendSms("13800000013", "未接来电", "wj", 2, 3000));
		DBUtil.insertSendSms(app(), new SendSms("13800000002,13800000003", "开会通知", "qf", 2, 4000));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.sms_layout).performClick();
		// Lets the tab switch finish before the button on the SMS page is clicked.
		idle();
		main.findViewById(R.id.sms_showsmssendrecord).performClick();
		SendSmsActivity records = AppHarness.next(main, SendSmsActivity.class);
		rows(records.findViewById(R.id.sendsms_listview));
		return records;
	}

	/** The rows without their times (shown in the machine's time zone). */
	static String kinds(ListView list) {
		// Drops each " MM-dd HH:mm" time, for example " 01-01 08:00", because the hour depends on
		// the machine's time zone.
		return rows(list).replaceAll(" \\d\\d-\\d\\d \\d\\d:\\d\\d", "");
	}

	@Test
	public void recordsAreListedNewestFirstAndLongPressDeletesOneOrAll() {
		ListView list = openRecords().findViewById(R.id.sendsms_listview);
		// Each row starts with its kind's label; the group row shows only its content, not its
		// numbers.
		assertEquals("群发 开会通知;未接 13800000013 未接来电;呼出 13800000012 稍后回电;呼入 13800000011 谢谢来电;",
				kinds(list));
		list.getChildAt(1).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "删除", "删除全部记录" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(0);
		assertEquals("群发 开会通知;呼出 13800000012 稍后回电;呼入 13800000011 谢谢来电;", kinds(list));
		// Deleting one row also removes it from the database, leaving three of the four records.
		assertEquals(3, DBUtil.getAllSendSms(app()).size());

		// After the deletion, row 2 is the hr record; item 1 then deletes every record.
		list.getChildAt(2).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("", rows(list));
		assertEquals(0, DBUtil.getAllSendSms(app()).size());
	}

	@Test
	public void holdingTheGroupRowOffersDeletingWithoutOpeningResend() {
		SendSmsActivity records = openRecords();
		ListView list = records.findViewById(R.id.sendsms_listview);
		// A finger held on the first row past the long-press time, then lifted.
		long down = SystemClock.uptimeMillis();
		float y = list.getChildAt(0).getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
		// Advances the clock past the tap and long-press timeouts, plus 100 ms, so the list's long
		// press fires while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y, 0));
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The lift after a long press must not also count as a click that opens the resend screen.
		assertNull("the long press also opened a screen", shadowOf(records).getNextStartedActivity());
	}

	@Test
	public void groupRecordOpensResendWithItsNumbersAndCallRecordsOpenNothing() {
		server.credit(USER, 7);
		SendSmsActivity records = openRecords();
		ListView list = records.findViewById(R.id.sendsms_listview);
		// Row 3 is the hr call record, which opens nothing when clicked.
		list.getChildAt(3).performClick();
		assertNull(shadowOf(records).getNextStartedActivity());

		list.getChildAt(0).performClick();
		GroupSmsSendReSendActivity resend = AppHarness.next(records, GroupSmsSendReSendActivity.class);
		AppHarness.waitFor(() -> "7条".equals(shown(resend, R.id.groupsmssend_balance)));
		// A comma-separated group shows one number per line, each followed by a line break.
		assertEquals("13800000002\n13800000003\n", shown(resend, R.id.groupsmssend_sendphone));
		assertEquals("开会通知", shown(resend, R.id.groupsmssend_content));
	}

	@Test
	public void resendShowsASingleNumberAndReportsAFailedBalance() {
		// The stored password no longer matches, so the resend screen's balance fetch on creation
		// fails.
		DBUtil.updatePass(app(), "wrong");
		// The extras are built by hand here, with a single number instead of a comma-separated
		// group.
		Intent intent = new Intent(app(), GroupSmsSendReSendActivity.class).putExtra("id", 4)
				.putExtra("phone", "13800000002").putExtra("content", "开会通知").putExtra("sendtime", 4000L);
		Activity resend = Robolectric.buildActivity(GroupSmsSendReSendActivity.class, intent).setup().get();
		AppHarness.waitFor(() -> "获取余额失败，请点击“获取余额”按钮重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0条", shown(resend, R.id.groupsmssend_balance));
		// A single number is shown without the trailing line break a group gets.
		assertEquals("13800000002", shown(resend, R.id.groupsmssend_sendphone));
	}
}
