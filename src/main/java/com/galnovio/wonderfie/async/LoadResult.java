/*
 * Carries the outcome of one loadInBackground call back to a ResultCallback: the loaded payload, a
 * failure flag with a message, and an integer code checked for fatality.
 */
package com.galnovio.wonderfie.async;

public class LoadResult {
	private Object payload;
	private boolean failed;
	private String message;
	/**
	 * Defaults to 0, so a new result is never fatal, and failed defaults to false.
	 */
	private int code;
	private boolean retained;
	
	public LoadResult() {
		
	}

    public LoadResult(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
		return payload;
	}

    public void setCode(int code) {
        this.code = code;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public void setRetained(boolean retained) {
		this.retained = retained;
	}

	public boolean isFailed() {
		return failed;
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

    /**
     * Only the exact value 999 is fatal. For such a result AsyncLoader's Task dismisses its dialog
     * but does not invoke the callback.
     */
    public boolean isFatal() {
        return code == 999;
    }
}
