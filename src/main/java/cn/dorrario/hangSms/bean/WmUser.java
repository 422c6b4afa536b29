/*
 * An immutable account snapshot: login name and password together with the server's user id and
 * the profile fields, all fixed by the constructor.
 */
package cn.dorrario.hangSms.bean;

/**
 * 登录用户及其资料
 */
public class WmUser {
	private String username;
	private String password;
	private int userid;
	private String truename;
	private String email;
	private String company;

	public WmUser(String username, String password, int userid, String truename, String email,
			String company) {
		this.username = username;
		// Kept exactly as passed in; HttpUtil.getuserinfo passes the caller's password here, not
		// anything read from the server.
		this.password = password;
		this.userid = userid;
		this.truename = truename;
		this.email = email;
		this.company = company;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public int getUserid() {
		return userid;
	}

	public String getTruename() {
		return truename;
	}

	public String getEmail() {
		return email;
	}

	public String getCompany() {
		return company;
	}
}
