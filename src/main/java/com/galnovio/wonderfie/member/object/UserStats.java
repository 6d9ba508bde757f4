/*
 * Holds a user's following, follower, like and album counts plus a tick value as plain ints, with
 * getters and setters and no validation or derived values.
 */
package com.galnovio.wonderfie.member.object;

public class UserStats {
    /**
     * All five fields start at zero until set; userTick here is an int, while User keeps its tick
     * as a long.
     */
    private int followingCount, followerCount, likeCount, albumCount, userTick;

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public int getUserTick() {
        return userTick;
    }

    public void setUserTick(int userTick) {
        this.userTick = userTick;
    }
}
