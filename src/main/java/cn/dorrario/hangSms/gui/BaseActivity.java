/*
 * Adds toast helpers and a log tag to Activity for its subclasses; both toasts use the activity
 * itself as their context.
 */
package cn.dorrario.hangSms.gui;

import android.app.Activity;
import android.widget.Toast;

/**
 * Parent of the app's screens: a log tag named after the screen and short and long toasts.
 */
public class BaseActivity extends Activity {
	/**
	 * getClass() returns the runtime subclass, so the tag reads e.g. "LoginActivity", not
	 * "BaseActivity".
	 */
	protected String TAG = getClass().getSimpleName();

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
