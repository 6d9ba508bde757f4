/*
 * Holds one listed live-stream entry as five strings fixed at construction. Only url, cover and
 * note have getters; title and key are read through subclasses or the package.
 */
package com.torrodor.live;

public class LiveItem {

    protected String title, url, cover, key, note;

    public LiveItem(String title, String url, String key, String cover, String note) {
        this.title = title;
        this.url = url;
        this.key = key;
        this.cover = cover;
        this.note = note;
    }

    public String getUrl() {
        return url;
    }

    public String getCover() {
        return cover;
    }

    public String getNote() {
        return note;
    }

}
