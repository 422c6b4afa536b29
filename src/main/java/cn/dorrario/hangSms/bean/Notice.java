/*
 * An immutable service notice: the constructor takes all five values, and the getters return the
 * service id, title, link and creation time.
 */
package cn.dorrario.hangSms.bean;

/**
 * 服务公告
 */
public class Notice {
	private int id;
	private int serviceid;
	private String title;
	private String url;
	private long createtime;

	public Notice(int id, int serviceid, String title, String url, long createtime) {
		this.id = id;
		this.serviceid = serviceid;
		this.title = title;
		this.url = url;
		this.createtime = createtime;
	}

	public int getServiceid() {
		return serviceid;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public long getCreatetime() {
		return createtime;
	}
}
