package com.torrodor.camera.face;

/**
 * How the stick's motor axis relates to the screen: following the orientation sensor, or fixed to portrait.
 */
public enum MotorOrientation {
    ORIENTATION_SENSOR,
    ORIENTATION_PORTRAIT
}
