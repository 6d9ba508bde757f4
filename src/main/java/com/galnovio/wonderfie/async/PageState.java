/*
 * Holds a page's restorable state: the request code it was opened with (-1 until set), pending and
 * dirty flags, a saved Bundle, and the fully qualified name of the page class.
 */
package com.galnovio.wonderfie.async;

import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;

public class PageState {

    private int requestCode = -1;

    private boolean dirty = false;

    private boolean pending = false;

    private String className;

    private Bundle savedState;

    public Bundle getSavedState() {
        return savedState;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    public void setClassName(Class clazz) {
        this.className = clazz.getName();
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return this.pending;
    }

    public int getRequestCode() {
        return this.requestCode;
    }

    public boolean isDirty() {
    	return this.dirty;
    }

    public String getClassName() {
    	return this.className;
    }

    /**
     * Overwrites whatever setClassName stored with the name of the class that WFApp reports as
     * home.
     */
    public void resetToAppClass() {
        this.className = WFApp.getInstance().getHomeClass().getName();
    }
}
