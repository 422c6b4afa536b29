/*
 * These tests drive the login screen the way the launcher does, through the package's launch
 * intent, and check where it goes next. Each test first prepares the state: a stored login in
 * ConfigUtil or an account registered with HttpUtil. It then builds the screen, fills the user and
 * password fields and clicks submit. The answer to a login arrives asynchronously, so the tests
 * that talk to the server poll with AppHarness.waitFor before reading the next started activity,
 * the latest toast or the stored login values.
 */
package cn.dorrario.hangSms;

import static cn.dorrario.hangSms.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.LoginActivity;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;
import cn.dorrario.hangSms.viewpager.MainActivity;

import com.talmevan.gjdxmobile.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher and logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {

	/**
	 * Fails early if the manifest's launcher entry stops being LoginActivity, and builds the
	 * screen from that same intent; setup() takes it through create, start and resume.
	 */
	private LoginActivity launch() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	/**
	 * performClick runs the submit listener directly, so these tests see what the click handler
	 * does with the two field values.
	 */
	private void submit(Activity login, String user, String pwd) {
		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(pwd);
		login.findViewById(R.id.btnSubmit).performClick();
	}

	@Test
	public void storedLoginGoesStraightToMain() {
		// The login must be stored before launch, because the screen decides on creation whether
		// to skip straight to the main screen.
		ConfigUtil.setLogin(app());
		LoginActivity login = launch();
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Finishing proves the login screen left itself instead of staying under the main screen.
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyNameOrPasswordSendsNothing() {
		LoginActivity login = launch();
		submit(login, "13800000001", "");
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// Nothing was saved: the stored user is still what a fresh install reads.
		assertEquals("", ConfigUtil.getLoginUser(app()));
	}

	@Test
	public void goodPasswordLogsInAndStoresTheUser() {
		// The account has to exist on the server before the screen sends it, or the good password
		// would be refused too.
		HttpUtil.register("13800000001", "secret");
		LoginActivity login = launch();
		submit(login, "13800000001", "secret");
		// Finishing is the last visible step of a successful login, so the started activity and
		// the stored values below are read only after it.
		AppHarness.waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("13800000001", ConfigUtil.getLoginUser(app()));
		assertEquals("secret", DBUtil.getLoginUserPassWord(app(), "13800000001"));
		assertTrue(ConfigUtil.getIsLogin(app()));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		HttpUtil.register("13800000001", "secret");
		LoginActivity login = launch();
		submit(login, "13800000001", "wrong");
		// The toast is the only sign the refusal has arrived; after it, no screen may have been
		// started and the login flag must still be off.
		AppHarness.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!ConfigUtil.getIsLogin(app()));
	}
}
