/*
 * Base for albums and items holding a file path and thumbnail path; the fields are package-visible
 * so subclasses set them directly.
 */
package com.galnovio.wonderfie.photo.object;

public class MediaItem {

    String path;
    String thumbPath;

    public void setPath(String path) { this.path = path; }

    public void setThumbPath(String thumbPath) {this.thumbPath = thumbPath;}

    public String getPath(){ return path; }

    public String getThumbPath(){ return thumbPath; }
}
