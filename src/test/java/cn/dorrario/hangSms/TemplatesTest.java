package cn.dorrario.hangSms;

import static cn.dorrario.hangSms.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.dorrario.hangSms.bean.WmConfig;
import cn.dorrario.hangSms.bean.WmTemplate;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.AddResponseSmsActivity;
import cn.dorrario.hangSms.gui.HuRuSmsActivity;
import cn.dorrario.hangSms.gui.SetNoSendSmsTimeActivity;
import cn.dorrario.hangSms.gui.SettingActivity;
import cn.dorrario.hangSms.gui.ShowSmsTemplateActivity;
import cn.dorrario.hangSms.gui.WeiJieSmsActivity;
import cn.dorrario.hangSms.viewpager.MainActivity;

import com.talmevan.gjdxmobile.R;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Reply templates, the no-send window, the repeat cycle and the switches of 设置. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest extends AppHarness {
	ActivityController<MainActivity> main;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MainActivity with the given bottom tab chosen. */
	private Activity tab(int layoutId) {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(layoutId).performClick();
		idle();
		return main.get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> defaults(String type) {
		List<String> list = new ArrayList<String>();
		for (WmTemplate t : DBUtil.getSmsTemplateByType(app(), type)) {
			if (t.getIsdefault() == 1) {
				list.add(t.getContent());
			}
		}
		return list;
	}

	/** Clicks the list row that shows the text. */
	private static void clickRow(Activity a, int listId, String text) {
		ListView list = (ListView) a.findViewById(listId);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHarness.text(list.getChildAt(i)).contains(text)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + AppHarness.text(list));
	}

	/** master, hr, hc, wj as stored and as the boxes show them. */
	private static void switches(Activity s, String expected) {
		WmConfig c = DBUtil.getConfig(app());
		assertEquals(expected, "" + c.getSwmaster() + c.getSwhr() + c.getSwhc() + c.getSwwj());
		String boxes = "";
		for (int id : new int[] { R.id.autosendsmsmasterswitch, R.id.sendsmshr, R.id.sendsmshc, R.id.sendsmswj }) {
			boxes += ((CheckBox) s.findViewById(id)).isChecked() ? "1" : "0";
		}
		assertEquals(expected, boxes);
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	@Test
	public void addingAMissedCallTemplateAsDefault() {
		Activity home = tab(R.id.sms_layout);
		click(home, R.id.addresponsesms);
		AddResponseSmsActivity add = AppHarness.next(home, AddResponseSmsActivity.class);
		EditText content = (EditText) add.findViewById(R.id.addresponsesms_content);
		content.setText("   ");
		click(add, R.id.addresponse_submit);
		assertEquals("请输入短信内容", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(1, DBUtil.getSmsTemplateByType(app(), "wj").size());

		((Spinner) add.findViewById(R.id.addresponse_smstype)).setSelection(2);
		idle();
		content.setText(" 在开会，稍后回电 ");
		click(add, R.id.addresponse_default);
		click(add, R.id.addresponse_submit);
		assertTrue(add.isFinishing());
		assertEquals(2, DBUtil.getSmsTemplateByType(app(), "wj").size());
		assertEquals(Arrays.asList("在开会，稍后回电"), defaults("wj"));
		assertEquals(Arrays.asList("您好，感谢您的致电。"), defaults("hr"));

		main.pause().stop().restart().start().resume();
		assertEquals("在开会，稍后回电", shown(home, R.id.sms_wjcontent));
	}

	@Test
	public void editingAndDeletingTemplates() {
		DBUtil.insertSmsTemplate(app(), new WmTemplate("wj", "旧的未接短信", "", 0, 1000L));
		Activity home = tab(R.id.sms_layout);
		click(home, R.id.sms_weijie);
		WeiJieSmsActivity list = AppHarness.next(home, WeiJieSmsActivity.class);
		clickRow(list, R.id.weijiesms_listview, "旧的未接短信");
		ShowSmsTemplateActivity show = AppHarness.next(list, ShowSmsTemplateActivity.class);
		assertEquals("未接短信", shown(show, R.id.showsmstemplate_title));
		assertEquals("旧的未接短信", shown(show, R.id.showsmstemplate_content));
		assertFalse(checked(show, R.id.showsmstemplate_default));
		((EditText) show.findViewById(R.id.showsmstemplate_content)).setText("新的未接短信");
		click(show, R.id.showsmstemplate_default);
		click(show, R.id.showsmstemplate_submit);
		assertTrue(show.isFinishing());
		assertEquals(Arrays.asList("新的未接短信"), defaults("wj"));
		assertEquals(2, DBUtil.getSmsTemplateByType(app(), "wj").size());
		main.pause().stop().restart().start().resume();
		assertEquals("新的未接短信", shown(home, R.id.sms_wjcontent));

		click(home, R.id.sms_huru);
		HuRuSmsActivity huru = AppHarness.next(home, HuRuSmsActivity.class);
		clickRow(huru, R.id.hurusms_listview, "您好，感谢您的致电。");
		show = AppHarness.next(huru, ShowSmsTemplateActivity.class);
		assertEquals("呼入短信", shown(show, R.id.showsmstemplate_title));
		click(show, R.id.showsmstemplate_delete);
		assertTrue(show.isFinishing());
		assertEquals(0, DBUtil.getSmsTemplateByType(app(), "hr").size());
		assertEquals(2, DBUtil.getSmsTemplateByType(app(), "wj").size());

		// another type picked in the spinner moves the template there
		click(home, R.id.sms_weijie);
		list = AppHarness.next(home, WeiJieSmsActivity.class);
		clickRow(list, R.id.weijiesms_listview, "新的未接短信");
		show = AppHarness.next(list, ShowSmsTemplateActivity.class);
		((Spinner) show.findViewById(R.id.showsmstemplate_smstype)).setSelection(1);
		idle();
		click(show, R.id.showsmstemplate_submit);
		assertEquals(Arrays.asList("新的未接短信"), defaults("hc"));
		assertEquals(1, DBUtil.getSmsTemplateByType(app(), "wj").size());
	}

	@Test
	public void settingTheNoSendWindow() {
		Activity home = tab(R.id.sms_layout);
		assertEquals("0:0—0:0之间不发送挂机短信", shown(home, R.id.sms_nosendtime));
		click(home, R.id.sms_timeinterval);
		SetNoSendSmsTimeActivity set = AppHarness.next(home, SetNoSendSmsTimeActivity.class);
		TimePicker start = (TimePicker) set.findViewById(R.id.nosend_starttime);
		TimePicker end = (TimePicker) set.findViewById(R.id.nosend_endtime);
		start.setHour(22);
		start.setMinute(0);
		end.setHour(7);
		end.setMinute(30);
		click(set, R.id.setnosendsms_sumbit);
		assertTrue(set.isFinishing());
		WmConfig c = DBUtil.getConfig(app());
		assertEquals("22:0 7:30", c.getSendbeginhour() + ":" + c.getSendbeginmins() + " "
				+ c.getSendendhour() + ":" + c.getSendendmins());
		assertEquals("22:0—7:30之间不发送挂机短信", shown(home, R.id.sms_nosendtime));
	}

	@Test
	public void noSendScreenStartsFromTheStoredTimes() {
		DBUtil.updateNoSendStartTime(app(), 22, 0);
		DBUtil.updateNoSendEndTime(app(), 7, 30);
		Activity home = tab(R.id.sms_layout);
		assertEquals("22:0—7:30之间不发送挂机短信", shown(home, R.id.sms_nosendtime));
		click(home, R.id.sms_timeinterval);
		SetNoSendSmsTimeActivity set = AppHarness.next(home, SetNoSendSmsTimeActivity.class);
		TimePicker start = (TimePicker) set.findViewById(R.id.nosend_starttime);
		TimePicker end = (TimePicker) set.findViewById(R.id.nosend_endtime);
		assertEquals("22:0 7:30", start.getHour() + ":" + start.getMinute() + " " + end.getHour() + ":"
				+ end.getMinute());
		end.setMinute(45);
		click(set, R.id.setnosendsms_sumbit);
		WmConfig c = DBUtil.getConfig(app());
		assertEquals("22:0 7:45", c.getSendbeginhour() + ":" + c.getSendbeginmins() + " "
				+ c.getSendendhour() + ":" + c.getSendendmins());
		assertEquals("22:0—7:45之间不发送挂机短信", shown(home, R.id.sms_nosendtime));
	}

	@Test
	public void repeatCycleSpinnerShowsAndStoresTheCycle() {
		DBUtil.updateSendCycle(app(), 3);
		Activity home = tab(R.id.sms_layout);
		Spinner cycle = (Spinner) home.findViewById(R.id.sms_sendcycle);
		assertEquals("3天内不重复发送", cycle.getSelectedItem());
		assertEquals(3, DBUtil.getConfig(app()).getSendcycle());
		cycle.setSelection(3);
		idle();
		assertEquals(4, DBUtil.getConfig(app()).getSendcycle());
	}

	@Test
	public void settingsSwitchesAreStored() {
		Activity home = tab(R.id.user_layout);
		click(home, R.id.user_setting);
		SettingActivity s = AppHarness.next(home, SettingActivity.class);
		switches(s, "1101");
		click(s, R.id.sendsmshc);
		switches(s, "1111");
		click(s, R.id.autosendsmsmasterswitch);
		switches(s, "0000");
		click(s, R.id.sendsmshc);
		switches(s, "1010"); // the master comes on with only the ticked type

		click(s, R.id.sendsmsmode);
		assertEquals("wg", DBUtil.getConfig(app()).getSendtype());
		click(s, R.id.sendsmstostranger);
		assertEquals(1, DBUtil.getConfig(app()).getTostranger());
		click(s, R.id.autosendsmsrandom);
		assertEquals(0, DBUtil.getConfig(app()).getSendrandom());
		click(s, R.id.sendsmsmode);
		assertEquals("bj", DBUtil.getConfig(app()).getSendtype());
	}

	@Test
	public void clearingCallTypesTurnsTheMasterOffOnlyAfterTheLast() {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(s, R.id.sendsmshr);
		switches(s, "1001");
		click(s, R.id.sendsmswj);
		switches(s, "0000");
	}

	@Test
	public void reopenedSettingsShowTheStoredStatesUnchanged() {
		DBUtil.setSendHR(app(), 0);
		DBUtil.setSendHC(app(), 1);
		DBUtil.setSendWJ(app(), 0);
		DBUtil.setSendMode(app(), "wg");
		DBUtil.updateToStranger(app(), 1);
		DBUtil.updateSendRandom(app(), 0);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		switches(s, "1010");
		assertTrue(checked(s, R.id.sendsmsmode) && checked(s, R.id.sendsmstostranger));
		assertFalse(checked(s, R.id.autosendsmsrandom));
		WmConfig c = DBUtil.getConfig(app());
		assertEquals("wg 1 0", c.getSendtype() + " " + c.getTostranger() + " " + c.getSendrandom());
	}
}
