/*
 * Base for the Robolectric tests. Before each test it drops the cached database helper and starts
 * a gateway server on a free port, whose address it publishes through the hangsms.server system
 * property; after the test it stops that server. Its static helpers log an account in, poll the
 * main looper until worker threads finish or a condition holds, launch the activity another one
 * requested, and gather the visible text of a view tree. Subclasses call loggedIn from their own
 * setup, so the registration reaches the server that this setup has just started.
 */
package cn.dorrario.hangSms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.db.DatabaseHelper;
import cn.dorrario.hangSms.util.ConfigUtil;
import cn.dorrario.hangSms.util.HttpUtil;

import gateway.GatewayServer;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the tests: a fresh database, the server stand-in, waiting for worker threads.
 * A test class that extends it gets a fresh database and a running server stand-in in each test
 * (its own @Before runs after this one's).
 */
public abstract class AppHarness {
	/**
	 * Replaced in every test by freshAppAndServer; subclasses credit accounts and read delivered
	 * messages through it.
	 */
	protected GatewayServer server;

	@Before
	public void freshAppAndServer() throws Exception {
		// Runs first so that the server start and any subclass setup never see a helper left from
		// the previous test.
		freshDatabase();
		server = startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * DatabaseHelper keeps its first instance for the life of the process, and Robolectric keeps
	 * the class between tests; each test starts from a new helper on its own new database file.
	 */
	public static void freshDatabase() throws Exception {
		// The field is private and static, hence reflection; closing before nulling releases the
		// previous test's connection.
		Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		DatabaseHelper old = (DatabaseHelper) instance.get(null);
		if (old != null) {
			old.close();
		}
		instance.set(null, null);
	}

	/** Starts the server stand-in on a free port and points the app at it. */
	public static GatewayServer startServer() {
		// The port the server actually took is read back through port(), so the URL below always
		// matches it.
		GatewayServer server = GatewayServer.start(0);
		System.setProperty("hangsms.server", "http://127.0.0.1:" + server.port());
		return server;
	}

	/** An account on the server, logged in on the phone as LoginActivity leaves it. */
	public static void loggedIn(String user, String pwd) {
		// The account is registered on the server first; the phone's user table is then cleared
		// and refilled, and the config flags mark the user as logged in.
		HttpUtil.register(user, pwd);
		DBUtil.deleteUser(app());
		DBUtil.insertUser(app(), user, pwd);
		ConfigUtil.setLoginUser(app(), user);
		ConfigUtil.setLogin(app());
	}

	/** Runs the main looper until the condition holds, while worker threads do their part. */
	public static void waitFor(BooleanSupplier condition) {
		// A 10-second budget. Each round drains queued main-thread work, checks the condition,
		// then sleeps 20 ms so background threads can post more; a condition that turns true after
		// about 300 ms takes some 15 rounds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked only after the condition, so a condition that holds on the final round still
			// passes.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the worker threads the screens started ("Thread-N") have ended. */
	public static void settle(Set<Thread> before) {
		// Counts only threads that are alive, carry the default "Thread-" name prefix and are
		// absent from the caller's snapshot; runner threads and those already running before the
		// snapshot never hold it up.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
				t -> t.isAlive() && t.getName().startsWith("Thread-") && !before.contains(t)));
	}

	/** Starts the activity that the given one asked for, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the pending start intent; the asserts fail when nothing was started or when
		// another class was, and the message names the component that was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup() runs create, start and resume; the returned controller lets a test drive later
		// lifecycle steps itself.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** All the words a view tree shows. */
	public static String text(View view) {
		StringBuilder all = new StringBuilder();
		// EditTexts and Buttons are TextViews too, so their text is included; isShown also checks
		// the ancestors, so children of a hidden group add nothing.
		if (view instanceof TextView && view.isShown()) {
			all.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				all.append(text(group.getChildAt(i)));
			}
		}
		return all.toString();
	}
}
