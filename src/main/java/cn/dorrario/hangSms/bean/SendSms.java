/*
 * An immutable record of one sent message: number, content, group name, a status code and the send
 * time as a long; the constructor without an id leaves id at 0.
 */
package cn.dorrario.hangSms.bean;

/**
 * 短信发送记录
 */
public class SendSms {
	private int id;
	private String phone;
	private String content;
	private String groupname;
	private int status;
	private long sendtime;

	public SendSms(int id, String phone, String content, String groupname, int status, long sendtime) {
		this.id = id;
		this.phone = phone;
		this.content = content;
		this.groupname = groupname;
		this.status = status;
		this.sendtime = sendtime;
	}

	public SendSms(String phone, String content, String groupname, int status, long sendtime) {
		this.phone = phone;
		this.content = content;
		this.groupname = groupname;
		this.status = status;
		this.sendtime = sendtime;
	}

	public int getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	public String getContent() {
		return content;
	}

	public String getGroupname() {
		return groupname;
	}

	public int getStatus() {
		return status;
	}

	public long getSendtime() {
		return sendtime;
	}
}
