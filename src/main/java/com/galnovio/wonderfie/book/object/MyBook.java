package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Book plus local file and reading state. The parcel holds Book's fields first, then these in
 * writeToParcel order.
 */
public class MyBook extends Book
{
    /**
     * These defaults apply only to the no-arg constructor. The Parcel constructor overwrites all
     * three.
     */
    private boolean locked = false;
    private boolean editable = true;
    private boolean shareable = true;
    private String localPath;
    private String remotePath;
    private String backupPath;
    private boolean downloaded;
    private boolean synced;
    private int progress;
    private int totalPages;
    private int readPages;

    public MyBook()
    {

    }

    private MyBook(Parcel src) {
        // the Book part comes first in the parcel
        readFromParcel(src);
        // The remaining reads must follow the order of the writes after super.writeToParcel.
        localPath = src.readString();
        remotePath = src.readString();
        backupPath = src.readString();
        // Booleans travel as ints, 1 for true and 0 for false. Any nonzero value reads back as
        // true.
        downloaded = src.readInt() != 0;
        synced = src.readInt() != 0;
        // Progress and the page counts are kept as given, with no range check against each other.
        progress = src.readInt();
        totalPages = src.readInt();
        readPages = src.readInt();
        locked = src.readInt() != 0;
        editable = src.readInt() != 0;
        shareable = src.readInt() != 0;
    }

    public void setDownloaded(boolean downloaded)
    {
        this.downloaded = downloaded;
    }

    public void setSynced(boolean synced)
    {
        this.synced = synced;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setTotalPages(int totalPages)
    {
        this.totalPages = totalPages;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setReadPages(int readPages) {
        this.readPages = readPages;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public boolean isDownloaded()
    {
        return downloaded;
    }

    public boolean isSynced() {
        return synced;
    }

    public int getProgress()
    {
        return progress;
    }

    public int getTotalPages()
    {
        return totalPages;
    }

    public int getReadPages()
    {
        return readPages;
    }

    public boolean isLocked()
    {
        return locked;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Book's fields go first because the Parcel constructor reads the Book part before
        // anything else.
        super.writeToParcel(dest, flags);
        dest.writeString(localPath);
        dest.writeString(remotePath);
        dest.writeString(backupPath);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(synced ? 1 : 0);
        dest.writeInt(progress);
        dest.writeInt(totalPages);
        dest.writeInt(readPages);
        dest.writeInt(locked ? 1 : 0);
        dest.writeInt(editable ? 1 : 0);
        dest.writeInt(shareable ? 1 : 0);
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isShareable() {
        return shareable;
    }

    /**
     * MyBook needs its own creator. Book.CREATOR would stop after the Book fields and return a
     * plain Book.
     */
    public static final Parcelable.Creator<MyBook> CREATOR = new Creator()
    {
        public MyBook createFromParcel(Parcel src)
        {
            return new MyBook(src);
        }

        public MyBook[] newArray(int size)
        {
            return new MyBook[size];
        }
    };
}
