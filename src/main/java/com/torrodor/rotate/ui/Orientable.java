/*
 * Views that accept a rotation angle, which RotateLayout reads as degrees.
 */
package com.torrodor.rotate.ui;

public interface Orientable {
	void setOrientation(int angle);
}
