package cn.dorrario.hangSms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn test -Dtest=StartApp): the server stand-in starts, then
 * Robolectric launches the manifest's launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		GatewayServer server = AppHarness.startServer();
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();
			System.out.println("Server stand-in on " + System.getProperty("hangsms.server"));
			System.out.println("Started " + activity.getClass().getName() + ", showing:");
			System.out.println(AppHarness.text(activity.getWindow().getDecorView()));
		} finally {
			server.stop();
		}
	}
}
