/*
 * Keeps frame-rate statistics: add() stamps each frame and bumps a running total, and a worker
 * thread started by startCalculate() runs calculate() every 400 ms to count the frames in the
 * newest second and update the current, highest and lowest counts. add() and calculate() both lock
 * on the instance around the timestamp list, while the getters read their fields without that
 * lock.
 */
package com.galnovio.media.tools;

import java.util.ArrayList;
import java.util.List;

public class DataCollect {
    private long mFps = 0;
    private int mMax = 0;
    /**
     * Stays at Integer.MAX_VALUE until the first window is counted.
     */
    private int mMin = Integer.MAX_VALUE;
    private int mCur = 0;
    private List<Long> mList = new ArrayList<>();

    private volatile boolean mCalculate = false;

    // Counts the frames recorded within one second before the newest one,
    // updates current/max/min and drops all older timestamps.
    private void calculate(){
        synchronized (this){
            try{
                int size = mList.size();
                // Fewer than five stamps leaves every statistic unchanged.
                if(size>=5){
                    long lastTime = mList.get(size - 1);
                    boolean flag = false;
                    for(int i= size-2;i>-1;i--){
                        // Walking downward keeps lower indexes valid while removing, and once flag
                        // is set every earlier stamp is dropped.
                        if(flag){
                            mList.remove(i);
                        }else{
                            if(lastTime-mList.get(i)>1000){
                                // Stamps 0, 300, 600, 900, 1200 give size 5; only index 0 lies
                                // over 1000 ms back, so mCur = 5-0-1 = 4.
                                mCur = size-i-1;
                                if(mCur>mMax){
                                    mMax = mCur;
                                }
                                if(mCur<mMin){
                                    mMin = mCur;
                                }
                                mList.remove(i);
                                flag = true;
                            }
                        }
                    }
                }
            }catch (Exception ex){
                mList.clear();
                ex.printStackTrace();
            }
        }
    }

    public void add(){
        synchronized (this){
            ++mFps;
            mList.add(System.currentTimeMillis());
        }
    }

    public int getCur() {
        return mCur;
    }

    public long getFps() {
        return mFps;
    }

    public int getMax() {
        return mMax;
    }

    public int getMin() {
        return mMin;
    }

    public void startCalculate(){
        mCalculate = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mCalculate){
                    calculate();
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    public void stopCalculate(){
        // The loop checks the flag only before each pass, so it ends after the current sleep.
        mCalculate = false;
    }





}
