package com.torrodor.camera.face;

/**
 * Told when a face view's auto-shot takes a photo: one centred face, two faces together, or a group.
 */
public interface FaceTrackingListener {
    void onTakePicAutoSingle();

    void onTakePicAutoDouble();

    void onTakePicAutoMulti();
}
