/*
 * Stores itself in a static field when the application is created.
 */
package cn.dorrario.hangSms.util;

import android.app.Application;

/**
 * The application object; getInstance hands it to code that has no context of its own.
 */
public class ContextUtil extends Application {
	private static ContextUtil instance;

	/**
	 * Returns null if called before onCreate has run.
	 */
	public static ContextUtil getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
