package com.torrodor.gimbal;

import android.util.Log;

import com.torrodor.lib.PrefUtils;

/**
 * Utility to parse pan and tilt degree feedback
 */
public class GimbalDegreeParser {

    /**
     * Calculate shortest path to rotate from from to to angle.
     */
    public static int shortestAngleDiff(int from, int to) {
        // Java's % keeps the sign of the dividend, so diff lies in (-360, 360) before being folded
        // into [-180, 180]. Example: from 350 to 10 gives -340, which becomes +20.
        int diff = (to - from) % 360;
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }
        return diff;
    }

    /**
     * Parse pan degree from raw bytes.
     */
    public static int parsePanDegree(byte[] rawData) {
        return parseDegree(rawData);
    }

    /**
     * Parse tilt degree from raw bytes.
     */
    public static int parseTiltDegree(byte[] rawData) {
        return parseDegree(rawData);
    }

    /**
     * Only a 6-byte frame is decoded, from bytes 3 and 4. Any other length returns 0, which looks
     * the same as a real reading of 0 degrees.
     */
    private static int parseDegree(byte[] rawData) {
        int result = 0;
        if (rawData.length == 6) {
            rawData = new byte[]{rawData[3], rawData[4]};
            // The hex string is only used for the log line.
            StringBuilder buf = new StringBuilder(rawData.length);
            for (int i = 0; i < 2; i++) {
                buf.append(String.format("%02X ", rawData[i]));
            }
            result = PrefUtils.bytesToInt(rawData);
            Log.e("tomas", "tomasParseDegree:" + buf + " result:" + result);
        }
        return result;
    }
}
