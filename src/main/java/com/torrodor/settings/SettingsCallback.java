package com.torrodor.settings;

/**
 * Told after a settings row (CameraSettingsBuilder, SettingsItemFactory) has stored its new value,
 * so the camera screen can apply it. Each method does nothing unless the screen overrides it.
 */
public interface SettingsCallback {
    default void onPhotoQualityChanged() {
    }

    default void onVideoQualityChanged() {
    }

    default void onManualModeChanged() {
    }

    default void onFaceModeChanged() {
    }

    default void onFaceTrackingChanged() {
    }

    default void onExposureChanged() {
    }

    default void onTrackingSpeedChanged() {
    }

    default void onRemoteCountdownChanged() {
    }

    default void onCountdownSpeedChanged() {
    }

    default void onTrackingSensitivityChanged() {
    }

    default void onIrSensitivityChanged() {
    }

    default void onHoldingChanged() {
    }

    default void onVideoTrackingDefaultChanged() {
    }

    default void onFaceFrameChanged() {
    }

    /** The "custom face position" row was tapped: open the target position editor. */
    default void onCustomFaceSettingClick() {
    }

    default void onMuteChanged() {
    }

    default void onBluetoothHeadsetChanged() {
    }
}
