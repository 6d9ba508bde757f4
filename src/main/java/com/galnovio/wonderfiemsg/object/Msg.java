/*
 * Plain data holder for a chat message that can pass between components as a Parcelable; the
 * parcel constructor reads the fields in the same order writeToParcel writes them. Several getters
 * and setters are aliases over one field, so a change made through either name shows through both.
 */
package com.galnovio.wonderfiemsg.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat message, as stored in msg_mstr. seq is the local row id, msgSeq the server's id (0 until
 * sent), time is in seconds and sendStat is 0 waiting, 1 sent, 9 failed. For an image, mediaUrl is
 * the server's image and extra the server's thumbnail url; path and pathThumb are the local files.
 */
public class Msg implements Parcelable {

    private int seq;
    private int msgSeq;
    private String chatId;
    private boolean fromMe;
    private int time;
    private String type;
    private String content;
    private String mediaUrl;
    private String extra;
    private String path;
    private String pathThumb;
    private int sendStat;
    private boolean viewed;

    public Msg() {
    }

    /**
     * Field order must match writeToParcel exactly; a new field has to be added at the same
     * position in both.
     */
    protected Msg(Parcel in) {
        seq = in.readInt();
        msgSeq = in.readInt();
        chatId = in.readString();
        // Booleans travel as ints: 1 reads as true and any other value as false.
        fromMe = in.readInt() == 1;
        time = in.readInt();
        type = in.readString();
        content = in.readString();
        mediaUrl = in.readString();
        extra = in.readString();
        path = in.readString();
        pathThumb = in.readString();
        sendStat = in.readInt();
        viewed = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seq);
        dest.writeInt(msgSeq);
        dest.writeString(chatId);
        dest.writeInt(fromMe ? 1 : 0);
        dest.writeInt(time);
        dest.writeString(type);
        dest.writeString(content);
        dest.writeString(mediaUrl);
        dest.writeString(extra);
        dest.writeString(path);
        dest.writeString(pathThumb);
        dest.writeInt(sendStat);
        dest.writeInt(viewed ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild Msg objects.
     */
    public static final Creator<Msg> CREATOR = new Creator<Msg>() {
        @Override
        public Msg createFromParcel(Parcel in) {
            return new Msg(in);
        }

        @Override
        public Msg[] newArray(int size) {
            return new Msg[size];
        }
    };

    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }

    public int getMsgSeq() { return msgSeq; }
    public void setMsgSeq(int msgSeq) { this.msgSeq = msgSeq; }
    /**
     * Alias of getMsgSeq with no matching setter; writes go through setMsgSeq.
     */
    public int getServerId() { return msgSeq; }

    public String getChatId() { return chatId; }
    public void setChatId(String chatId) { this.chatId = chatId; }

    public boolean isFromMe() { return fromMe; }
    public void setFromMe(boolean fromMe) { this.fromMe = fromMe; }
    /**
     * Alias of isFromMe.
     */
    public boolean isOutgoing() { return fromMe; }

    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    /**
     * getMsgType and setMsgType read and write the same type field as getType and setType.
     */
    public String getMsgType() { return type; }
    public void setMsgType(String type) { this.type = type; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getMediaUrl() { return mediaUrl; }
    public void setMediaUrl(String mediaUrl) { this.mediaUrl = mediaUrl; }
    /**
     * Read-only alias of getMediaUrl.
     */
    public String getImageUrl() { return mediaUrl; }

    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
    /**
     * Read-only alias of getExtra.
     */
    public String getThumbnailUrl() { return extra; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    /**
     * getUploadFile and getImagePath both return path.
     */
    public String getUploadFile() { return path; }
    public String getImagePath() { return path; }

    public String getPathThumb() { return pathThumb; }
    public void setPathThumb(String pathThumb) { this.pathThumb = pathThumb; }
    /**
     * getThumbFile and getThumbnailPath both return pathThumb.
     */
    public String getThumbFile() { return pathThumb; }
    public String getThumbnailPath() { return pathThumb; }

    public int getSendStat() { return sendStat; }
    public void setSendStat(int sendStat) { this.sendStat = sendStat; }
    /**
     * getStatus and setStatus share sendStat with getSendStat and setSendStat.
     */
    public int getStatus() { return sendStat; }
    public void setStatus(int status) { this.sendStat = status; }

    public boolean isViewed() { return viewed; }
    public void setViewed(boolean viewed) { this.viewed = viewed; }
}
