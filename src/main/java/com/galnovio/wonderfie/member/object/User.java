package com.galnovio.wonderfie.member.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.member.MemberManager;

/**
 * Parcelable user record. writeToParcel and the Parcel constructor must keep the same field order
 * (provider, displayName, email, avatarUrl, userId), or fields read back shifted into the wrong
 * members.
 */
public class User implements Parcelable {
    private String provider, displayName, email, avatarUrl;
    private long userId;

    public User() {}

    /**
     * Returns null when no member is logged in. Only provider (the user number), email and
     * displayName are filled; userId and avatarUrl stay unset.
     */
    public static User fromCurrentSession() {
        if (!MemberManager.getInstance().isLoggedIn()) return null;
        User u = new User();
        u.setProvider(MemberManager.getInstance().getUserNumber());
        u.setEmail(MemberManager.getInstance().getPhoto());
        u.setDisplayName(MemberManager.getInstance().getName());
        return u;
    }

    public String getProvider() {
        return provider;
    }

    public void setUserId(long userId) {
        this.userId = userId;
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

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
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

    public long getUserId() {
        return userId;
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private User(Parcel in) {
        provider = in.readString();
        displayName = in.readString();
        email = in.readString();
        avatarUrl = in.readString();
        userId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(displayName);
        dest.writeString(email);
        dest.writeString(avatarUrl);
        dest.writeLong(userId);
    }
}
