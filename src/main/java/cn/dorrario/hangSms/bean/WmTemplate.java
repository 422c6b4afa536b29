/*
 * Holds one message template: its type, content text, sign text, a default flag and an update
 * time. The two constructors differ only in whether they take an id. The five-argument form leaves
 * id at 0 until setId is called.
 */
package cn.dorrario.hangSms.bean;

public class WmTemplate {
	int id;
	String tetype;
	String content;
	String smssign;
	/**
	 * The default flag is an int, not a boolean, and nothing here limits which values it may hold.
	 */
	int isdefault;
	long updatetime;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTetype() {
		return tetype;
	}
	public void setTetype(String tetype) {
		this.tetype = tetype;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSmssign() {
		return smssign;
	}
	public void setSmssign(String smssign) {
		this.smssign = smssign;
	}
	public int getIsdefault() {
		return isdefault;
	}
	public void setIsdefault(int isdefault) {
		this.isdefault = isdefault;
	}
	public long getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}
	public WmTemplate(int id, String tetype, String content, String smssign,
			int isdefault, long updatetime) {
		super();
		this.id = id;
		this.tetype = tetype;
		this.content = content;
		this.smssign = smssign;
		this.isdefault = isdefault;
		this.updatetime = updatetime;
	}
	/**
	 * Same as the constructor above but without id, so the field keeps Java's default of 0.
	 */
	public WmTemplate(String tetype, String content, String smssign,
			int isdefault, long updatetime) {
		super();
		this.tetype = tetype;
		this.content = content;
		this.smssign = smssign;
		this.isdefault = isdefault;
		this.updatetime = updatetime;
	}
	
	
}
