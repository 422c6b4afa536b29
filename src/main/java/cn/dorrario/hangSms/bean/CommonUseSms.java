/*
 * Holds one saved message text with its creation time and a selection flag that exists only in
 * memory; the constructor without an id leaves id at 0.
 */
package cn.dorrario.hangSms.bean;

/**
 * 常用短信
 */
public class CommonUseSms {
	private int id;
	private String smscontent;
	private long createtime;
	/**
	 * False until setIschoice is called; neither constructor sets it.
	 */
	private boolean ischoice;

	public CommonUseSms(int id, String smscontent, long createtime) {
		this.id = id;
		this.smscontent = smscontent;
		this.createtime = createtime;
	}

	public CommonUseSms(String smscontent, long createtime) {
		this.smscontent = smscontent;
		this.createtime = createtime;
	}

	public int getId() {
		return id;
	}

	public String getSmscontent() {
		return smscontent;
	}

	public long getCreatetime() {
		return createtime;
	}

	public boolean isIschoice() {
		return ischoice;
	}

	public void setIschoice(boolean ischoice) {
		this.ischoice = ischoice;
	}
}
