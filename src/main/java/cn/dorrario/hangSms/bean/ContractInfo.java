/*
 * A mutable contact record filled through setters; name, number, source and the tick flag start as
 * null, null, 0 and false until set.
 */
package cn.dorrario.hangSms.bean;

import java.io.Serializable;

/**
 * 联系人；from 记录来源（SIM 卡或手机），isselect 记录是否勾选。经 Intent 传递，故可序列化。
 */
public class ContractInfo implements Serializable {
	/**
	 * Declared explicitly so the serialized form does not depend on a version id computed from the
	 * class.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String phoneNumber;
	private int from;
	private boolean isselect;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public boolean isIsselect() {
		return isselect;
	}

	public void setIsselect(boolean isselect) {
		this.isselect = isselect;
	}
}
