/*
 * Every public method funnels through post, which returns the parsed answer or null, and then
 * through result, array or a direct field read to reach the shape its callers expect. Because a
 * missing answer becomes code -1, each caller's success test reads a lost connection as failure.
 * Each call opens and closes its own connection and keeps no state between calls.
 */
package cn.dorrario.hangSms.util;

import cn.dorrario.hangSms.bean.Notice;
import cn.dorrario.hangSms.bean.PackageList;
import cn.dorrario.hangSms.bean.PayRecord;
import cn.dorrario.hangSms.bean.WmUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls the SMS-gateway account server. Each call is POST {base}/api/{method} with form-encoded
 * UTF-8 parameters, answered by JSON {"code":..,"msg":..} plus "data" where needed. The base is
 * the system property "hangsms.server" (default http://127.0.0.1:8080), read at each call.
 * Nothing here throws: a failed request gives the value its callers read as failure.
 */
public class HttpUtil {
	/**
	 * The msg that result reports when no answer came; the login screen shows it as its toast, as
	 * the account test expects.
	 */
	private static final String FAIL_MSG = "连接服务器失败";

	private HttpUtil() {
	}

	/**
	 * Posts the name/value pairs to the method; the parsed answer, or null when there is no
	 * server, the status is not 200 or the answer is not JSON with a "code".
	 */
	private static JSONObject post(String method, Object... params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			// Reads params as name, value pairs; a trailing name without a value is skipped by the
			// i + 1 bound. Example: ("user", "a b", "pwd", null) gives user=a+b&pwd=, since null
			// becomes "" and URLEncoder turns the space into '+'. Names are appended unencoded.
			for (int i = 0; i + 1 < params.length; i += 2) {
				Object value = params[i + 1] == null ? "" : params[i + 1];
				form.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
			String base = System.getProperty("hangsms.server", "http://127.0.0.1:8080");
			conn = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/api/" + method)
					.openConnection();
			conn.setRequestMethod("POST");
			// Timeouts in milliseconds, 5 s to connect and 10 s per read; either one ends in the
			// catch with a null result.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body is written and closed before getResponseCode, which sends the request and
			// waits for the status.
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 counts as no answer, even if it carries a JSON body.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// A JSON object without "code" is treated like no answer; text that is not a JSON
			// object throws and ends in the catch.
			return json.has("code") ? json : null;
		} catch (Exception e) {
			// Every failure, from a bad URL to a parse error, becomes null here.
			return null;
		} finally {
			// Runs on every path, including the early return for a non-200 status.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** [Integer code, String msg] of the answer; [-1, 连接服务器失败] without one. */
	private static List<Object> result(JSONObject json) {
		List<Object> list = new ArrayList<Object>();
		list.add(json == null ? -1 : json.optInt("code", -1));
		list.add(json == null ? FAIL_MSG : json.optString("msg", ""));
		return list;
	}

	/** The "data" array of a successful (code 0) answer, else an empty one. */
	private static JSONArray array(JSONObject json) {
		// Any code other than 0, or a missing or non-array "data", gives an empty array, so the
		// list builders return an empty list rather than null.
		JSONArray data = json != null && json.optInt("code", -1) == 0 ? json.optJSONArray("data") : null;
		return data != null ? data : new JSONArray();
	}

	/** 登录：code > 0 成功 */
	public static List<Object> login(String user, String pwd) {
		// The -1 that result gives on failure is below every success value these methods use
		// (above 0, 0, 1, or 0 and up), so no caller mistakes a lost connection for success.
		return result(post("login", "user", user, "pwd", pwd));
	}

	/** 注册：code 0 成功 */
	public static List<Object> register(String username, String password) {
		return result(post("register", "user", username, "pwd", password));
	}

	/** 修改密码：code 0 成功 */
	public static List<Object> changepass(String user, String oldpwd, String newpwd) {
		return result(post("changepass", "user", user, "pwd", oldpwd, "newpwd", newpwd));
	}

	/** 修改资料：code 0 成功 */
	public static List<Object> changeuserinfo(String user, String pwd, String truename,
			String email, String company) {
		return result(post("changeuserinfo", "user", user, "pwd", pwd, "truename", truename,
				"email", email, "company", company));
	}

	/** 发送验证码（type 1 注册，2 找回密码）：code 1 成功 */
	public static List<Object> sendAuthCode(String phone, String code, String md5, int type) {
		return result(post("sendauthcode", "phone", phone, "code", code, "md5", md5, "type", type));
	}

	/** 余额：code 为余额条数，负数失败 */
	public static List<Object> getbalance(String user, String pwd) {
		return result(post("getbalance", "user", user, "pwd", pwd));
	}

	/** 网关发送，phones 以逗号分隔：code > 0 成功（扣费条数） */
	public static List<Object> sendWGsms(String user, String pwd, String phones, String content,
			int type) {
		return result(post("sendwgsms", "user", user, "pwd", pwd, "phones", phones,
				"content", content, "type", type));
	}

	/** 下单：code 0 时 msg 为交给支付宝的订单串 */
	public static List<Object> getpayinfo(String user, String pwd, String subject, String body,
			String totalfee, int packageID, int packageCount) {
		return result(post("getpayinfo", "user", user, "pwd", pwd, "subject", subject,
				"body", body, "totalfee", totalfee, "packageid", packageID,
				"packagecount", packageCount));
	}

	/** 单价说明：code 0 时 msg 为价格文字 */
	public static List<Object> getprice(String user, String pwd) {
		return result(post("getprice", "user", user, "pwd", pwd));
	}

	/** 验证码密钥，失败为 "" */
	public static String getkey() {
		JSONObject json = post("getkey");
		// "data" is read as a string here; any code other than 0 gives "".
		return json != null && json.optInt("code", -1) == 0 ? json.optString("data", "") : "";
	}

	/** 用户资料，失败为 null */
	public static WmUser getuserinfo(String username, String password) {
		JSONObject json = post("getuserinfo", "user", username, "pwd", password);
		// Missing fields fall back to 0 for userid and "" for the text fields, and a missing
		// username to the one asked for.
		JSONObject d = json != null && json.optInt("code", -1) == 0 ? json.optJSONObject("data") : null;
		if (d == null) {
			return null;
		}
		return new WmUser(d.optString("username", username), password, d.optInt("userid"),
				d.optString("truename"), d.optString("email"), d.optString("company"));
	}

	/** 意见反馈：服务器的 code，失败为 -1 */
	public static int sendsuggest(String user, String pwd, String content) {
		JSONObject json = post("sendsuggest", "user", user, "pwd", pwd, "content", content);
		return json == null ? -1 : json.optInt("code", -1);
	}

	/** 服务公告，失败为空表 */
	public static List<Notice> getNetNotice(String user, String pwd) {
		JSONArray data = array(post("getnetnotice", "user", user, "pwd", pwd));
		List<Notice> list = new ArrayList<Notice>();
		for (int i = 0; i < data.length(); i++) {
			// Entries that are not objects are skipped; the id is always 0 because none is read
			// from the answer.
			JSONObject o = data.optJSONObject(i);
			if (o != null) {
				list.add(new Notice(0, o.optInt("serviceid"), o.optString("title"),
						o.optString("url"), o.optLong("createtime")));
			}
		}
		return list;
	}

	/** 充值套餐，失败为空表 */
	public static List<PackageList> getGetPackageList(String user, String pwd) {
		JSONArray data = array(post("getpackagelist", "user", user, "pwd", pwd));
		List<PackageList> list = new ArrayList<PackageList>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.optJSONObject(i);
			if (o != null) {
				// price is parsed as a double and narrowed to float; a missing price gives 0.
				list.add(new PackageList(o.optInt("packageid"), o.optString("name"),
						o.optInt("count"), (float) o.optDouble("price", 0), o.optString("memo")));
			}
		}
		return list;
	}

	/** 支付记录，失败为空表 */
	public static List<PayRecord> getpayrecord(String user, String pwd) {
		JSONArray data = array(post("getpayrecord", "user", user, "pwd", pwd));
		List<PayRecord> list = new ArrayList<PayRecord>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.optJSONObject(i);
			if (o != null) {
				list.add(new PayRecord(o.optInt("orderid"), o.optString("subject"),
						o.optString("tradeno"), o.optString("orderstate"),
						o.optDouble("ordertotal", 0), o.optString("createdate")));
			}
		}
		return list;
	}
}
