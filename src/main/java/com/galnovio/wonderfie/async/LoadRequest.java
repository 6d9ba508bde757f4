/*
 * Holds the settings AsyncLoader reads for one load. The payload is passed through untouched.
 * Label, key and the cached flag are forwarded to the progress dialog when dialog is true. The
 * blocking flag decides whether the load runs as a background Task.
 */
package com.galnovio.wonderfie.async;

/**
 * 封装加载请求的一些属性，使AsyncLoader可以结合具体的Activity做出相应的展示(如等待对话框)
 *
 */
public class LoadRequest {
	private Object payload;
	private boolean dialog = false;
	private String key;
	private String label;
	/**
	 * Defaults to false, which makes AsyncLoader call loadInBackground on the calling thread.
	 */
	private boolean blocking = false;
	private boolean cached = false;

	public LoadRequest() {
	}

	public LoadRequest(Object payload) {
		this.payload = payload;
	}

	public String getKey() {
		return key;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public void setKey(String key) {
		this.key = key;
	}

    public void setCached(boolean cached) {
        this.cached = cached;
    }

	public String getLabel() {
		return label;
	}

	/**
	 * 标识加载过程中是否显示等待对话框
	 */
	public void setDialog(boolean dialog) {
		this.dialog = dialog;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

    public boolean isCached() {
        return cached;
    }

    public Object getPayload() {
		return payload;
	}

	/**
	 * 标识加载过程中是否显示等待对话框
	 */
	public boolean isDialog() {
		return dialog;
	}

	public boolean isBlocking() {
		return blocking;
	}

}
