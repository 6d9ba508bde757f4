package com.torrodor.live;

/**
 * One Facebook reaction on a live video (id and name of the person, reaction type such as LIKE or
 * LOVE), collected by LiveSession.setItems.
 */
public class LiveComment {

    protected String id, name;
    protected String type;

    public LiveComment(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    /**
     * The reaction type (LIKE, LOVE, HAHA, WOW, SAD, ANGRY), the key the floating emoji is picked by.
     */
    public String getContent() {
        return type;
    }

}
