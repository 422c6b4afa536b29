/*
 * Reads and writes a few app settings in the private SharedPreferences file "config": an exit
 * flag, a balance, the login user name, a login flag and an MD5 string, plus a phone-number format
 * check that uses no storage. Each setter commits synchronously, so a getter called afterwards
 * sees the new value. Getters fall back to false, 0 or the empty string when a key has never been
 * written.
 */
package cn.dorrario.hangSms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigUtil {

	public static void setExit(Context context, boolean isexit) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("isexit", isexit);
		// commit blocks until the write finishes; its success result is ignored here.
		editor.commit();
	}
	
	public static boolean getExit(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean isexit = sp.getBoolean("isexit", false);
		return isexit;
	}

	public static void setBalance(Context context, int balance) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("balance", balance);
		editor.commit();
	}
	
	public static int getBalance(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int balance = sp.getInt("balance", 0);
		return balance;
	}
	
	public static void setLoginUser(Context context, String username) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("username", username);
		editor.commit();
	}
	
	public static String getLoginUser(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		return username;
	}

	public static void setLogin(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("islogin", true);
		editor.commit();
	}
	/**
	 * Clears only the login flag; the stored username remains until setLoginUser overwrites it.
	 */
	public static void setLogout(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("islogin", false);
		editor.commit();
	}
	
	public static boolean getIsLogin(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean islogin = sp.getBoolean("islogin", false);
		return islogin;
	}

	public static boolean isMobileNO(String mobiles) {
		// Requires exactly eleven digits with a leading 1, e.g. "13812345678" matches while
		// "23812345678" or a ten-digit number does not.
		Pattern p = Pattern.compile("^(1[0-9][0-9])\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	
	public static String getMd5(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String md5 = sp.getString("md5", "");
		// Upper-cased on read as well as on write, so a value is returned upper-cased however it
		// was stored.
		return md5.toUpperCase();
	}
	
	public static void setMd5(Context context, String md5) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		md5 = md5.toUpperCase();
		Editor editor = sp.edit();
		editor.putString("md5", md5);
		editor.commit();
	}

}
