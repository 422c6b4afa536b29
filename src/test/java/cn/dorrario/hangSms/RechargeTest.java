/*
 * These tests drive the recharge screen opened from the home tab's 充值 button and check the whole
 * path. The package list and prices come from the server into the two spinners. The chosen package
 * and multiplier give the count and the price. Submitting calls PayTask, whose answer each test
 * sets. The balance is fetched and stored in ConfigUtil, and finished or failed orders appear on
 * the pay records screen. Every step that waits on the network polls with AppHarness.waitFor, and
 * spinner changes are followed by idling the main looper so their listeners have run.
 */
package cn.dorrario.hangSms;

import static cn.dorrario.hangSms.AppHarness.app;
import static cn.dorrario.hangSms.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dorrario.hangSms.gui.AliPayActivity;
import cn.dorrario.hangSms.gui.PayRecordActivity;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;
import cn.dorrario.hangSms.viewpager.MainActivity;

import com.alipay.sdk.app.PayTask;
import com.talmevan.gjdxmobile.R;


import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Recharge from the home tab: packages, amount, paying, the balance and the pay records. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends AppHarness {
	/**
	 * The account every test logs in as, credits on the server and looks up pay records for.
	 */
	static final String USER = "13800000001";
	MainActivity main;
	AliPayActivity pay;

	@Before
	public void setUp() throws Exception {
		AppHarness.loggedIn(USER, "secret");
		// With this default, every submit fails unless a test sets the paid answer itself, as
		// paidOrderFetchesTheBalanceItBought does.
		PayTask.answerForTest("6001"); // the stand-in's own answer, whatever another class left
	}

	private void openRecharge() {
		openRecharge(() -> {});
	}

	/** MainActivity (its tabs load the notices and the balance: let those workers finish), then 充值. */
	private void openRecharge(Runnable beforePay) {
		// Threads alive before MainActivity is built, handed to settle so it is given the threads
		// that already existed.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHarness.settle(before);
		// Runs after the home tab's own requests have settled but before the pay screen opens, so
		// a server change made here is seen only by the pay screen.
		beforePay.run();
		main.findViewById(R.id.home_pay).performClick();
		pay = AppHarness.next(main, AliPayActivity.class);
		// A refused account gets a toast and an empty spinner, so waiting on the count alone would
		// time out.
		AppHarness.waitFor(() -> spinner(R.id.alipay_choicepaypack).getCount() > 0
				|| ShadowToast.shownToastCount() > 0);
	}

	private Spinner spinner(int id) {
		return (Spinner) pay.findViewById(id);
	}

	private String shown(int id) {
		// Looks up from the content view so the same static helper also reads views inside list
		// rows.
		return shown(pay.findViewById(android.R.id.content), id);
	}

	private static String shown(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	private void choose(int spinner, int position) {
		spinner(spinner).setSelection(position);
		// The selection listener runs from the main looper; idling it makes the count and amount
		// fields current before they are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PayRecordActivity records() {
		// The records screen shows a progress dialog while it fetches; waiting for it to close
		// means the list or the empty notice has been set.
		pay.findViewById(R.id.alipay_payrecord).performClick();
		PayRecordActivity records = AppHarness.next(pay, PayRecordActivity.class);
		// 正在获取充值记录 shows until the server has answered
		AppHarness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return records;
	}

	@Test
	public void packagesFillTheSpinnerAndTheAmountFollowsTheMultiplier() {
		openRecharge();
		Spinner packs = spinner(R.id.alipay_choicepaypack);
		assertEquals(3, packs.getCount());
		assertEquals("体验套餐 100条", packs.getItemAtPosition(0));
		assertEquals("标准套餐 500条", packs.getItemAtPosition(1));
		assertEquals("企业套餐 1000条", packs.getItemAtPosition(2));
		assertEquals("100", shown(R.id.alipay_paycount));
		assertEquals("10.0元", shown(R.id.alipay_paymentamount));

		// Worked example: the first package is 100 messages for 10.0元, so ×10 gives 1000 messages
		// and 100.0元.
		choose(R.id.alipay_choicepaypackcount, 3); // ×10
		assertEquals("1000", shown(R.id.alipay_paycount));
		assertEquals("100.0元", shown(R.id.alipay_paymentamount));
		// Switching package keeps ×10: 500 × 10 = 5000 messages for 450.0元, which is 0.09元 a
		// message against 0.1元 for the first package.
		choose(R.id.alipay_choicepaypack, 1); // keeps ×10
		assertEquals("5000", shown(R.id.alipay_paycount));
		assertEquals("450.0元", shown(R.id.alipay_paymentamount));
	}

	@Test
	public void unpaidOrderFailsAndIsListedInThePayRecords() {
		openRecharge();
		// The date is taken before and after both orders, so an order placed across midnight still
		// matches one of them.
		String before = LocalDate.now().toString();
		pay.findViewById(R.id.alipay_submit).performClick(); // 体验套餐 ×1
		// Waiting on the toast count, not the text, keeps the second order's identical failure
		// toast from being mistaken for the first.
		AppHarness.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("支付失败,请稍候重试", ShadowToast.getTextOfLatestToast());
		choose(R.id.alipay_choicepaypack, 1);
		// Position 1 is ×3, so this order is 500 × 3 = 1500 messages at 0.09元, which is 135.0元,
		// the amount the newest record must show.
		choose(R.id.alipay_choicepaypackcount, 1); // 标准套餐 ×3
		pay.findViewById(R.id.alipay_submit).performClick();
		AppHarness.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("支付失败,请稍候重试", ShadowToast.getTextOfLatestToast());
		String after = LocalDate.now().toString();

		assertEquals("0条", shown(R.id.alipay_currentbalance));
		assertEquals(0, ConfigUtil.getBalance(app()));
		// The server's balance is checked too, so a failed order can't have credited anything.
		assertEquals(0, HttpUtil.getbalance(USER, "secret").get(0));

		PayRecordActivity records = records();
		ListView list = records.findViewById(R.id.payrecord_xlistview);
		assertTrue(list.isShown());
		shadowOf(list).populateItems();
		// the newest order first: header, then the rows
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("交易金额:135.0元", shown(newest, R.id.payrecord_item_money));
		assertEquals("交易内容:手机充值-用户[" + USER + "]充值135.0元短信",
				shown(newest, R.id.payrecord_item_subject));
		String date = shown(newest, R.id.payrecord_item_time);
		assertTrue(date, date.equals(before) || date.equals(after));
		View oldest = list.getAdapter().getView(2, null, list);
		assertEquals("交易金额:10.0元", shown(oldest, R.id.payrecord_item_money));
	}

	/** Only a test's own call makes the billing stand-in answer paid: then the balance is fetched. */
	@Test
	public void paidOrderFetchesTheBalanceItBought() {
		openRecharge();
		PayTask.answerForTest("9000");
		// Credited before submit, because after a paid answer the screen fetches the balance once,
		// and that fetch must already see the 100.
		server.credit(USER, 100); // what the server does once the order is paid
		pay.findViewById(R.id.alipay_submit).performClick();
		// The balance label is the last thing the paid path updates, so the success toast and the
		// stored balance are checked after it.
		AppHarness.waitFor(() -> "100条".equals(shown(R.id.alipay_currentbalance)));
		assertTrue(ShadowToast.showedToast("支付成功"));
		assertEquals(100, ConfigUtil.getBalance(app()));
	}

	@Test
	public void getBalanceShowsAndStoresTheServersBalance() {
		// A credit made before the home tab's fetch would already show here; made after it, the
		// pay screen still shows 0条 until getbalance is pressed.
		openRecharge(() -> server.credit(USER, 250)); // after the home tab's own fetch
		assertEquals("0条", shown(R.id.alipay_currentbalance));
		pay.findViewById(R.id.alipay_getbalance).performClick();
		AppHarness.waitFor(() -> "获取余额成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("250条", shown(R.id.alipay_currentbalance));
		assertEquals(250, ConfigUtil.getBalance(app()));
		// The home tab's label follows the fetched balance as well.
		assertEquals("250条", ((TextView) main.findViewById(R.id.home_balance)).getText().toString());
	}

	@Test
	public void refusedAccountGetsNoPackagesNoBalanceAndNoOrder() {
		// A local balance of 7 that no server answer can confirm, so the screen must keep showing
		// the stored value.
		ConfigUtil.setBalance(app(), 7);
		// After this the app's stored password "secret" is refused for every request, including
		// the package list.
		HttpUtil.changepass(USER, "secret", "other"); // on another phone: the home tab's fetch fails too
		openRecharge();
		assertEquals("暂无充值套餐", ShadowToast.getTextOfLatestToast());
		assertEquals(0, spinner(R.id.alipay_choicepaypack).getCount());
		assertEquals("7条", shown(R.id.alipay_currentbalance));

		pay.findViewById(R.id.alipay_getbalance).performClick();
		AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("获取余额失败"));
		assertEquals("7条", shown(R.id.alipay_currentbalance));
		assertEquals(7, ConfigUtil.getBalance(app()));
		pay.findViewById(R.id.alipay_submit).performClick();
		// Looked up with the new password, so an order sent with the old one would have been
		// refused and none is listed.
		assertTrue(HttpUtil.getpayrecord(USER, "other").isEmpty());
	}

	@Test
	public void noOrdersShowsTheEmptyNotice() {
		openRecharge();
		PayRecordActivity records = records();
		// With no orders the notice is shown and the list hidden, not left empty.
		assertTrue(records.findViewById(R.id.payrecord_norecord).isShown());
		assertEquals(View.GONE, records.findViewById(R.id.payrecord_xlistview).getVisibility());
		assertTrue(text(records.getWindow().getDecorView()).contains("暂无充值记录"));
	}
}
