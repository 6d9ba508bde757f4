/*
 * Mutable holder for three text fields, title, message and detail, plus a visibility flag that has
 * a setter but no getter.
 */
package com.torrodor.dock;

public class UpdateMessage {
    String title;
    String message;
    String detail;
    boolean visible;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String mess) {
        detail = mess;
    }
}
