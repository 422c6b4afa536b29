/*
 * These tests open the app's screens directly and check what they show. The first walks every
 * activity the manifest declares, supplying the extras its callers would pass, and checks each
 * opens and shows text. The others drive MainActivity: its four tabs against the pager and the
 * broadcasts that move between them, the home tab's balance and links, and logging out from the
 * user tab, which resets the account, balance and switches. Work posted to the main looper runs
 * only when idle() drains it, so clicks and broadcasts are followed by idle() before checking.
 */
package cn.dorrario.hangSms;

import static cn.dorrario.hangSms.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.WmConfig;
import cn.dorrario.hangSms.commons.Constants;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.ADShowActivity;
import cn.dorrario.hangSms.gui.AliPayActivity;
import cn.dorrario.hangSms.gui.LoginActivity;
import cn.dorrario.hangSms.gui.SettingActivity;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.viewpager.MainActivity;
import cn.dorrario.hangSms.wxapi.WXEntryActivity;

import com.talmevan.gjdxmobile.R;


import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Every declared screen opens; the main screen's tabs, its home tab and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppHarness {
	/**
	 * Index i is both the tab and the pager page it shows; TAB_TEXTS holds each tab's label in the
	 * same order.
	 */
	static final int[] TABS = { R.id.home_layout, R.id.service_layout, R.id.sms_layout, R.id.user_layout };
	static final int[] TAB_TEXTS = { R.id.home_text, R.id.service_text, R.id.sms_text, R.id.user_text };

	@Before
	public void setUp() throws Exception {
		AppHarness.loggedIn("13800000001", "secret");
	}

	/** The tab whose label has the selected colour, checked against the pager's page. */
	static int selectedTab(Activity main) {
		int selected = app().getResources().getColor(R.color.bottom_text_selected);
		int found = -1;
		// Exactly one label may have the selected colour, and the pager must be on that page; with
		// no highlight, -1 can't match any page, so the check fails.
		for (int i = 0; i < 4; i++) {
			if (((TextView) main.findViewById(TAB_TEXTS[i])).getCurrentTextColor() == selected) {
				assertEquals("two tabs highlighted", -1, found);
				found = i;
			}
		}
		assertEquals("page shown", found, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
		return found;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyDeclaredScreenOpensWithItsCallersExtras() throws Exception {
		// Threads alive before any screen is built; settle is given this set after each screen.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		// Every activity the manifest declares, so a newly declared screen is opened here without
		// changing the test.
		ActivityInfo[] activities = app().getPackageManager()
				.getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : activities) {
			Intent intent = new Intent().setClassName(app(), info.name);
			String shows = null;
			// The simple class name; screens not listed get an empty intent and only the non-empty
			// text check.
			switch (info.name.substring(info.name.lastIndexOf('.') + 1)) {
			case "ADShowActivity":
				intent.putExtra("title", Constants.SOCIAL_TITLE).putExtra("url", Constants.SOCIAL_LINK);
				shows = Constants.SOCIAL_TITLE;
				break;
			case "WebContentActivity":
			case "UserHelpActivity":
			case "UserAboutActivity":
				// These screens load a page from the server the harness runs on its local port.
				intent.putExtra("url", "http://127.0.0.1:" + server.port() + "/notice/1");
				break;
			case "ShowSmsTemplateActivity":
				intent.putExtra("id", 1).putExtra("content", "您好，刚才未接").putExtra("isdefault", 1)
						.putExtra("type", "hr");
				shows = "您好，刚才未接";
				break;
			case "GroupSmsSendReSendActivity":
				intent.putExtra("id", 1).putExtra("phone", "13800000002,13800000003")
						.putExtra("content", "开会通知").putExtra("sendtime", 1000L);
				shows = "开会通知";
				break;
			}
			// The launcher goes straight on to the main screen while logged in; open it logged out.
			if (info.name.equals(LoginActivity.class.getName())) {
				// Every other screen is opened with a login stored.
				ConfigUtil.setLogout(app());
			} else {
				ConfigUtil.setLogin(app());
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
			Activity screen = Robolectric.buildActivity(type, intent).setup().get();
			settle(before);
			if (type == WXEntryActivity.class) {
				// This screen is expected to finish itself, so its text is not checked.
				assertTrue("WeChat callback closes itself", screen.isFinishing());
				continue;
			}
			assertFalse(info.name + " closed", screen.isFinishing());
			// All text in the window, so the check covers any view the screen shows.
			String words = AppHarness.text(screen.getWindow().getDecorView());
			assertFalse(info.name + " shows nothing", words.trim().isEmpty());
			if (shows != null) {
				assertTrue(info.name + " shows " + words, words.contains(shows));
			}
		}
	}

	@Test
	public void tabsSwitchPagesAndSettingsJumpsToTheSmsTab() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Each click in this order moves to a different tab, so no assertion can pass by staying
		// where it was.
		for (int i : new int[] { 3, 1, 2, 0 }) {
			main.findViewById(TABS[i]).performClick();
			idle();
			assertEquals(i, selectedTab(main));
		}
		// Swiping the pager moves the highlight too.
		((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(3);
		idle();
		assertEquals(3, selectedTab(main));

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// This settings entry closes the settings screen, and MainActivity, still alive, moves to
		// tab 2.
		setting.findViewById(R.id.home_yingdasms_layout).performClick();
		idle();
		assertTrue(setting.isFinishing());
		assertEquals(2, selectedTab(main));
		// A broadcast without choiceid goes home.
		app().sendBroadcast(new Intent("mainchangechoice"));
		idle();
		assertEquals(0, selectedTab(main));
		// Closing the screen unregisters its receivers and the fragments'.
		ShadowApplication receivers = shadowOf(RuntimeEnvironment.getApplication());
		// Checked before destroying, so the absence checks afterwards show removal and not a
		// receiver that never existed.
		assertTrue(receivers.hasReceiverForIntent(new Intent("updatebalance")));
		controller.pause().stop().destroy();
		for (String action : new String[] { "mainchangechoice", "updatebalance", "addresponsesms" }) {
			assertFalse(action, receivers.hasReceiverForIntent(new Intent(action)));
		}
	}

	@Test
	public void homeTabShowsBalanceAndOpensRechargeAndAdvert() {
		// Credited before MainActivity is built, because the home tab fetches the balance on
		// creation.
		server.credit("13800000001", 37);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertEquals(0, selectedTab(main));
		TextView balance = main.findViewById(R.id.home_balance);
		AppHarness.waitFor(() -> "37条".equals(balance.getText().toString())); // fetched on creation
		assertEquals(37, ConfigUtil.getBalance(app()));

		// The broadcast's extra replaces the label directly, without asking the server.
		app().sendBroadcast(new Intent("updatebalance").putExtra("balance", 5));
		idle();
		assertEquals("5条", balance.getText().toString());

		main.findViewById(R.id.home_pay).performClick();
		AppHarness.next(main, AliPayActivity.class);
		main.findViewById(R.id.ad_image).performClick();
		ADShowActivity ad = AppHarness.next(main, ADShowActivity.class);
		assertEquals(Constants.SOCIAL_LINK, ad.getIntent().getStringExtra("url"));
		assertTrue(AppHarness.text(ad.getWindow().getDecorView()).contains(Constants.SOCIAL_TITLE));
	}

	@Test
	public void loggingOutClearsTheAccountAndTheSwitches() {
		// Each value is set to non-zero first, so the reset to 0 after logging out can be
		// observed.
		ConfigUtil.setBalance(app(), 20);
		DBUtil.setSendMaster(app(), 1);
		DBUtil.setSendHC(app(), 1);
		DBUtil.setSendHR(app(), 1);
		DBUtil.setSendWJ(app(), 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.user_layout).performClick();
		idle();
		main.findViewById(R.id.user_logout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirming button's label is checked before clicking it.
		assertEquals("注销当前帐号", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(ConfigUtil.getIsLogin(app()));
		assertEquals(0, ConfigUtil.getBalance(app()));
		assertEquals(null, DBUtil.getUserInfo(app()));
		assertEquals("", DBUtil.getLoginUserPassWord(app(), "13800000001"));
		WmConfig config = DBUtil.getConfig(app());
		assertEquals("swmaster swhc swhr swwj", "0 0 0 0", config.getSwmaster() + " " + config.getSwhc()
				+ " " + config.getSwhr() + " " + config.getSwwj());
		assertTrue(main.isFinishing());
		// Logging out finishes the main screen and opens the login screen.
		AppHarness.next(main, LoginActivity.class);
	}
}
