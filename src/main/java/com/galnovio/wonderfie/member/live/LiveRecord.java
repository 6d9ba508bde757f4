/*
 * Holds one live broadcast record for the record lists; the adapter shows duration as seconds and
 * picks the tag icon by whether source is 0.
 */
package com.galnovio.wonderfie.member.live;

public class LiveRecord {
    String date;
    String title;
    String thumbnailUrl;
    String url;
    int source;
    long duration;
    int id;

    public String getTitle() {
        return title;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSource() {
        return source;
    }

    /**
     * Two records are equal when both are LiveRecords with the same id, whatever their other
     * fields; null or another type gives false. Removal from the record list depends on this.
     */
    @Override
    public boolean equals(Object o) {
        return !(o == null || !(o instanceof LiveRecord)) && this.getId() == ((LiveRecord) o).getId();
    }

    public long getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }
}
