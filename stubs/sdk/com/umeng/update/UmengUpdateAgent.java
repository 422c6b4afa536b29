/*
 * Stand-in for Umeng's update SDK (com.umeng.update), which can't be had here. It has only the
 * members the app calls, and its update check never finds an update, so it shows no dialog and
 * never calls the dialog listener.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
	}

	/** Checks for an update; there is none. */
	public static void update(Context context) {
	}

	/** Checks for an update at the user's request; there is none. */
	public static void forceUpdate(Context context) {
	}
}
