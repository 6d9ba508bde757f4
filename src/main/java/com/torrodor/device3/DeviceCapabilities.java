/*
 * Answers which Bluetooth docks and remotes, identified by their advertised names, work with a
 * given model ID, and which hardware traits (gimbal, biaxial, DC motor, stick, IR, panorama) a
 * named dock has. Trait queries first look in a static per-name property map filled through
 * putProperties, via isPropertyTrue and getProperty. When that map has no entry or no such
 * property, getProperty throws DeviceNotFoundException and each trait method falls back to its own
 * fixed name list. Model and remote matching first pass the name through the DeviceSettings gates
 * and then compare it against per-model name lists. isPairCompatible decides, per model, whether
 * the dock alone or the dock plus the remote hub must be connected.
 */
package com.torrodor.device3;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.torrodor.dock.BleClient;
import com.torrodor.dock.DockRemoteManager;

import java.util.HashMap;
import java.util.Map;

public class DeviceCapabilities {

    /**
     * Maps a device name to that device's property-name to value strings; it stays null until the
     * first put or lookup, and ensureMap creates it.
     */
    private static Map<String, Map<String, String>> propertyCache = null;
    private static void ensureMap() {
        if(propertyCache == null) {
            propertyCache = new HashMap<>();
        }
    }

    /**
     * Replaces any map already stored under the same name. Once a name has a map holding a given
     * property, that value decides the matching trait query even when it is false, and the
     * built-in fallback list is no longer consulted for it.
     */
    public static void putProperties(String key, Map<String, String> value) {
        ensureMap();
        propertyCache.put(key, value);
    }

    /**
     * Resolves the Bluetooth name through DockRemoteManager and applies isModelMatch to it; a null
     * device is reported as no match.
     */
    public static boolean isModelMatchForDevice(Context ctx, String model, BluetoothDevice device) {
        if(device != null) {
            String deviceName = DockRemoteManager.getDeviceName(ctx, device);
            return isModelMatch(ctx, model, deviceName);
        }
        return false;
    }

    /**
     * 檢查裝置是否可以經由此APP來控制
     * @param model 裝置型號ID
     * @param deviceName 底座或遙控器的藍牙名稱
     */
    public static boolean isModelMatch(Context ctx, String model, String deviceName) {
        // Null or empty names are rejected before DeviceSettings is asked. Only names that
        // DeviceSettings knows reach the per-model lists. model must be non-null, because each
        // branch calls model.equals on it.
        if (TextUtils.isEmpty(deviceName) || !DeviceSettings.isKnownDevice(ctx, deviceName)) {
            return false;
        }
        // Some names in these lists are compared case-insensitively and others exactly, so a name
        // differing only in letter case matches only where equalsIgnoreCase is used.
        if (model.equals("Fiebot")) {
            if (deviceName.equals("FieBot-Dock2L")
                    || deviceName.equals("FieBot-Dock")
                    || deviceName.equals("FieBot-Dock2")
                    || deviceName.equalsIgnoreCase("FieBot-DockL1")
                    || deviceName.equalsIgnoreCase("FieBot-DockL1-CN")) {
                return true;
            }
        } else if (model.equals("Fiebot2L")) {
            if (deviceName.equals("FieBot-Dock2L")
                    || deviceName.equals("FieBot-Dock")
                    || deviceName.equals("FieBot-Dock2")
                    || deviceName.equalsIgnoreCase("FieBot-DockL1")
                    || deviceName.equalsIgnoreCase("FieBot-DockL1-CN")) {
                return true;
            }
        } else if (model.equals("Gimbal") || model.equals("Gimbal_NoRemote")) {
            if (deviceName.equalsIgnoreCase("Gimbal-Dock") ||
                    deviceName.equalsIgnoreCase("AFI") ||
                    deviceName.equalsIgnoreCase("GIMBAL_22") ||
                    deviceName.equalsIgnoreCase("Gimbal-Dock2") ||
                    deviceName.equalsIgnoreCase("SwiftCam-Live") ||
                    deviceName.equalsIgnoreCase("RK-S8") ||
                    deviceName.equalsIgnoreCase("SP-G6") ||
                    deviceName.equalsIgnoreCase("PinChuang") ||
                    deviceName.equalsIgnoreCase("wewow") ||
                    deviceName.equalsIgnoreCase("sunfly") ||
                    deviceName.equalsIgnoreCase("SUNFLY") ||
                    deviceName.equalsIgnoreCase("AFI-V3") ||
                    deviceName.equalsIgnoreCase("ZMO-GIMBAL")
                )
                return true;
        }else if (model.equals("Gimbal-D1")) {
            if (deviceName.equals("Gimbal-D1"))
                return true;
        }
        else if (model.equals("Genie_Ading")) {
            if (deviceName.equals("Genie-Dock"))
                return true;
        } else if (model.equals("Genie_QinAiPai")) {
            if (deviceName.equals("Genie-Dock"))
                return true;
        } else if (model.equals("Genie_FollowMe")) {
            if (deviceName.equals("Genie-Dock"))
                return true;
        } else if (model.equals("SR04")) {
            if (deviceName.equals("Genie-Dock"))
                return true;
        } else if (model.equals("GenieIR")) {
            if (deviceName.equals("GenieIR-Dock") || deviceName.equals("Genie-Dock3"))
                return true;
        } else if (model.equals("GenieRF")) {
            if (deviceName.equals("Genie-Dock2") || deviceName.equals("X Selfie-Dock")
                    || deviceName.equals("Picbot-Dock")
                    || deviceName.equals("Picbot-Dock-BLE") || deviceName.equals(" Picbot-Dock-BLE")
                    || deviceName.equals("FM360-Dock")
                    || deviceName.equals("S-photo-S")
                    || deviceName.equals("FieBot-Dock2L")
                    || deviceName.equalsIgnoreCase("FieBot-DockL1")
                    || deviceName.equalsIgnoreCase("FieBot-DockL1-CN")
                    || deviceName.equals("FieBot-Dock")
                    || deviceName.equals("SP-G7")
                )
                return true;
        } else if (model.equals("A-Fu") || model.equals("A-Fu")) {
            if (deviceName.equals("Genie-AFu2") || deviceName.equals("A-Fu"))
                return true;
        } else if (model.equals("Selfie-Stick")) {
            if (deviceName.equals("Stick-Robot")
                    || deviceName.equals("WONEW BR17-BLE")
                    || deviceName.equals("Wonew BR17-BLE")
                    || deviceName.equals("BR7-BLE")
                    || deviceName.equals("Smart SelfieStick")
                    || deviceName.equals("Lumi Elfi")
                    || deviceName.equals("Selfie_Stick_BLE")
                    || deviceName.equals("Stick-RobotS")
                    || deviceName.equals("i-Smile_BLE")
                )
                return true;
        } else if (model.equals("Stick-Agan")) {
            if (deviceName.equals("Stick-Robot")
                    || deviceName.equals("WONEW BR17-BLE")
                    || deviceName.equals("Wonew BR17-BLE")
                    || deviceName.equals("BR7-BLE")
                    || deviceName.equals("Smart SelfieStick")
                    || deviceName.equals("Lumi Elfi")
                    || deviceName.equals("Selfie_Stick_BLE")
                    || deviceName.equals("Stick-RobotS")
                    || deviceName.equals("i-Smile_BLE")
                )
                return true;
        } else if (model.equals("Genie_Hv")) {
            if (deviceName.equals("Genie-Dock") || deviceName.equals("GenieIR-Dock") || deviceName.equals("Genie-Dock3"))
                return true;
        } else if (model.equals("PlugInCamera")) {
            // This model accepts any name that got past the known-device check above.
            return true;
        }
        // Also reached for an unlisted model, or a listed model whose names did not match.
        return false;
    }

    /**
     * A null client is not a gimbal dock; otherwise the result comes from the client's name.
     */
    public static boolean isGimbalDockInfo(BleClient c) {
        if(c != null) {
            return isGimbalDockModel(c.getName());
        }
        return false;
    }

    public static boolean isGimbalFullDockInfo(BleClient c) {
        if(c != null) {
            return isGimbalFullDockModel(c.getName());
        }
        return false;
    }

    /**
     * Same null handling as above, with the result taken from isDcMotorModel on the client's name.
     */
    public static boolean isDcMotorInfo(BleClient c) {
        if(c != null) {
            return isDcMotorModel(c.getName());
        }
        return false;
    }

    /**
     * A registered isFiebotBiaxialDock property wins. Without one, the fallback accepts the same
     * five dock names that the first branch of isModelMatch accepts.
     */
    public static boolean isBiaxialDock(String name) {
        try {
            return isPropertyTrue(name, "isFiebotBiaxialDock");
        } catch (DeviceNotFoundException e) {
            return "FieBot-Dock".equals(name)
                    || "FieBot-Dock2L".equals(name)
                    || "FieBot-Dock2".equals(name)
                    || "FieBot-DockL1".equalsIgnoreCase(name)
                    || "FieBot-DockL1-CN".equalsIgnoreCase(name);
        }
    }

    public static boolean isStickVerticalInfo(BleClient c) {
        if(c != null) {
            return isStickVerticalModel(c.getName());
        }
        return false;
    }

    /**
     * The fallback list is the full-dock list below plus one extra name, so that name counts as a
     * gimbal dock but not as a full gimbal dock.
     */
    public static boolean isGimbalDockModel(String name) {
        try {
            return isPropertyTrue(name, "isGimbalDock");
        } catch (DeviceNotFoundException e) {
            return "Gimbal-Dock".equalsIgnoreCase(name) || "AFI".equalsIgnoreCase(name) || "GIMBAL_22".equalsIgnoreCase(name)
                    || "Gimbal-Dock2".equalsIgnoreCase(name)
                    || "Gimbal-D1".equalsIgnoreCase(name)
                    || "SwiftCam-Live".equalsIgnoreCase(name)
                    || "RK-S8".equalsIgnoreCase(name)
                    || "SP-G6".equalsIgnoreCase(name)
                    || "PinChuang".equalsIgnoreCase(name)
                    || "wewow".equalsIgnoreCase(name)
                    || "sunfly".equalsIgnoreCase(name)
                    || "SUNFLY".equalsIgnoreCase(name)
                    || "AFI-V3".equalsIgnoreCase(name)
                    || "ZMO-GIMBAL".equalsIgnoreCase(name)
                    ;
        }
    }

    public static boolean isGimbalFullDockModel(String name) {
        try {
            return isPropertyTrue(name, "isGimbalFullDock");
        } catch (DeviceNotFoundException e) {
            return "Gimbal-Dock".equalsIgnoreCase(name) || "AFI".equalsIgnoreCase(name) || "GIMBAL_22".equalsIgnoreCase(name)
                    || "Gimbal-Dock2".equalsIgnoreCase(name)
                    || "SwiftCam-Live".equalsIgnoreCase(name)
                    || "RK-S8".equalsIgnoreCase(name)
                    || "SP-G6".equalsIgnoreCase(name)
                    || "PinChuang".equalsIgnoreCase(name)
                    || "wewow".equalsIgnoreCase(name)
                    || "sunfly".equalsIgnoreCase(name)
                    || "SUNFLY".equalsIgnoreCase(name)
                    || "AFI-V3".equalsIgnoreCase(name)
                    || "ZMO-GIMBAL".equalsIgnoreCase(name)
                    ;
        }
    }

    /**
     * Without a registered property, exactly one name, in any letter case, needs panorama
     * initialisation.
     */
    public static boolean isPanoramaInitModel(String name) {
        try {
            return isPropertyTrue(name, "isPanoramaInit");
        } catch (DeviceNotFoundException e) {
            return "GIMBAL_22".equalsIgnoreCase(name);
        }
    }

    /**
     * Without a registered isIrControl property, only the two L1 dock names report IR control.
     */
    public static boolean isIrControlModel(String name) {
        try {
            return isPropertyTrue(name, "isIrControl");
        } catch (DeviceNotFoundException e) {
            return "FieBot-DockL1".equalsIgnoreCase(name)
                    || "FieBot-DockL1-CN".equalsIgnoreCase(name)
                    ;
        }
    }

    /**
     * The fallback list repeats the stick names used by isModelMatch, but here every comparison
     * ignores case.
     */
    public static boolean isStickModel(String name) {
        try {
            return isPropertyTrue(name, "isStick");
        } catch (DeviceNotFoundException e) {
            return "Stick-Robot".equalsIgnoreCase(name)
                    || "WONEW BR17-BLE".equalsIgnoreCase(name)
                    || "Wonew BR17-BLE".equalsIgnoreCase(name)
                    || "BR7-BLE".equalsIgnoreCase(name)
                    || "Smart SelfieStick".equalsIgnoreCase(name)
                    || "Lumi Elfi".equalsIgnoreCase(name)
                    || "Selfie_Stick_BLE".equalsIgnoreCase(name)
                    || "Stick-RobotS".equalsIgnoreCase(name)
                    || "i-Smile_BLE".equalsIgnoreCase(name)
                    ;
        }
    }

    /**
     * Without a registered property, exactly one stick name counts as vertical.
     */
    public static boolean isStickVerticalModel(String name) {
        try {
            return isPropertyTrue(name, "isStickVertical");
        } catch (DeviceNotFoundException e) {
            return "Stick-RobotS".equalsIgnoreCase(name);
        }
    }

    public static boolean isDcMotorModel(String name) {
        try {
            return isPropertyTrue(name, "isDcMotor");
        } catch (DeviceNotFoundException e) {
            // One entry is compared exactly, including its leading space, next to a
            // case-insensitive entry without the space, so both spellings of that name are
            // accepted.
            return "Genie-Dock".equalsIgnoreCase(name)
                    || "GenieIR-Dock".equalsIgnoreCase(name)
                    || "Genie-Dock3".equalsIgnoreCase(name)
                    || "X Selfie-Dock".equalsIgnoreCase(name)
                    || "Genie-Dock2".equalsIgnoreCase(name)
                    || "Picbot-Dock".equalsIgnoreCase(name)
                    || "Picbot-Dock-BLE".equalsIgnoreCase(name)
                    || " Picbot-Dock-BLE".equals(name)
                    || "FM360-Dock".equalsIgnoreCase(name)
                    || "S-photo-S".equalsIgnoreCase(name)
                    ;
        }
    }

    /**
     * Gives the same result as if every operator were ||; the single | only makes every comparison
     * run. Any model not listed here is still supported unless it is one of the two stick models.
     * For example, "PlugInCamera" returns true and "Stick-Agan" returns false.
     */
    public static boolean isSupportedModel(String model) {
        if (model.equals("Fiebot") || model.equals("Fiebot2L")
                | model.equals("Gimbal") || model.equals("Gimbal_NoRemote") || model.equals("Gimbal-D1")
                || model.equals("Genie_Ading")
                | model.equals("Genie_QinAiPai")
                | model.equals("Genie_FollowMe")
                | model.equals("GenieIR") | model.equals("GenieRF")
                | model.equals("SR04") | model.equals("Genie_Hv")
                | model.equals("A-Fu") | model.equals("A-Fu")) {
            return true;
        }
        return !model.equals("Selfie-Stick") && !model.equals("Stick-Agan");
    }

    /**
     * Only the models listed here return true; every other model, including unknown IDs, returns
     * false.
     */
    public static boolean isFullFeatureModel(String model) {
        if (model.equals("Fiebot") || model.equals("Gimbal") || model.equals("Gimbal-D1")
                || model.equals("Genie_Ading")
                || model.equals("Genie_QinAiPai")
                || model.equals("Genie_FollowMe")
                || model.equals("SR04")
                || model.equals("Fiebot2L")
                || model.equals("Genie_Hv")) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isFullFeatureModel, a model ID matching no branch falls through to true.
     */
    public static boolean isCompatibleModel(String model) {
        if (model.equals("Fiebot")) {
            return true;
        } else if (model.equals("Fiebot2L")) {
            return false;
        } else if (model.equals("Gimbal")) {
            return true;
        } else if (model.equals("Gimbal_NoRemote")) {
            return false;
        }else if (model.equals("Gimbal-D1")) {
            return true;
        }
        else if (model.equals("Genie_Ading")) {
            return true;
        } else if (model.equals("Genie_QinAiPai")) {
            return true;
        } else if (model.equals("Genie_FollowMe")) {
            return true;
        } else if (model.equals("SR04")) {
            return true;
        } else if (model.equals("GenieIR")) {
            return false;
        } else if (model.equals("GenieRF")) {
            return false;
        } else if (model.equals("A-Fu") || model.equals("A-Fu")) {
            return false;
        } else if (model.equals("Selfie-Stick")) {
            return false;
        } else if (model.equals("Stick-Agan")) {
            return false;
        } else if (model.equals("Genie_Hv")) {
            return true;
        } else if (model.equals("PlugInCamera")) {
            return false;
        }
        return true;
    }

    /**
     * 檢查該型號所需的底座 (及遙控器) 是否已連線
     */
    public static boolean isPairCompatible(String model, BleClient dock, BleClient hub) {
        // Each model named in these branches needs only a connected dock. Every other model,
        // including unknown IDs, needs both dock and hub connected. For example, "Gimbal" with a
        // connected dock and a null hub returns false.
        if(model.equals("Selfie-Stick")) {
            return dock != null && dock.connected;
        } else if(model.equals("Stick-Agan")) {
            return dock != null && dock.connected;
        } else if(model.equals("A-Fu") || model.equals("A-Fu")) {
            return dock != null && dock.connected;
        } else if(model.equals("GenieIR")) {
            return dock != null && dock.connected;
        } else if(model.equals("GenieRF")) {
            return dock != null && dock.connected;
        } else if(model.equals("Gimbal_NoRemote")) {
            return dock != null && dock.connected;
        } else if(model.equals("Fiebot2L")) {
            return dock != null && dock.connected;
        } else if(model.equals("PlugInCamera")) {
            return dock != null && dock.connected;
        } else {
            if(dock != null && dock.connected) {
                // Reached only when the dock is connected, so the result rests on the hub alone.
                return (hub != null && hub.connected);
            }
        }
        return false;
    }

    /**
     * 檢查遙控器是否可以經由此APP來控制
     * @param model 裝置型號ID
     * @param device 遙控器的藍牙裝置
     */
    public static boolean isRemoteMatchForDevice(Context ctx, String model, BluetoothDevice device) {
        // Resolves the Bluetooth name through DockRemoteManager and applies isRemoteMatch to it; a
        // null device gives false.
        if(device != null) {
            String deviceName = DockRemoteManager.getDeviceName(ctx, device);
            return isRemoteMatch(ctx, model, deviceName);
        }
        return false;
    }

    /**
     * Works like isModelMatch, but the name must pass DeviceSettings.isExtraDevice rather than
     * isKnownDevice. Models without a remote list, and models missing from the chain, end at the
     * final false.
     */
    public static boolean isRemoteMatch(Context ctx, String model, String remoteName) {
        if (TextUtils.isEmpty(remoteName) || !DeviceSettings.isExtraDevice(ctx, remoteName)) {
            return false;
        }
        if (model.equals("Fiebot")) {
            if (remoteName.equals("FieBot-Rmt") || remoteName.equals("FieBot-Rmt2")) {
                return true;
            }
        } else if (model.equals("Fiebot2L")) {
            if (remoteName.equals("")) {
                return true;
            }
        } else if (model.equals("Gimbal_NoRemote")) {
            return false;
        } else if (model.equals("Gimbal") || model.equals("Gimbal-D1")) {
            if (remoteName.equals("Gimbal-Remote") ||
                    remoteName.equals("FieBot-Rmt") ||
                    remoteName.equals("Genie-Rmt") ||
                    remoteName.equals("FieBot-Rmt2"))
                return true;
        } else if (model.equals("Genie_Ading")) {
            if (remoteName.equals("Genie-Rmt"))
                return true;
        } else if (model.equals("Genie_QinAiPai")) {
            if (remoteName.equals("Genie-Rmt"))
                return true;
        } else if (model.equals("Genie_FollowMe")) {
            if (remoteName.equals("Genie-Rmt"))
                return true;
        } else if (model.equals("SR04")) {
            if (remoteName.equals("Genie-Rmt"))
                return true;
        } else if (model.equals("GenieIR")) {
            return false;
        } else if (model.equals("GenieRF")) {
            return false;
        } else if (model.equals("A-Fu") || model.equals("A-Fu")) {
            return false;
        } else if (model.equals("Selfie-Stick")) {
            // Whether or not the name is in this list, every path for this model returns false.
            if (remoteName.equals("Stick-Robot") ||
                    remoteName.equals("WONEW BR17-BLE") ||
                    remoteName.equals("Wonew BR17-BLE") ||
                    remoteName.equals("Smart SelfieStick") ||
                    remoteName.equals("Lumi Elfi")
                    || remoteName.equals("Selfie_Stick_BLE")
                    || remoteName.equals("Stick-RobotS")
                    || remoteName.equals("i-Smile_BLE")
                )
                return false;
        } else if (model.equals("Stick-Agan")) {
            // As in the branch above, every path for this model ends in false, whatever the name.
            if (remoteName.equals("Stick-Robot") ||
                    remoteName.equals("WONEW BR17-BLE") ||
                    remoteName.equals("Wonew BR17-BLE") ||
                    remoteName.equals("BR7-BLE") ||
                    remoteName.equals("Smart SelfieStick") ||
                    remoteName.equals("Lumi Elfi")
                    || remoteName.equals("Selfie_Stick_BLE")
                    || remoteName.equals("Stick-RobotS")
                    || remoteName.equals("i-Smile_BLE")
                )
                return false;
        } else if (model.equals("Genie_Hv")) {
            if (remoteName.equals("Genie-Rmt"))
                return true;
        }
        return false;
    }

    /**
     * The dock connection must be connected and named with a non-empty name before isBiaxialDock
     * is asked; a null manager gives false. getDockConnection() is called twice and each call must
     * return non-null.
     */
    public static boolean isBiaxialDockDevice(DockRemoteManager drm) {
        if (drm != null && drm.getDockConnection().connected) {
            String name = drm.getDockConnection().getName();
            if (name != null && name.length() > 0) {
                if (isBiaxialDock(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts the name with or without a single leading space. client and its name must be
     * non-null, since getName().equals is called directly.
     */
    public static boolean isPicbotDockBle(BleClient client) {
        return client.getName().equals(" Picbot-Dock-BLE") || client.getName().equals("Picbot-Dock-BLE");

    }

    /**
     * Only "true" in any letter case, or "1", counts as true. For example "TRUE" gives true, while
     * "yes" or "0" give false. A missing property is not turned into false: the exception reaches
     * the caller.
     */
    public static boolean isPropertyTrue(String name, String p) throws DeviceNotFoundException {
        String property = getProperty(name, p);
        return "true".equalsIgnoreCase(property) || "1".equalsIgnoreCase(property);
    }

    // Throws when no registered property exists, so callers can fall back to their built-in name lists
    public static String getProperty(String name, String p) throws DeviceNotFoundException {
        // Missing name and missing property are both reported through the same exception.
        Map<String, String> properties = getProperties(name);
        // containsKey is checked rather than a null result. A key stored with a null value
        // therefore yields the string "null" from String.valueOf, which isPropertyTrue reads as
        // false instead of throwing.
        if(properties != null && properties.containsKey(p)) {
            return String.valueOf(properties.get(p));
        } else {
            // The message names the looked-up device and the property.
            throw new DeviceNotFoundException(name, p);
        }
    }

    /**
     * ensureMap runs first, so a lookup before any putProperties returns null rather than failing
     * on a null map.
     */
    private static Map<String, String> getProperties(String key) {
        ensureMap();
        return propertyCache.get(key);
    }
}
