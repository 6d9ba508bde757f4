/*
 * Maps the offset between a calibrated face rectangle and the current one to a one-byte direction
 * code, using only the centre points of the two RectF values. Three methods pick a quadrant by
 * strictly comparing both centre coordinates. reverseAdjustedDirection instead compares a single
 * axis chosen by the rotation angle. Each method then selects among the codes 37, 38, 39 and 40
 * from the screen rotation or rotation angle and the lens value. In every method a lens of 0
 * exchanges 37 with 39 and 38 with 40, compared with any other lens value. The methods are static
 * and keep no state, so call order does not matter.
 */
package com.torrodor.camera.face;

import android.graphics.RectF;

public class DirectionCalculator {

    // 計算移動方向
    public static byte moveDirection(RectF calibratedFaceRect, RectF currentRect, int screenRotation, int lens) {
        // The four quadrant branches are mutually exclusive. If the centres share an x or a y
        // value, no branch matches and the result is 0. Within each quadrant, screenRotation 180
        // gives the codes that 0 gives with the lens roles exchanged, and the last branch does the
        // same for 270.
        byte direction;
        // Example: calibrated centre (100, 50) and current centre (80, 70) give 100 > 80 and 50 <
        // 70, so this branch runs. With screenRotation 0 and lens 1 the result is 38; with lens 0
        // it is 40.
        if (calibratedFaceRect.centerX() > currentRect.centerX() && calibratedFaceRect.centerY() < currentRect.centerY()) {
            if (screenRotation == 0) {
                if (lens != 0) {
                    direction = 38;
                } else {
                    direction = 40;
                }
            } else if (screenRotation == 180) {
                if (lens != 0) {
                    direction = 40;
                } else {
                    direction = 38;
                }
            } else if (screenRotation == 270) {
                if (lens != 0) {
                    direction = 39;
                } else {
                    direction = 37;
                }
            } else {
                // Any screenRotation other than 0, 180 or 270 lands here, which includes 90 and
                // any unexpected value.
                if (lens != 0) {
                    direction = 37;
                } else {
                    direction = 39;
                }
            }
        } else if (calibratedFaceRect.centerX() > currentRect.centerX() && calibratedFaceRect.centerY() > currentRect.centerY()) {
            if (screenRotation == 0) {
                if (lens != 0) {
                    direction = 39;
                } else {
                    direction = 37;
                }
            } else if (screenRotation == 180) {
                if (lens != 0) {
                    direction = 37;
                } else {
                    direction = 39;
                }
            } else if (screenRotation == 270) {
                if (lens != 0) {
                    direction = 40;
                } else {
                    direction = 38;
                }
            } else {
                if (lens != 0) {
                    direction = 38;
                } else {
                    direction = 40;
                }
            }
        } else if (calibratedFaceRect.centerX() < currentRect.centerX() && calibratedFaceRect.centerY() < currentRect.centerY()) {
            if (screenRotation == 0) {
                if (lens != 0) {
                    direction = 37;
                } else {
                    direction = 39;
                }
            } else if (screenRotation == 180) {
                if (lens != 0) {
                    direction = 39;
                } else {
                    direction = 37;
                }
            } else if (screenRotation == 270) {
                if (lens != 0) {
                    direction = 38;
                } else {
                    direction = 40;
                }
            } else {
                if (lens != 0) {
                    direction = 40;
                } else {
                    direction = 38;
                }
            }
        } else if (calibratedFaceRect.centerX() < currentRect.centerX() && calibratedFaceRect.centerY() > currentRect.centerY()) {
            if (screenRotation == 0) {
                if (lens != 0) {
                    direction = 40;
                } else {
                    direction = 38;
                }
            } else if (screenRotation == 180) {
                if (lens != 0) {
                    direction = 38;
                } else {
                    direction = 40;
                }
            } else if (screenRotation == 270) {
                if (lens != 0) {
                    direction = 37;
                } else {
                    direction = 39;
                }
            } else {
                if (lens != 0) {
                    direction = 39;
                } else {
                    direction = 37;
                }
            }
        } else {
            // Reached when the centres share an x or y value, including identical rectangles.
            direction = 0;
        }
        return direction;
    }

    // 根據移動方向與螢幕方向，調整方向
    public static byte adjustedDirection(RectF calibratedFaceRect, RectF currentRect, int rotation, int screenRotation, int lens) {
        // Starts at 0 so that an unmatched quadrant, or a screenRotation outside 0, 90, 180 and
        // 270, returns 0 and also skips the lens swap below.
        byte direction = 0;
        if (calibratedFaceRect.centerX() > currentRect.centerX() && calibratedFaceRect.centerY() < currentRect.centerY()) {
            // In this method 0 and 90 share one code and 180 and 270 share the other, before any
            // lens adjustment.
            if (screenRotation == 0) {
                direction = 37;
            } else if (screenRotation == 180 || screenRotation == 270) {
                direction = 39;
            } else if (screenRotation == 90) {
                direction = 37;
            }
        } else if (calibratedFaceRect.centerX() > currentRect.centerX() && calibratedFaceRect.centerY() > currentRect.centerY()) {
            if (screenRotation == 0) {
                direction = 38;
            } else if (screenRotation == 180 || screenRotation == 270) {
                direction = 40;
            } else if (screenRotation == 90) {
                direction = 38;
            }
        } else if (calibratedFaceRect.centerX() < currentRect.centerX() && calibratedFaceRect.centerY() < currentRect.centerY()) {
            if (screenRotation == 0) {
                direction = 40;
            } else if (screenRotation == 180 || screenRotation == 270) {
                direction = 38;
            } else if (screenRotation == 90) {
                direction = 40;
            }
        } else if (calibratedFaceRect.centerX() < currentRect.centerX() && calibratedFaceRect.centerY() > currentRect.centerY()) {
            if (screenRotation == 0) {
                direction = 39;
            } else if (screenRotation == 180 || screenRotation == 270) {
                direction = 37;
            } else if (screenRotation == 90) {
                direction = 39;
            }
        }
        // Example: centres (100, 50) and (80, 70) with screenRotation 270 set 39 in the first
        // branch, and with lens 0 this swap turns it into 37.
        if (direction != 0 && lens == 0) {
            // 鏡頭為 0 時方向對調
            if (direction == 37) {
                direction = 39;
            } else if (direction == 38) {
                direction = 40;
            } else if (direction == 39) {
                direction = 37;
            } else if (direction == 40) {
                direction = 38;
            }
        }
        return direction;
    }

    // 依螢幕方向與鏡頭計算移動方向
    public static byte reverseDirection(RectF calibratedFaceRect, RectF currentRect, int screenRotation
            , int lens) {
        // Here screenRotation 0 and 180 give the same code. A value of 90, or anything other than
        // 0, 180 and 270, gives 0 in every quadrant.
        byte direction;
        if (calibratedFaceRect.centerX() > currentRect.centerX() && calibratedFaceRect.centerY() < currentRect.centerY()) {
            // Example: centres (100, 50) and (80, 70) with screenRotation 180 and lens 1 give 40.
            // The same input with screenRotation 90 gives 0.
            if (screenRotation == 0 || screenRotation == 180) {
                if (lens != 0) {
                    direction = 40;
                } else {
                    direction = 38;
                }
            } else if (screenRotation == 270) {
                if (lens != 0) {
                    direction = 39;
                } else {
                    direction = 37;
                }
            } else {
                direction = 0;
            }
        } else if (calibratedFaceRect.centerX() > currentRect.centerX() && calibratedFaceRect.centerY() > currentRect.centerY()) {
            if (screenRotation == 0 || screenRotation == 180) {
                if (lens != 0) {
                    direction = 37;
                } else {
                    direction = 39;
                }
            } else if (screenRotation == 270) {
                if (lens != 0) {
                    direction = 40;
                } else {
                    direction = 38;
                }
            } else {
                direction = 0;
            }
        } else if (calibratedFaceRect.centerX() < currentRect.centerX() && calibratedFaceRect.centerY() < currentRect.centerY()) {
            if (screenRotation == 0 || screenRotation == 180) {
                if (lens != 0) {
                    direction = 39;
                } else {
                    direction = 37;
                }
            } else if (screenRotation == 270) {
                if (lens != 0) {
                    direction = 38;
                } else {
                    direction = 40;
                }
            } else {
                direction = 0;
            }
        } else if (calibratedFaceRect.centerX() < currentRect.centerX() && calibratedFaceRect.centerY() > currentRect.centerY()) {
            if (screenRotation == 0 || screenRotation == 180) {
                if (lens != 0) {
                    direction = 38;
                } else {
                    direction = 40;
                }
            } else if (screenRotation == 270) {
                if (lens != 0) {
                    direction = 37;
                } else {
                    direction = 39;
                }
            } else {
                direction = 0;
            }
        } else {
            // Equal x or equal y centres fall through to here.
            direction = 0;
        }
        return direction;
    }

    // 依旋轉角度決定方向
    public static byte reverseAdjustedDirection(RectF calibratedFaceRect, RectF currentRect, int rotation, int screenRotation
            , int lens) {
        // The rotation angle picks one axis: 0 and 180 compare only y, 90 and 270 compare only x,
        // and any other angle leaves 0. Each comparison is a single strict less-than, so equal
        // centres take the else branch and still produce a code, unlike the three quadrant
        // methods.
        byte direction = 0;
        if (rotation == 0) {
            // Example: rotation 0 with calibrated y 50 and current y 70 gives 37, and lens 0 then
            // turns it into 39.
            if (calibratedFaceRect.centerY() < currentRect.centerY()) {
                direction = 37;
            } else {
                direction = 39;
            }
        } else if (rotation == 180) {
            if (calibratedFaceRect.centerY() < currentRect.centerY()) {
                direction = 39;
            } else {
                direction = 37;
            }
        } else if (rotation == 270) {
            // For 270 a smaller calibrated x gives 37, which is the reverse of 90, where it gives
            // 39.
            if (calibratedFaceRect.centerX() < currentRect.centerX()) {
                direction = 37;
            } else {
                direction = 39;
            }
        } else if (rotation == 90) {
            if (calibratedFaceRect.centerX() < currentRect.centerX()) {
                direction = 39;
            } else {
                direction = 37;
            }
        }
        // Only 37 and 39 are produced above, so only those two need exchanging.
        if (direction != 0 && lens == 0) {
            // 鏡頭為 0 時方向對調
            if (direction == 37) {
                direction = 39;
            } else if (direction == 39) {
                direction = 37;
            }
        }
        return direction;
    }

}
