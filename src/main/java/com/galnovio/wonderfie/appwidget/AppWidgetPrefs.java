/*
 * Persists the widget's content choice in the app's shared preferences: the mode (0 for one album,
 * 1 for one tag, 2 for all albums) and the album and tag seq used by modes 0 and 1. The setters
 * use commit, which writes synchronously, so a refresh sent right after reads the new values.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;

public class AppWidgetPrefs {

    public static int getMode(){
        // Defaults to 2, all albums, when nothing has been saved.
        return WFApp.getInstance().getPreferences().getInt("appwidget_mode", 2);
    }

    public static void setMode(int mode){
        SharedPreferences prefs = WFApp.getInstance().getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("appwidget_mode", mode);
        edit.commit();
    }

    public static int getAlbumSeq() {
        SharedPreferences prefs = WFApp.getInstance().getPreferences();
        // -1 means no album is saved; the factory then skips to the all-albums fallback.
        return prefs.getInt("appwidget_album_seq", -1);
    }

    public static void setAlbumSeq(int albumSeq) {
        SharedPreferences prefs = WFApp.getInstance().getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("appwidget_album_seq", albumSeq);
        edit.commit();
    }

    public static int getTagSeq(){
        SharedPreferences prefs = WFApp.getInstance().getPreferences();
        // -1 means no tag is saved, which the factory treats like an unset album.
        return prefs.getInt("appwidget_tag_seq", -1);
    }

    public static void setTagSeq(int tagSeq){
        SharedPreferences prefs = WFApp.getInstance().getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("appwidget_tag_seq", tagSeq);
        edit.commit();
    }
}
