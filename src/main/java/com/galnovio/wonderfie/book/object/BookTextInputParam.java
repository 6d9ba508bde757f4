package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where live text input is sent for an album article: the page the user opens (TextUrl), the
 * websocket the editor listens on (TextWebSocket) and the filter code (UrlFilter). Kept in the
 * "AlbumTextInput" preferences by AlbumTextInputHelper.
 */
public class BookTextInputParam implements Parcelable {
    private String textUrl;
    private String textWebSocket;
    private String urlFilter;

    public BookTextInputParam() {
    }

    private BookTextInputParam(Parcel in) {
        textUrl = in.readString();
        textWebSocket = in.readString();
        urlFilter = in.readString();
    }

    public String getTextUrl() {
        return textUrl;
    }

    public void setTextUrl(String textUrl) {
        this.textUrl = textUrl;
    }

    public String getTextWebSocket() {
        return textWebSocket;
    }

    public void setTextWebSocket(String textWebSocket) {
        this.textWebSocket = textWebSocket;
    }

    public String getUrlFilter() {
        return urlFilter;
    }

    public void setUrlFilter(String urlFilter) {
        this.urlFilter = urlFilter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(textUrl);
        dest.writeString(textWebSocket);
        dest.writeString(urlFilter);
    }

    public static final Parcelable.Creator<BookTextInputParam> CREATOR = new Parcelable.Creator<BookTextInputParam>() {
        @Override
        public BookTextInputParam createFromParcel(Parcel in) {
            return new BookTextInputParam(in);
        }

        @Override
        public BookTextInputParam[] newArray(int size) {
            return new BookTextInputParam[size];
        }
    };
}
