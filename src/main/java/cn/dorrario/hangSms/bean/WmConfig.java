/*
 * Carries one set of sending settings: a send type string, several int switches and counters, a
 * begin and end time each split into hour and minute, and a long update time. The only constructor
 * takes every field except id, so id stays 0 until setId is called. No method checks ranges or
 * that the begin time comes before the end time, so values pass through exactly as given.
 */
package cn.dorrario.hangSms.bean;

public class WmConfig {
	private int id;
	private String sendtype;
	private int swmaster;
	private int swhc;
	private int swhr;
	private int swwj;
	private int tostranger;
	private int sendrandom;
	private int sendcycle;
	/**
	 * The begin and end times are each stored as two separate ints. For example, a window from
	 * 8:30 to 22:00 is held as sendbeginhour 8, sendbeginmins 30, sendendhour 22 and sendendmins
	 * 0.
	 */
	private int sendbeginhour;
	private int sendbeginmins;
	private int sendendhour;
	private int sendendmins;
	public int getSendbeginhour() {
		return sendbeginhour;
	}

	public void setSendbeginhour(int sendbeginhour) {
		this.sendbeginhour = sendbeginhour;
	}

	public int getSendbeginmins() {
		return sendbeginmins;
	}

	public void setSendbeginmins(int sendbeginmins) {
		this.sendbeginmins = sendbeginmins;
	}

	public int getSendendhour() {
		return sendendhour;
	}

	public void setSendendhour(int sendendhour) {
		this.sendendhour = sendendhour;
	}

	public int getSendendmins() {
		return sendendmins;
	}

	public void setSendendmins(int sendendmins) {
		this.sendendmins = sendendmins;
	}

	/**
	 * The update time is copied through unchanged by both the constructor and the setter, and
	 * nothing here interprets its value.
	 */
	private long updatetime;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getSendtype() {
		return sendtype;
	}
	public void setSendtype(String sendtype) {
		this.sendtype = sendtype;
	}
	public int getSwmaster() {
		return swmaster;
	}
	public void setSwmaster(int swmaster) {
		this.swmaster = swmaster;
	}
	public int getSwhc() {
		return swhc;
	}
	public void setSwhc(int swhc) {
		this.swhc = swhc;
	}
	public int getSwhr() {
		return swhr;
	}
	public void setSwhr(int swhr) {
		this.swhr = swhr;
	}
	public int getSwwj() {
		return swwj;
	}
	public void setSwwj(int swwj) {
		this.swwj = swwj;
	}
	public int getTostranger() {
		return tostranger;
	}
	public void setTostranger(int tostranger) {
		this.tostranger = tostranger;
	}
	public int getSendrandom() {
		return sendrandom;
	}
	public void setSendrandom(int sendrandom) {
		this.sendrandom = sendrandom;
	}
	public int getSendcycle() {
		return sendcycle;
	}
	public void setSendcycle(int sendcycle) {
		this.sendcycle = sendcycle;
	}

	public long getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}
	/**
	 * Takes thirteen arguments, twelve of them int or long, so swapping two neighbouring arguments
	 * still compiles and silently stores a value in the wrong field. Because this is the only
	 * declared constructor, the class has no no-argument constructor.
	 */
	public WmConfig( String sendtype,
			int swmaster, int swhc, int swhr, int swwj,
			int tostranger, int sendrandom,int sendcycle,
			int sendbeginhour, int sendbeginmins, int sendendhour,
			int sendendmins,long updatetime) {
		this.sendtype = sendtype;
		this.swmaster = swmaster;
		this.swhc = swhc;
		this.swhr = swhr;
		this.swwj = swwj;
		this.tostranger = tostranger;
		this.sendrandom = sendrandom;//随机
		this.sendcycle = sendcycle;//周期
		this.sendbeginhour = sendbeginhour;
		this.sendbeginmins = sendbeginmins;//开始时间分钟
		this.sendendhour = sendendhour;
		this.sendendmins = sendendmins;
		this.updatetime = updatetime;
	}
	
	
}
