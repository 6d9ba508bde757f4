/*
 * Declares an interface with no methods that types implement only to be recognized.
 */
package com.torrodor.camera;

public interface CameraMarker {

    /**
     * 此介面類別並無特別的主動功能，祇提供辨識功能。
     */

}
