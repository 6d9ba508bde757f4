/*
 * Runs a self-timer on a TextView. start() posts this Runnable, and run() reads the stored second
 * count and drives a CountDownTimer whose ticks animate and relabel the view and notify the
 * FocusController. onFinish() then hands the shot to the CameraView. The running flag is shared by
 * all of these callbacks, and clearing it in stop() aborts the countdown at any stage.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.torrodor.acoustooptical.FocusController;
import com.torrodor.animation.AnimationHelper;

/**
 * start waits 1 s, then counts down on the TextView from the stored seconds and takes a photo 250
 * ms after the timer ends.
 */
public class CountdownOverlay implements Runnable {
    private Context context;
    private int secondsLeft;
    private boolean running = false;
    private Handler handler = new Handler();
    private FocusController callback;
    private TextView textView;
    private SharedPreferences prefs;
    private CountDownTimer countDownTimer;
    private CameraView cameraView;


    public CountdownOverlay(final Context context, TextView tv, FocusController cb, CameraView cameraView) {
        prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        textView = tv;
        callback = cb;
        this.cameraView = cameraView;
        this.context = context;

    }

    /**
     * Animates tv and passes the number being displayed, not the rounded remainder, to the
     * FocusController when one was given.
     */
    private void showTick(TextView tv, int tick) {
        AnimationHelper.playFadeScale(tv);
        if (callback != null)
            callback.startTimedNotify(tick);
    }

    /**
     * Does nothing unless a countdown is running, so extra calls are harmless. It drops a run()
     * still waiting on the 1 s delay and cancels the timer if one exists.
     */
    public void stop() {
        if (running) {
            textView.setText("");
            textView.setVisibility(View.GONE);
            running = false;
            handler.removeCallbacks(this);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    public void start() {
        running = true;
        textView.setVisibility(View.VISIBLE);
        // Removing first keeps repeated start() calls from queuing two runs of the delayed
        // countdown.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 1000);
    }


    @Override
    public void run() {
        int storedSec = prefs.getInt("Count_Down_Sec_Face", 2);
        secondsLeft = storedSec;

        // A stored 2, 3 or 5 gives 2050, 3100 or 5250 ms; any other stored value leaves duration
        // at 0.
        int duration = 0;
        if (storedSec == 2) {
            duration = storedSec * 1000;
            duration += (storedSec * 25);
        } else if (storedSec == 3) {
            duration = storedSec * 1000;
            duration += 100;
        } else if (storedSec == 5) {
            duration = storedSec * 1000;
            duration += (storedSec * 50);
        }
        countDownTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Once stop() has cleared running, the next tick cancels this timer itself.
                if (running) {
                    float elapsedSec = millisUntilFinished / 1000.0f;
                    // secondsLeft starts at storedSec, so the first number appears only when the
                    // remainder rounds below it. For 3 it shows 3, 2, 1.
                    if (Math.round(elapsedSec) != secondsLeft) {
                        secondsLeft = Math.round(elapsedSec);
                        showTick(textView, secondsLeft + 1);
                        textView.setText((secondsLeft + 1) + "");
                    }
                } else {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                if (running) {
                    // stop() removes only the outer Runnable from the handler, not this anonymous
                    // one. The running check inside is what keeps a stopped countdown from taking
                    // a photo.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (running) {
                                cameraView.takePhoto();
                                stop();
                            }
                        }
                    }, 250);
                }
            }
        };

        countDownTimer.start();


    }


}
