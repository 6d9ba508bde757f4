package com.galnovio.wonderfie.member.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.member.MemberManager;

/**
 * Parcelable user record. writeToParcel and the Parcel constructor must keep the same field order
 * (provider, displayName, photoUrl, vip, userTick), or fields read back shifted into the wrong
 * members.
 */
public class User implements Parcelable {
    private String provider, displayName, photoUrl, vip;
    private long userTick;

    public User() {}

    /**
     * Returns null when no member is logged in. Only provider (the user number), photoUrl and
     * displayName are filled; userTick and vip stay unset.
     */
    public static User fromCurrentSession() {
        if (!MemberManager.getInstance().isLoggedIn()) return null;
        User u = new User();
        u.setProvider(MemberManager.getInstance().getUserNumber());
        u.setPhotoUrl(MemberManager.getInstance().getPhoto());
        u.setDisplayName(MemberManager.getInstance().getName());
        return u;
    }

    public String getProvider() {
        return provider;
    }

    public void setUserTick(long userTick) {
        this.userTick = userTick;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Case-insensitive match against three fixed provider codes; a null provider yields false.
     */
    public boolean isSpecialProvider() {
        return "7pt02tri6".equalsIgnoreCase(provider)
                || "7ps047wf7".equalsIgnoreCase(provider)
                || "7pu02te1c".equalsIgnoreCase(provider);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public long getUserTick() {
        return userTick;
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private User(Parcel in) {
        provider = in.readString();
        displayName = in.readString();
        photoUrl = in.readString();
        vip = in.readString();
        userTick = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(displayName);
        dest.writeString(photoUrl);
        dest.writeString(vip);
        dest.writeLong(userTick);
    }
}
