/*
 * Session is a Parcelable holder for one conversation row: key, value and time. The Parcel
 * constructor and writeToParcel handle the fields in the same order, which lets a Session survive
 * being passed between Android components.
 */
package com.galnovio.wonderfiemsg.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One conversation, as stored in session_mstr: key is the chat id, value the local seq of its
 * latest message ("" when none), time the latest message's time in seconds.
 */
public class Session implements Parcelable {

    private String key;
    private String value;
    private int time;

    public Session() {
    }

    /**
     * The fields are read in the order writeToParcel writes them: key, value, then time.
     * Reordering either side alone would shift the fields into the wrong slots.
     */
    protected Session(Parcel in) {
        key = in.readString();
        value = in.readString();
        time = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeInt(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild Sessions, and arrays of them, from a Parcel.
     */
    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    /**
     * setChatId writes the same field as setKey.
     */
    public void setChatId(String chatId) { this.key = chatId; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    /**
     * setLastMsgSeq writes the same field as setValue.
     */
    public void setLastMsgSeq(String lastMsgSeq) { this.value = lastMsgSeq; }

    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
}
