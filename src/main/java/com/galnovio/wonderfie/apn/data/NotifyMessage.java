package com.galnovio.wonderfie.apn.data;

public class NotifyMessage {
	int seq;
	String memSeq;
	String alert;
	String category;
	String type;
	String req;
	String subtype;

	long time;
	boolean read;
	
	public String getAlert() {
		return alert;
	}
	public void setAlert(String alert) {
		this.alert = alert;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public String getType() {
		return type;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isRead() {
		return read;
	}
	public int getSeq() {
		return seq;
	}
	public void setReq(String req) {
		this.req = req;
	}
	public long getTime() {
		return time;
	}
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}
	public void setMemSeq(String memSeq) {
		this.memSeq = memSeq;
	}
}
