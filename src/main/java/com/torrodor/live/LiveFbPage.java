package com.torrodor.live;

/**
 * One Facebook Page the user manages, with the page's own access token that a live on that Page is
 * created with.
 */
public class LiveFbPage {

    protected String id, token, name, imageUrl;

    public LiveFbPage(String id, String token, String name, String imageUrl) {
        this.id = id;
        this.token = token;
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

    public String getToken() {
        return token;
    }

}
