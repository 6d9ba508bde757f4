/*
 * A share option with a name and value; its icon name is share_icon_ followed by the name.
 */
package com.galnovio.wonderfie.photo.object;

public class ShareTarget {
    public String name;
    public String value;
    public String iconName;

    public ShareTarget(String name, String value) {
        this.iconName = "share_icon_" + name;
        this.name = name;
        this.value = value;
    }
}
