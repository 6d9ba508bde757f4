/*
 * Plain data holder for one dock entry, filled by DockManager from the bundled dock JSON asset,
 * with the entry's group name copied onto each item.
 */
package com.galnovio.wonderfiedock.model;

import java.util.List;

public class DockItem {

    private String name;
    private String group;

    /**
     * DockManager compares this value with fixed strings to choose the camera, stick, shutter or
     * teleprompter flow; any other value opens nothing.
     */
    private String sdkId;
    /**
     * Passed on to DeviceSettings when a camera or stick flow starts.
     */
    private String sdkRef;
    private String icon;
    private String label;
    /**
     * Both lists are null when the JSON entry lacks the key or holds an empty array, never empty
     * lists; they are handed unchanged to DeviceSettings.
     */
    private List<String> supportDocks;
    private List<String> supportRemotes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSupportDocks(List<String> supportDocks) {
        this.supportDocks = supportDocks;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setSupportRemotes(List<String> supportRemotes) {
        this.supportRemotes = supportRemotes;
    }

    public String getSdkId() {
        return sdkId;
    }

    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    public String getSdkRef() {
        return sdkRef;
    }

    public void setSdkRef(String sdkRef) {
        this.sdkRef = sdkRef;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<String> getSupportDocks() {
        return supportDocks;
    }

    public List<String> getSupportRemotes() {
        return supportRemotes;
    }
}
