/*
 * An immutable blacklist entry: number, display name and its source code; the constructor without
 * an id leaves id at 0.
 */
package cn.dorrario.hangSms.bean;

/**
 * 黑名单；blackfrom 1 为手动添加，2 为从联系人选取
 */
public class WmBlack {
	private int id;
	private String phone;
	private String displayname;
	private int blackfrom;

	public WmBlack(int id, String phone, String displayname, int blackfrom) {
		this.id = id;
		this.phone = phone;
		this.displayname = displayname;
		this.blackfrom = blackfrom;
	}

	public WmBlack(String phone, String displayname, int blackfrom) {
		this.phone = phone;
		this.displayname = displayname;
		this.blackfrom = blackfrom;
	}

	public String getPhone() {
		return phone;
	}

	public String getDisplayname() {
		return displayname;
	}

	public int getBlackfrom() {
		return blackfrom;
	}
}
