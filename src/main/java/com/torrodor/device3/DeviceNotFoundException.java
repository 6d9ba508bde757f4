/*
 * Checked exception whose message joins the key and the name, then "is not found".
 */
package com.torrodor.device3;

public class DeviceNotFoundException extends Exception {
    public DeviceNotFoundException(String key, String name) {
        super(key + "->" + name + " is not found");
    }
}
