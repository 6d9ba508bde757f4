/*
 * Adapts the JzvdStd video player for the home screen. It inflates its own layout, keeps the
 * controls from toggling on taps, and reports completion and errors to an optional ProcessListener
 * in place of the parent's handling. startVideo creates the media interface by reflection,
 * attaches the texture view and keeps the screen on. reset saves the playback position, dismisses
 * the dialogs, drops the surface, releases the media interface and lets the screen turn off again.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.WindowManager;

import cn.jzvd.JZMediaInterface;
import cn.jzvd.JZUtils;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.galnovio.wonderfiehome.R;

import java.lang.reflect.InvocationTargetException;

public class JzvdStdHome extends JzvdStd {

    private ProcessListener processListener;

    public JzvdStdHome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_std;
    }

    @Override
    public void onClickUiToggle() {
        // Disable hiding interface when user click screen.
    }

    @Override
    public void onStateAutoComplete() {
        // super is not called, so the listener, when set, is the only reaction to playback ending.
        if (processListener != null) {
            processListener.onAutoComplete();
        }
    }

    @Override
    public void onStateError() {
        // error state
        state = 7;
        // Progress updates stop once the error state is set.
        cancelProgressTimer();
        if (processListener != null) {
            processListener.onError();
        }
    }

    @Override
    public void startVideo() {
        setCurrentJzvd(this);
        try {
            // Needs a constructor taking a Jzvd. On failure the stack trace is printed and
            // mediaInterface keeps its previous value.
            mediaInterface = (JZMediaInterface) mediaInterfaceClass.getConstructor(Jzvd.class).newInstance(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        addTextureView();
        // The audio service comes from the application context. The host activity, found through
        // scanForActivity, gets the keep-screen-on flag that reset later clears.
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // keep the screen on while playing
        JZUtils.scanForActivity(getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        onStatePreparing();
    }

    @Override
    public void reset() {
        // save the playback position while playing or paused
        if (state == 4 || state == 5) {
            long currentPositionWhenPlaying = getCurrentPositionWhenPlaying();
            // The saved progress is keyed by the data source's current URL.
            JZUtils.saveProgress(getContext(), jzDataSource.getCurrentUrl(), currentPositionWhenPlaying);
        }
        cancelProgressTimer();
        dismissBrightnessDialog();
        dismissProgressDialog();
        dismissVolumeDialog();
        onStateNormal();
        textureViewContainer.removeAllViews();
        // Clearing the static saved surface keeps the next playback from reusing this view's
        // surface.
        JZMediaInterface.SAVED_SURFACE = null;
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        JZUtils.scanForActivity(getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // release runs only when a media interface exists.
        if (mediaInterface != null) {
            mediaInterface.release();
        }
    }

    /**
     * Passing null removes the listener; both callbacks check for null before calling it.
     */
    public void setOnProcessListener(ProcessListener listener) {
        processListener = listener;
    }

    public interface ProcessListener {

        void onError();

        void onAutoComplete();

    }

}
