/*
 * Stand-in for Umeng's update SDK (com.umeng.update): the listener for the buttons of its update
 * dialog, which the stand-in never shows.
 */
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
