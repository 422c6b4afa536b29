/*
 * Drives the account screens through Robolectric against the harness's server and checks the
 * outcome both on screen and on the server, calling HttpUtil directly to set up or inspect
 * accounts. The static helpers open a fully set-up activity, type into and read its text fields,
 * and wait: toast and settle poll with waitFor for results that arrive later. Checks made with
 * getTextOfLatestToast right after a click expect the screen to answer at once. code() requests a
 * verification code and reads it back from the messages the server recorded for that number.
 */
package cn.dorrario.hangSms;

import static cn.dorrario.hangSms.AppHarness.app;
import static cn.dorrario.hangSms.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.WmUser;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.ChangePassActivity;
import cn.dorrario.hangSms.gui.ChangeUserInfoActivity;
import cn.dorrario.hangSms.gui.LoginActivity;
import cn.dorrario.hangSms.gui.RegisterActivity;
import cn.dorrario.hangSms.gui.RetrievePasswordActivity;
import cn.dorrario.hangSms.gui.SuggestActivity;
import cn.dorrario.hangSms.gui.UserInfoActivity;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;
import cn.dorrario.hangSms.viewpager.MainActivity;

import com.talmevan.gjdxmobile.R;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, password, profile and feedback screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {
	/**
	 * PHONE is the number under test; OTHER is either already registered or the wrong number a
	 * code is submitted under.
	 */
	static final String PHONE = "13800000001", OTHER = "13900000002";

	/**
	 * setup() creates, starts and resumes the activity, so its views exist and its onCreate work
	 * has begun.
	 */
	static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Polls until the newest toast has exactly this text.
	 */
	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the progress dialog of the latest request has closed. */
	static void settle() {
		// Takes the dialog shown at call time; with none, it returns at once.
		Dialog d = ShadowDialog.getLatestDialog();
		waitFor(() -> d == null || !d.isShowing());
	}

	/**
	 * Login succeeds when the server's code is above 0, as HttpUtil.login documents.
	 */
	static boolean logsIn(String user, String pwd) {
		return (Integer) HttpUtil.login(user, pwd).get(0) > 0;
	}

	/** Asks the screen for a code to the number; the code the server texted. */
	String code(Activity a, String phone) {
		type(a, R.id.reg_username, phone);
		a.findViewById(R.id.reg_getsmsauthcode).performClick();
		toast("验证码发送成功");
		// The newest message the server recorded for the number; cutting the fixed prefix leaves
		// just the code.
		List<String> sms = server.messagesTo(phone);
		return sms.get(sms.size() - 1).replace("验证码 ", "");
	}

	/**
	 * Fills code, password and repeat and presses register; the password retrieval screen uses the
	 * same field ids.
	 */
	static void submitCode(Activity a, String code, String pwd, String repeat) {
		type(a, R.id.reg_authcode, code);
		type(a, R.id.reg_password, pwd);
		type(a, R.id.reg_repass, repeat);
		a.findViewById(R.id.reg_register).performClick();
	}

	static void changePass(Activity a, String old, String pwd, String repeat) {
		type(a, R.id.changepass_oldpass, old);
		type(a, R.id.changepass_newpass, pwd);
		type(a, R.id.changepass_renewpass, repeat);
		a.findViewById(R.id.changepass_submit).performClick();
	}

	@Test
	public void registerWithTheTextedCodeHandsTheNameToLogin() {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.txtRegUser).performClick();
		RegisterActivity reg = AppHarness.next(login, RegisterActivity.class);
		String code = code(reg, PHONE);
		assertTrue(code.matches("\\d{6}"));

		// A wrong code that cannot match by chance: if the real code is 123456, 654321 is used
		// instead, otherwise 123456.
		submitCode(reg, code.equals("123456") ? "654321" : "123456", "pw1", "pw1");
		assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
		// The rejected attempt must not have created the account.
		assertFalse(logsIn(PHONE, "pw1"));
		type(reg, R.id.reg_username, OTHER); // the code was texted to PHONE
		// Cleared so the next assertion cannot pass on the earlier toast of the same text.
		ShadowToast.reset();
		submitCode(reg, code, "pw1", "pw1");
		assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
		// Waits out any request the attempt started before checking that OTHER has no account.
		settle();
		assertFalse(logsIn(OTHER, "pw1"));
		type(reg, R.id.reg_username, PHONE);

		submitCode(reg, code, "pw1", "pw1");
		waitFor(reg::isFinishing);
		assertTrue(logsIn(PHONE, "pw1"));
		// Hands the register screen's result back to login by hand; login then fills its name
		// field with the new number.
		shadowOf(login).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(),
				shadowOf(reg).getResultIntent());
		assertEquals(PHONE, shown(login, R.id.txtUserName));
	}

	@Test
	public void codeRequestRules() {
		// Makes OTHER an existing account, so a code request for it is refused.
		HttpUtil.register(OTHER, "pw");
		RegisterActivity reg = open(RegisterActivity.class);
		type(reg, R.id.reg_username, PHONE);
		reg.findViewById(R.id.reg_register).performClick();
		assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());

		// Seven digits, rejected on the phone as not a phone number.
		type(reg, R.id.reg_username, "1380000");
		reg.findViewById(R.id.reg_getsmsauthcode).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

		type(reg, R.id.reg_username, OTHER);
		reg.findViewById(R.id.reg_getsmsauthcode).performClick();
		// The refusal arrives after a request, and no message goes out.
		toast("该手机号已注册");
		assertTrue(server.messagesTo(OTHER).isEmpty());

		type(reg, R.id.reg_username, PHONE);
		reg.findViewById(R.id.reg_getsmsauthcode).performClick();
		// The 60-second wait started by the OTHER request also blocks PHONE, and no message is
		// sent.
		assertEquals("请60s后再点击获取验证码", ShadowToast.getTextOfLatestToast());
		assertTrue(server.messagesTo(PHONE).isEmpty());
	}

	@Test
	public void retrievedPasswordReplacesTheOld() {
		// Creates the account directly on the server with the password old.
		HttpUtil.register(PHONE, "old");
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.txtGetPWD).performClick();
		RetrievePasswordActivity get = AppHarness.next(login, RetrievePasswordActivity.class);
		String code = code(get, PHONE);
		// A code texted to PHONE is refused under OTHER here too.
		type(get, R.id.reg_username, OTHER);
		submitCode(get, code, "new1", "new1");
		assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
		type(get, R.id.reg_username, PHONE);

		submitCode(get, code, "new1", "new2");
		assertEquals("两次密码输入不一致，请检查后重新输入", ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn(PHONE, "old"));

		submitCode(get, code, "new1", "new1");
		waitFor(get::isFinishing);
		assertFalse(logsIn(PHONE, "old"));
		// Success opens the login screen, where the new password logs in and starts MainActivity.
		LoginActivity again = AppHarness.next(get, LoginActivity.class);
		type(again, R.id.txtUserName, PHONE);
		type(again, R.id.txtPassword, "new1");
		again.findViewById(R.id.btnSubmit).performClick();
		waitFor(again::isFinishing);
		assertEquals(MainActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changePasswordChecksTheOldOneThenLogsOut() {
		// Afterwards the phone holds old as PHONE's password and is marked logged in, as
		// staleStoredPasswordChangesNothing asserts.
		AppHarness.loggedIn(PHONE, "old");
		ChangePassActivity change = open(ChangePassActivity.class);
		// A wrong old password is refused at once, without waiting, and the server keeps old.
		changePass(change, "bad", "new1", "new1");
		assertEquals("原密码输入错误", ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn(PHONE, "old"));

		changePass(change, "old", "new1", "new1");
		waitFor(change::isFinishing);
		assertTrue(logsIn(PHONE, "new1"));
		assertFalse(logsIn(PHONE, "old"));
		// Success changes the password on the server and on the phone, clears the login flag and
		// opens login.
		assertEquals("new1", DBUtil.getLoginUserPassWord(app(), PHONE));
		assertFalse(ConfigUtil.getIsLogin(app()));
		AppHarness.next(change, LoginActivity.class);
	}

	@Test
	public void changePasswordLocalRules() {
		AppHarness.loggedIn(PHONE, "old");
		ChangePassActivity change = open(ChangePassActivity.class);
		// Both rules answer at once, leave the server's password as it was and open no screen.
		changePass(change, "old", "old", "old");
		assertEquals("新密码不能和原密码一样", ShadowToast.getTextOfLatestToast());
		changePass(change, "old", "new1", "new2");
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn(PHONE, "old"));
		assertNull(shadowOf(change).getNextStartedActivity());
	}

	/** The password on the phone is out of date: the server refuses and nothing changes. */
	@Test
	public void staleStoredPasswordChangesNothing() {
		AppHarness.loggedIn(PHONE, "old");
		// Changes the server's password behind the app's back, so the stored old no longer
		// matches.
		HttpUtil.changepass(PHONE, "old", "elsewhere");
		ChangePassActivity change = open(ChangePassActivity.class);
		changePass(change, "old", "new1", "new1");
		// The server's refusal arrives later, so the test waits for its toast; the screen stays
		// open and the stored password and login flag are untouched.
		toast("用户名或密码错误");
		assertFalse(change.isFinishing());
		assertEquals("old", DBUtil.getLoginUserPassWord(app(), PHONE));
		assertTrue(ConfigUtil.getIsLogin(app()));

		// The profile change is refused for the same reason and nothing is stored on the phone.
		ChangeUserInfoActivity info = open(ChangeUserInfoActivity.class);
		type(info, R.id.changeuserinfo_truename, "Li Si");
		info.findViewById(R.id.changeuserinfo_submit).performClick();
		settle();
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
		assertNull(DBUtil.getUserInfo(app()).getTruename());
	}

	@Test
	public void refreshShowsAndStoresTheServersDetails() {
		AppHarness.loggedIn(PHONE, "pw");
		UserInfoActivity info = open(UserInfoActivity.class);
		// Opening the screen fetches and stores the profile; waiting for a user id makes sure that
		// fetch has finished.
		waitFor(() -> DBUtil.getUserInfo(app()).getUserid() > 0);
		// Changes the profile on the server only, so the new values can reach the screen only
		// through the refresh.
		HttpUtil.changeuserinfo(PHONE, "pw", "张三", "zs@example.com", "商启科技");
		info.findViewById(R.id.userinfo_refresh).performClick();
		waitFor(() -> shown(info, R.id.userinfo_truename).equals("张三"));
		assertEquals("zs@example.com", shown(info, R.id.userinfo_email));
		assertEquals("商启科技", shown(info, R.id.userinfo_company));
		assertEquals(PHONE, shown(info, R.id.userinfo_username));
		WmUser stored = DBUtil.getUserInfo(app());
		assertEquals("张三", stored.getTruename());
		assertEquals("zs@example.com", stored.getEmail());
		assertEquals("商启科技", stored.getCompany());
	}

	@Test
	public void changedUserInfoIsSavedOnServerAndPhone() {
		AppHarness.loggedIn(PHONE, "pw");
		ChangeUserInfoActivity change = open(ChangeUserInfoActivity.class);
		type(change, R.id.changeuserinfo_truename, "Li Si");
		type(change, R.id.changeuserinfo_email, "ls@example.com");
		type(change, R.id.changeuserinfo_company, "Shangqi");
		change.findViewById(R.id.changeuserinfo_submit).performClick();
		// Closing the screen means the save finished; the server then returns the new values, and
		// a freshly opened screen shows them too.
		waitFor(change::isFinishing);
		WmUser remote = HttpUtil.getuserinfo(PHONE, "pw");
		assertEquals("Li Si", remote.getTruename());
		assertEquals("ls@example.com", remote.getEmail());
		assertEquals("Shangqi", remote.getCompany());
		ChangeUserInfoActivity again = open(ChangeUserInfoActivity.class);
		assertEquals("Li Si", shown(again, R.id.changeuserinfo_truename));
		assertEquals("ls@example.com", shown(again, R.id.changeuserinfo_email));
		assertEquals("Shangqi", shown(again, R.id.changeuserinfo_company));
	}

	@Test
	public void suggestionReachesTheServer() {
		AppHarness.loggedIn(PHONE, "pw");
		SuggestActivity suggest = open(SuggestActivity.class);
		type(suggest, R.id.suggest_edittext, " please add timed sending ");
		suggest.findViewById(R.id.suggest_sumbit).performClick();
		waitFor(suggest::isFinishing);
		// The server receives the text trimmed of its surrounding spaces.
		assertEquals(List.of("please add timed sending"), server.suggestions());
		assertEquals("提交成功，感谢支持！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptySuggestionSendsNothing() {
		AppHarness.loggedIn(PHONE, "pw");
		SuggestActivity suggest = open(SuggestActivity.class);
		type(suggest, R.id.suggest_edittext, "   ");
		suggest.findViewById(R.id.suggest_sumbit).performClick();
		// Whitespace-only text closes the screen at once, and nothing reaches the server.
		assertTrue(suggest.isFinishing());
		assertTrue(server.suggestions().isEmpty());
	}

	@Test
	public void withoutTheServerLoginAndCodesFail() {
		// With the server stopped every request fails, which HttpUtil reports as code -1 with its
		// connection-failure message.
		server.stop();
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.txtUserName, PHONE);
		type(login, R.id.txtPassword, "pw");
		login.findViewById(R.id.btnSubmit).performClick();
		// The login screen shows that message and stays open, starts nothing and sets no login
		// flag.
		toast("连接服务器失败");
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(ConfigUtil.getIsLogin(app()));

		// The code screen reports its own failure text instead.
		RegisterActivity reg = open(RegisterActivity.class);
		type(reg, R.id.reg_username, PHONE);
		reg.findViewById(R.id.reg_getsmsauthcode).performClick();
		toast("获取验证码失败，请稍候重试");
	}
}
