package com.torrodor.live;

/**
 * One open Facebook group the user belongs to, a target a live can be created in.
 */
public class LiveGroup {

    protected String id, name, imageUrl;

    public LiveGroup(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

}
