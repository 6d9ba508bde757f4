/*
 * Keeps device configuration in static fields and one SharedPreferences entry. The chosen product
 * type name is stored under "ChoiceProduct" in the "ALLProj" preference file, while per-device
 * property maps and the known and extra device name lists live in static fields for the life of
 * the process. resolveDeviceType first checks a device name against the known list, then maps it
 * to a product type name. The is*Device methods classify type names, and each isChoice* method
 * applies one of them to the stored choice. The gimbal checks read the property maps first and
 * fall back to hard-coded names only when no map or property exists.
 */
package com.torrodor.device3;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrodor.dock.DockRemoteManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceSettings {

    private static final String PREFERENCES_NAME = "ALLProj";
    private static final String CHOICE_PRODUCT_KEY = "ChoiceProduct";

    /**
     * Maps a device name to its property map. It stays null until putDeviceProperties or
     * getDeviceMap creates it.
     */
    private static Map<String, Map<String, String>> deviceProperties;
    private static boolean initialized;

    /**
     * Set by setKnownDevices. When null or empty, isKnownDevice replaces it with the names in
     * DockRemoteManager.dockDeviceNames.
     */
    private static List<String> knownDevices;
    /**
     * Set by setExtraDevices. When null or empty, isExtraDevice replaces it with the names in
     * DockRemoteManager.remoteDeviceNames.
     */
    private static List<String> extraDevices;

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the currently stored product type name.
     */
    public static String getChoiceProduct(Context context) {
        // Returns the empty string when nothing has been stored yet.
        return getPreferences(context).getString(CHOICE_PRODUCT_KEY, "");
    }

    /**
     * Persists the product type name.
     */
    public static void setChoiceProduct(final Context context, String choice) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a following getChoiceProduct already sees the new value.
        getPreferences(context).edit().putString(CHOICE_PRODUCT_KEY, choice).apply();
    }

    /**
     * Replaces the list of known device names.
     */
    public static void setKnownDevices(final Context context, final List<String> devices) {
        // The list is held by reference. An empty list counts as unset, and isKnownDevice then
        // falls back to the default names.
        knownDevices = devices;
    }

    /**
     * Stores the property map for the given device name.
     */
    public static void putDeviceProperties(final String deviceName, final Map<String, String> properties) {
        if (deviceProperties == null) {
            deviceProperties = new HashMap<>();
        }
        // A second call for the same name replaces the earlier map as a whole; its properties are
        // not merged.
        deviceProperties.put(deviceName, properties);
    }

    private static Map<String, String> getDeviceMap(String deviceName) {
        if (deviceProperties == null) {
            deviceProperties = new HashMap<>();
        }
        // Returns null for a name that was never registered, which getDeviceProperty turns into
        // DeviceNotFoundException.
        return deviceProperties.get(deviceName);
    }

    /**
     * Returns null when the name fails the known-device check or matches none of the groups below.
     * Each group is tested in order with exact or case-ignoring comparison as written. For
     * example, a known name "gimbal-dock" resolves to "Gimbal" because that group ignores case,
     * but "genie-dock" returns null because its check is exact.
     */
    public static String resolveDeviceType(final Context context, final String deviceName) {
        if (!isKnownDevice(context, deviceName)) {
            return null;
        }

        if ("FieBot-Dock".equals(deviceName)) {
            return "Fiebot";
        }

        if ("Gimbal-Dock".equalsIgnoreCase(deviceName) ||
            "AFI".equalsIgnoreCase(deviceName) ||
            "GIMBAL_22".equalsIgnoreCase(deviceName) ||
            "Gimbal-Dock2".equalsIgnoreCase(deviceName) ||
            "SwiftCam-Live".equalsIgnoreCase(deviceName) ||
            "RK-S8".equalsIgnoreCase(deviceName) ||
            "SP-G6".equalsIgnoreCase(deviceName) ||
            "PinChuang".equalsIgnoreCase(deviceName) ||
            "wewow".equalsIgnoreCase(deviceName) ||
            "sunfly".equalsIgnoreCase(deviceName) ||
            "SUNFLY".equalsIgnoreCase(deviceName) ||
            "AFI-V3".equalsIgnoreCase(deviceName) ||
            "ZMO-GIMBAL".equalsIgnoreCase(deviceName)) {
            return "Gimbal";
        }

        if ("Genie-Dock".equals(deviceName)) {
            return "Genie_Ading";
        }

        if ("GenieIR-Dock".equals(deviceName) || "Genie-Dock3".equals(deviceName)) {
            return "GenieIR";
        }

        if ("Genie-AFu2".equals(deviceName) || "A-Fu".equals(deviceName)) {
            return "A-Fu";
        }

        // This group compares exactly, which is why both spellings of the BR17 name are listed.
        if ("Stick-Robot".equals(deviceName) ||
            "WONEW BR17-BLE".equals(deviceName) ||
            "Wonew BR17-BLE".equals(deviceName) ||
            "BR7-BLE".equals(deviceName) ||
            "Smart SelfieStick".equals(deviceName) ||
            "Lumi Elfi".equals(deviceName) ||
            "Selfie_Stick_BLE".equals(deviceName) ||
            "Stick-RobotS".equals(deviceName) ||
            "i-Smile_BLE".equals(deviceName)) {
            return "Selfie-Stick";
        }

        // The entry with a leading space is its own name, since equals compares exactly.
        if ("Genie-Dock2".equals(deviceName) ||
            "X Selfie-Dock".equals(deviceName) ||
            "Picbot-Dock".equals(deviceName) ||
            "Picbot-Dock-BLE".equals(deviceName) ||
            " Picbot-Dock-BLE".equals(deviceName) ||
            "FM360-Dock".equals(deviceName) ||
            "S-photo-S".equals(deviceName) ||
            "SP-G7".equals(deviceName)) {
            return "GenieRF";
        }

        // The first two names must match exactly; the two L1 names ignore case.
        if ("FieBot-Dock2L".equals(deviceName) ||
            "FieBot-Dock2".equals(deviceName) ||
            "FieBot-DockL1".equalsIgnoreCase(deviceName) ||
            "FieBot-DockL1-CN".equalsIgnoreCase(deviceName)) {
            return "Fiebot2L";
        }

        if ("Gimbal-D1".equals(deviceName)) {
            return "Gimbal-D1";
        }

        return null;
    }

    /**
     * Returns whether the given device is a full gimbal.
     */
    public static boolean isFullGimbalDevice(String devicename) {
        // A stored "isGimbalFull" property always wins, even when it is false. The name fallback
        // applies only when the map or property is missing. So "Gimbal" with no map gives true,
        // but gives false if its map sets isGimbalFull to "0".
        boolean flag = false;
        try {
            flag = getBooleanProperty(devicename, "isGimbalFull");
        }
        catch (DeviceNotFoundException ex) {
            if ("Gimbal".equals(devicename) || "Gimbal_NoRemote".equals(devicename)) {
                flag = true;
            }
        }
        return flag;
    }

    public static boolean getBooleanProperty(String devicename, String propName) throws DeviceNotFoundException {
        // This method throws an exception if the mapping doesn't exist
        String s = getDeviceProperty(devicename, propName);
        // Only "true" in any case, or "1", count as true. Any other value gives false, including
        // the text "null" produced for a null map value.
        return "true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s);
    }

    public static String getDeviceProperty(String deviceName, String propName)
            throws DeviceNotFoundException {
        // This method throws an exception if the mapping doesn't exist
        final Map<String, String> deviceMap = getDeviceMap(deviceName);
        // containsKey separates a missing key from a key mapped to null. A null value passes this
        // check and comes back as the text "null" from String.valueOf.
        if (deviceMap == null || !deviceMap.containsKey(propName)) {
            throw new DeviceNotFoundException(deviceName, propName);
        }

        // We know the property exists, we can return it safely
        return String.valueOf(deviceMap.get(propName));
    }

    /**
     * Replaces the list of extra device names.
     */
    public static void setExtraDevices(final Context context, final List<String> devices) {
        extraDevices = devices;
    }

    /**
     * Classifies the stored choice with isFullGimbalDevice; an empty stored choice normally yields
     * false.
     */
    public static boolean isChoiceFullGimbal(Context context) {
        return isFullGimbalDevice(getChoiceProduct(context));
    }

    public static boolean isGimbalDevice(String devicename) {
        boolean flag = false;
        try {
            // Uses the same lookup-then-fallback as isFullGimbalDevice, but the fallback also
            // accepts "Gimbal-D1".
            flag = getBooleanProperty(devicename, "isGimbal");
        } catch (DeviceNotFoundException e) {
            if ("Gimbal".equals(devicename)
                    || "Gimbal-D1".equals(devicename)
                    || "Gimbal_NoRemote".equals(devicename)) {
                flag = true;
            }
        }
        return flag;
    }

    public static boolean isChoiceGimbal(Context context) {
        return isGimbalDevice(getChoiceProduct(context));
    }

    public static boolean isKnownDevice(final Context context, final String deviceName) {
        if (knownDevices == null || knownDevices.size() == 0) {
            // Arrays.asList gives a fixed-size view of the array. It is cached here until
            // setKnownDevices replaces it.
            knownDevices = Arrays.asList(DockRemoteManager.dockDeviceNames);
        }
        // contains compares exactly, so case differences here make resolveDeviceType return null
        // before its case-ignoring groups are reached.
        return knownDevices.contains(deviceName);
    }

    public static boolean isGimbalD1Device(String devicename) {
        // Exact, case-sensitive match only.
        return "Gimbal-D1".equals(devicename);
    }

    public static boolean isChoiceFiebot(Context context) {
        return isFiebotDevice(getChoiceProduct(context));
    }

    /**
     * Unlike isKnownDevice, this checks the remote-name list.
     */
    public static boolean isExtraDevice(final Context context, final String devicename) {
        if (extraDevices == null || extraDevices.size() == 0) {
            extraDevices = Arrays.asList(DockRemoteManager.remoteDeviceNames);
        }
        return extraDevices.contains(devicename);
    }

    public static boolean isFiebotDevice(String s) {
        // Matches the type names that resolveDeviceType returns for the FieBot docks.
        return ("Fiebot".equals(s) || "Fiebot2L".equals(s));
    }

    public static boolean isChoiceSelfieStick(Context context) {
        return isSelfieStickDevice(getChoiceProduct(context));
    }

    public static boolean isSelfieStickDevice(String s) {
        // "Selfie-Stick" is what resolveDeviceType returns for stick devices; "Stick-Agan" is
        // accepted as well.
        return ("Selfie-Stick".equals(s) || "Stick-Agan".equals(s));
    }
}
