/*
 * Mutable holder for one gimbal target: pan and tilt, compared modulo 360, plus a move time;
 * PositionSequencer treats time 0 as an absolute move, otherwise seconds.
 */
package com.torrodor.gimbal;

public class GimbalPose {
    int pan;
    int tilt;
    int time;
    public int getPan() {
        return pan;
    }
    public void setPan(int pan) {
        this.pan = pan;
    }
    public int getTilt() {
        return tilt;
    }
    public void setTilt(int tilt) {
        this.tilt = tilt;
    }
    public int getTime() {
        return time;
    }
    public void setTime(int time) {
        this.time = time;
    }
    @Override
    public String toString(){
        return "pan:" +pan+" tilt:"+tilt+" time:"+time;
    }
}
