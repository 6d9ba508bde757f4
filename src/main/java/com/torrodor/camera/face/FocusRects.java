/*
 * Builds screen-space RectF frames for face tracking from a DisplayGeometry and stored
 * preferences, and maps camera rectangles and Camera.Face regions into view coordinates. The
 * public frame methods differ only in the flags and margin they hand to computeRect, which centers
 * a square of side shortEdge times (margin plus the stored frame ratio) at a stored offset and may
 * stretch it to full screen on one axis. The mapping methods optionally mirror x, build one rect
 * or the union of several, then let the caller's Matrix transform it. offsetSteps turns the center
 * distance between a user rect and a screen rect into whole step counts.
 */
package com.torrodor.camera.face;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.PreferenceStore;

import java.util.ArrayList;

public class FocusRects {

    /**
     * If startRotation and the current rotation are both in the 0/180 group or both in the 90/270
     * group, wide is set and manual cleared, otherwise the reverse; exactly one flag is set, so
     * the rect is stretched to full screen on one axis. It uses the large offsets and a margin of
     * getMargin()/1.5 + 0.10, so 0.15 gives 0.20.
     */
    public static RectF previewRect(Context cont, int startRotation, DisplayGeometry d) {
        boolean manual = false;
        boolean wide = false;
        if ((startRotation == 0) || (startRotation == 180)) {
            if ((d.getRotation() == 0) || (d.getRotation() == 180)) {
                wide = true;
            } else {
                manual = true;
            }
        } else if ((d.getRotation() == 0) || (d.getRotation() == 180)) {
            manual = true;
        } else {
            wide = true;
        }
        return computeRect(cont, true, d.getLongSide(), d.getShortSide(), d.getRotation(), manual, wide, d.getMargin() / 1.5F + 0.10F);
    }

    /**
     * Computes exactly what previewRect does for the same startRotation and geometry.
     */
    public static RectF previewRectFor(Context cont, MotorOrientation orientation, int startRotation, DisplayGeometry d) {
        boolean manual = false;
        boolean wide = false;
        if ((startRotation == 0) || (startRotation == 180)) {
            if ((d.getRotation() == 0) || (d.getRotation() == 180)) {
                wide = true;
            } else {
                manual = true;
            }
        } else if ((d.getRotation() == 0) || (d.getRotation() == 180)) {
            manual = true;
        } else {
            wide = true;
        }
        return computeRect(cont, true, d.getLongSide(), d.getShortSide(), d.getRotation(), manual, wide, d.getMargin() / 1.5F + 0.10F);
    }

    /**
     * Both flags are set, so the result stays a square at the non-large offsets, with the geometry
     * margin plus 0.15.
     */
    public static RectF defaultRect(Context cont, DisplayGeometry d) {
        return computeRect(cont, false, d.getLongSide(), d.getShortSide(), d.getRotation(), true, true, d.getMargin() + 0.15F);
    }

    // Square target rect around the stored midpoint; an unset flag stretches it across the full screen on that axis.
    private static RectF computeRect(Context cont, boolean large, int longSide, int shortSide, int rotation, boolean manual, boolean wide, float margin) {
        float centerXOffset;
        float centerYOffset;

        // The square is sized from the smaller side even if the two sides arrive swapped.
        float shortEdge = Math.min(longSide, shortSide);

        // Manufacturer names are compared case-insensitively; the first test adds 0.10 and the
        // second 0.05, so a margin of 0.20 becomes 0.30 or 0.25.
        if ((DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) || (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus"))) {
            margin = (float) (margin + 0.10D);
        } else if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("samsung")) {
            margin = (float) (margin + 0.05D);
        }
        // Example: shortEdge 1080, margin 0.20 and a stored ratio of 0.30 give targetSize 540 and
        // so halfSize 270.
        float targetSize = shortEdge * (margin + PreferenceStore.getFaceTrackingFrameSizeRatio(cont));
        // large picks the Stick midpoint preferences, otherwise the H/V ones; the H pair serves 0
        // and 180 and the V pair 90 and the last branch, with signs flipped per rotation. Any
        // rotation other than 0, 90 or 180 takes the last branch.
        if (!large) {
            if (rotation == 0) {
                centerXOffset = PreferenceStore.getMidpointHX(cont);
                centerYOffset = PreferenceStore.getMidpointHY(cont);
            } else if (rotation == 90) {
                centerXOffset = -PreferenceStore.getMidpointVX(cont);
                centerYOffset = PreferenceStore.getMidpointVY(cont);
            } else if (rotation == 180) {
                centerXOffset = -PreferenceStore.getMidpointHX(cont);
                centerYOffset = -PreferenceStore.getMidpointHY(cont);
            } else {
                centerXOffset = PreferenceStore.getMidpointVX(cont);
                centerYOffset = -PreferenceStore.getMidpointVY(cont);
            }
        } else if (rotation == 0) {
            centerXOffset = PreferenceStore.getMidpointStickHX(cont);
            centerYOffset = PreferenceStore.getMidpointStickHY(cont);
        } else if (rotation == 90) {
            centerXOffset = -PreferenceStore.getMidpointStickVX(cont);
            centerYOffset = PreferenceStore.getMidpointStickVY(cont);
        } else if (rotation == 180) {
            centerXOffset = -PreferenceStore.getMidpointStickHX(cont);
            centerYOffset = -PreferenceStore.getMidpointStickHY(cont);
        } else {
            centerXOffset = PreferenceStore.getMidpointStickVX(cont);
            centerYOffset = -PreferenceStore.getMidpointStickVY(cont);
        }
        // Offsets are fractions of shortEdge from the screen center; longSide / 2 is integer
        // division, so 1921 gives 960, and an x offset of 0.1 with shortEdge 1080 moves the center
        // 108 pixels.
        float centerX = longSide / 2 + centerXOffset * shortEdge;
        float centerY = shortSide / 2 + centerYOffset * shortEdge;

        float halfSize = targetSize / 2.0F;

        float rectLeft = centerX - halfSize;
        float rectTop = centerY - halfSize;
        float rectRight = centerX + halfSize;
        float rectBottom = centerY + halfSize;

        // At 0 and 180 manual governs the x span and wide the y span; at other rotations the roles
        // swap. A cleared flag replaces both edges on that axis with 0 and the full side.
        if ((rotation == 0) || (rotation == 180)) {
            if (!manual) {
                rectRight = longSide;
                rectLeft = 0.0F;
            }
            if (!wide) {
                rectBottom = shortSide;
                rectTop = 0.0F;
            }
        } else {
            if (!manual) {
                rectBottom = shortSide;
                rectTop = 0.0F;
            }
            if (!wide) {
                rectRight = longSide;
                rectLeft = 0.0F;
            }
        }

        return new RectF(rectLeft, rectTop, rectRight, rectBottom);
    }

    /**
     * The manual argument fills computeRect's wide slot while its manual is fixed true, so passing
     * false stretches the rect over the full short side at 0 and 180 and over the full long side
     * at other rotations.
     */
    public static RectF previewRectMargin(Context cont, boolean manual, DisplayGeometry d) {
        return computeRect(cont, false, d.getLongSide(), d.getShortSide(), d.getRotation(), true, manual, d.getMargin() + 0.1F);
    }

    /**
     * Only cameraId == 1 mirrors x about width. Mirroring leaves left greater than right.
     * Matrix.mapRect maps all four corners and stores their bounds, so the result is ordered
     * again.
     */
    public static RectF mapRectRotated(Rect src, int cameraId, int width, Matrix matrix) {
        RectF previewBox = new RectF();
        float left;
        float right;

        // Mirroring subtracts each edge from width: with width 1000, left 100 and right 300 become
        // 900 and 700.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            left = width - src.left;
            right = width - src.right;
        } else {
            left = src.left;
            right = src.right;
        }
        previewBox.set(left, src.top, right, src.bottom);
        matrix.mapRect(previewBox);
        return previewBox;
    }

    /**
     * The horizontal span runs from the left edge of the rect whose center is further left to the
     * right edge of the other. The vertical span is chosen the same way by centerY. Any nonzero
     * cameraId mirrors x.
     */
    public static RectF spanRects(Rect srcA, Rect srcB, int cameraId, int width, Matrix srcMatrix) {
        RectF previewBox = new RectF();

        float left;
        float right;

        // Example, front camera, width 1000, A spanning 100..200 and B 400..500: A's center is
        // further left, giving left 900 and right 500 before mapRect reorders them.
        if (srcA.centerX() < srcB.centerX()) {
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                left = srcA.left;
                right = srcB.right;
            } else {
                left = width - srcA.left;
                right = width - srcB.right;
            }
        } else if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            left = srcB.left;
            right = srcA.right;
        } else {
            left = width - srcB.left;
            right = width - srcA.right;
        }

        float top;
        float bottom;
        if (srcA.centerY() < srcB.centerY()) {
            top = srcA.top;
            bottom = srcB.bottom;
        } else {
            top = srcB.top;
            bottom = srcA.bottom;
        }
        previewBox.set(left, top, right, bottom);
        srcMatrix.mapRect(previewBox);

        return previewBox;
    }

    /**
     * Same steps as mapRectRotated, but the caller decides mirroring with a flag instead of a
     * camera id.
     */
    public static RectF mirrorRect(Rect src, boolean mirror, int width, Matrix matrix) {
        RectF previewBox = new RectF();
        float left;
        float right;

        if (mirror) {
            left = width - src.left;
            right = width - src.right;
        } else {
            left = src.left;
            right = src.right;
        }
        previewBox.set(left, src.top, right, src.bottom);
        matrix.mapRect(previewBox);
        return previewBox;
    }

    /**
     * Camera.Face rects use the driver's -1000..1000 space, and cameraId != 0 mirrors them by
     * negating centerX. Edges are rebuilt from the center with integer halves, so an odd width of
     * 201 comes back as 200.
     */
    public static RectF faceRect(Camera.Face face, int cameraId, Matrix matrix) {
        RectF r = new RectF();

        float right;
        float left;
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            left = face.rect.centerX() - face.rect.width() / 2;
            right = face.rect.centerX();
        } else {
            // Mirrored example: centerX 300 and width 200 give left -400 and, after the half width
            // is added below, right -200.
            left = -face.rect.centerX() - face.rect.width() / 2;
            right = -face.rect.centerX();
        }

        right += face.rect.width() / 2;

        r.set(left, face.rect.centerY() - face.rect.height() / 2, right, face.rect.centerY() + face.rect.height() / 2);
        matrix.mapRect(r);
        return r;
    }

    /**
     * Unions two faces like spanRects but in driver coordinates, rebuilding edges from centers
     * with integer halves. Any nonzero cameraId negates centers, reversing their order, so the
     * face with the larger raw centerX supplies the left edge: a at -200 and b at 300, both 100
     * wide, give left -350 and right 250.
     */
    public static RectF spanFaces(Camera.Face aFace, Camera.Face bFace, int cameraId, Matrix matrix) {
        RectF r = new RectF();

        float left, right;

        if (aFace.rect.centerX() < bFace.rect.centerX()) {
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                left = aFace.rect.centerX() - aFace.rect.width() / 2;
                right = bFace.rect.centerX() + bFace.rect.width() / 2;
            } else {
                left = -bFace.rect.centerX() - bFace.rect.width() / 2;
                right = -aFace.rect.centerX() + aFace.rect.width() / 2;
            }
        } else {
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                left = bFace.rect.centerX() - bFace.rect.width() / 2;
                right = aFace.rect.centerX() + aFace.rect.width() / 2;
            } else {
                left = -aFace.rect.centerX() - aFace.rect.width() / 2;
                right = -bFace.rect.centerX() + bFace.rect.width() / 2;
            }
        }

        float top;
        float bottom;
        if (aFace.rect.centerY() < bFace.rect.centerY()) {
            top = aFace.rect.centerY() - aFace.rect.height() / 2;
            bottom = bFace.rect.centerY() + bFace.rect.height() / 2;
        } else {
            top = bFace.rect.centerY() - bFace.rect.height() / 2;
            bottom = aFace.rect.centerY() + aFace.rect.height() / 2;
        }
        r.set(left, top, right, bottom);
        matrix.mapRect(r);

        return r;
    }

    /**
     * With two or more rects it takes the smallest left and top and largest right and bottom
     * against seeds of 5000 and 0, so the result assumes coordinates between 0 and 5000. Otherwise
     * it reads list.get(0), so a null or empty list throws there.
     */
    public static RectF boundingRects(ArrayList<Rect> list, int cameraId, int width, Matrix matrix) {
        RectF previewBox = new RectF();
        float top, bottom, left, right;
        if (list != null && list.size() >= 2) {

            left = 5000.0f;
            right = 0.0f;
            top = 5000.0f;
            bottom = 0.0f;
            for (int ii = 0; ii < list.size(); ii++) {
                Rect srcA = list.get(ii);

                if (left > srcA.left) {
                    left = srcA.left;
                }
                if (right < srcA.right) {
                    right = srcA.right;
                }
                if (top > srcA.top) {
                    top = srcA.top;
                }
                if (bottom < srcA.bottom) {
                    bottom = srcA.bottom;
                }
            }
            // Mirroring once after the union suffices, since width minus the extremes gives the
            // extremes of the mirrored rects, with left and right exchanged until mapRect reorders
            // them.
            if (cameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
                left = width - left;
                right = width - right;
            }
        } else {
            Rect srcA = list.get(0);
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                left = srcA.left;
                right = srcA.right;
            } else {
                left = width - srcA.left;
                right = width - srcA.right;
            }

            top = srcA.top;
            bottom = srcA.bottom;
        }
        previewBox.set(left, top, right, bottom);
        matrix.mapRect(previewBox);

        return previewBox;
    }

    /**
     * Unions any number of faces in driver coordinates; a single face yields the same rect as
     * faceRect, and a null or empty list throws at list.get(0).
     */
    public static RectF boundingFaces(ArrayList<Camera.Face> list, int cameraId, Matrix matrix) {
        RectF r = new RectF();

        float top, bottom, left, right;
        // Since face coordinates span -1000..1000, right and bottom are seeded at -5000 rather
        // than the 0 used by boundingRects, so faces at negative x or y are still enclosed.
        if (list != null && list.size() >= 2) {
            left = 5000.0f;
            right = -5000.0f;
            top = 5000.0f;
            bottom = -5000.0f;

            for (int ii = 0; ii < list.size(); ii++) {
                Camera.Face aFace = list.get(ii);

                int fX = aFace.rect.centerX();
                // Each face is mirrored on its own by negating centerX before the comparison, so
                // the union is taken in mirrored space.
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (left > fX - aFace.rect.width() / 2) {
                        left = aFace.rect.centerX() - aFace.rect.width() / 2;
                    }
                    if (right < aFace.rect.centerX() + aFace.rect.width() / 2) {
                        right = aFace.rect.centerX() + aFace.rect.width() / 2;
                    }
                } else {
                    if (left > -fX - aFace.rect.width() / 2) {
                        left = -aFace.rect.centerX() - aFace.rect.width() / 2;
                    }
                    if (right < -aFace.rect.centerX() + aFace.rect.width() / 2) {
                        right = -aFace.rect.centerX() + aFace.rect.width() / 2;
                    }
                }

                if (top > aFace.rect.centerY() - aFace.rect.height() / 2) {
                    top = aFace.rect.centerY() - aFace.rect.height() / 2;
                }
                if (bottom < aFace.rect.centerY() + aFace.rect.height() / 2) {
                    bottom = aFace.rect.centerY() + aFace.rect.height() / 2;
                }
            }
        } else {
            Camera.Face aFace = list.get(0);
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                left = aFace.rect.centerX() - aFace.rect.width() / 2;
                right = aFace.rect.centerX();
            } else {
                left = -aFace.rect.centerX() - aFace.rect.width() / 2;
                right = -aFace.rect.centerX();
            }

            right += aFace.rect.width() / 2;

            top = aFace.rect.centerY() - aFace.rect.height() / 2;
            bottom = aFace.rect.centerY() + aFace.rect.height() / 2;
        }
        r.set(left, top, right, bottom);
        matrix.mapRect(r);

        return r;
    }

    /**
     * Never returns less than one step, even for a tiny delta.
     */
    private static int stepsFor(float delta, int sensorPixels, float density) {
        return clampedSteps(sensorPixels, delta, density, 1);
    }

    /**
     * Zero when the condition is false, otherwise the same count stepsFor gives.
     */
    private static int stepsForIf(float delta, boolean distortionCondition, int sensorPixels, float density) {
        return distortionCondition ? clampedSteps(sensorPixels, delta, density, 1) : 0;
    }

    // Steps needed to cover delta, never below min; 1 when density is not positive.
    private static int clampedSteps(int sensorPixels, float delta,
                                    float density, int min) {
        // Example: 100 sensor pixels at density 2 give a vector width of 200; delta 450 rounds
        // 2.25 to 2, and delta 50 rounds to 0 and is raised to min. A non-positive sensorPixels
        // leaves the initial 1.
        int result = 1;
        if (density > 0.0F) {
            float vectorWidth = (float) sensorPixels * density;
            if (vectorWidth > 0) {
                result = Math.round(delta / vectorWidth);
            }
            if (result < min) {
                result = min;
            }
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Returns {xSteps, ySteps} as non-negative counts; direction is not encoded. An axis gets 0
     * when the user center falls inside screen on that axis, tested with RectF.contains, which
     * excludes the right and bottom edges. At any rotation other than 0 and 180 the axes swap, so
     * xSteps comes from the vertical distance over sensor height. ySteps is computed only when
     * biaxial is true.
     */
    public static int[] offsetSteps(boolean biaxial, int sensorWidth, int sensorHeight, float density, DisplayGeometry dGem, RectF user, RectF screen) {
        int rotation = dGem.getRotation();
        int xSteps;
        int ySteps;
        if ((rotation == 0) || (rotation == 180)) {
            // Each test pairs the user coordinate with the screen's own center on the other axis,
            // so only one axis decides. At rotation 0 with screen x 0..1000, user centerX 1500
            // lies outside and gives delta 1000; centerX exactly 1000 also counts as outside. An
            // empty screen contains nothing, so both axes are computed.
            if (screen.contains(user.centerX(), screen.centerY())) {
                xSteps = 0;
            } else {
                xSteps = stepsFor(Math.abs(user.centerX() - screen.centerX()), sensorWidth, density);
            }

            if (screen.contains(screen.centerX(), user.centerY())) {
                ySteps = 0;
            } else {
                ySteps = stepsForIf(Math.abs(user.centerY() - screen.centerY()), biaxial, sensorHeight, density);
            }
        } else {
            if (screen.contains(screen.centerX(), user.centerY())) {
                xSteps = 0;
            } else {
                xSteps = stepsFor(Math.abs(user.centerY() - screen.centerY()), sensorHeight, density);
            }

            if (screen.contains(user.centerX(), screen.centerY())) {
                ySteps = 0;
            } else {
                ySteps = stepsForIf(Math.abs(user.centerX() - screen.centerX()), biaxial, sensorWidth, density);
            }
        }

        int[] offsets = {xSteps, ySteps};
        return offsets;
    }

    /**
     * Both flags are set, so the result stays square at the non-large offsets, with the geometry
     * margin plus 0.03.
     */
    public static RectF wideRect(Context cont, DisplayGeometry d) {
        return computeRect(cont, false, d.getLongSide(), d.getShortSide(), d.getRotation(), true, true, d.getMargin() + 0.03F);    }

    /**
     * Takes the same arguments to computeRect as previewRectMargin, so it returns the same rect
     * for the same inputs.
     */
    public static RectF rectWithMarginFlag(Context cont, boolean manual, DisplayGeometry d) {
        return computeRect(cont, false, d.getLongSide(), d.getShortSide(), d.getRotation(), true, manual, d.getMargin() + 0.1F);    }


}
