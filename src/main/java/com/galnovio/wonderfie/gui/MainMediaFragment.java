/*
 * Plays the bundled home_loading video muted through MediaPlayer on a TextureView, scaled to fill
 * the view, and reports once to the hosting FragmentListener. Playback needs both a player and a
 * surface: onResume calls startPlayback, which defers through pendingPlayback until
 * onSurfaceTextureAvailable supplies the Surface and calls it again. Delayed checks on the
 * fragment's Handler then decide the outcome. Completion, or a player not playing after 6 seconds,
 * finishes loading, while a player error or no playback at 1.5 seconds reports a page change so
 * the host can fall back to MainJzFragment. The listener is cleared after the first notification.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galnovio.wonderfiehome.R;

import java.io.IOException;

/**
 * 启动页 视频
 */
public class MainMediaFragment extends Fragment {
    private View rootView;
    private FragmentListener pageListener;
    /**
     * Created in onCreate, before onResume can call startPlayback, and runs all delayed checks.
     */
    private Handler handler;

    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private Surface videoSurface;
    private boolean surfaceReady;
    private boolean pendingPlayback;

    private void setupPlayer(){
        // Any earlier player is released first, because onCreateView can run again for the same
        // fragment instance.
        if (this.mediaPlayer != null){
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this::onVideoPrepared);
        this.mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
        this.mediaPlayer.setOnErrorListener(this::onPlaybackError);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        } else {
            //noinspection deprecation
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // Both channels at volume 0, so the startup video plays silently.
        this.mediaPlayer.setVolume(0f, 0f);
    }

    private void onPlaybackCompleted(MediaPlayer mp){
        notifyFinished();
    }

    private boolean onPlaybackError(MediaPlayer mp, int what, int extra){
        notifyPageReady();
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener and notifyFinished.
        return  true;
    }

    private void startPlayback(){
        if (this.mediaPlayer == null){
            return;
        }

        // Without a surface the request is only remembered, and onSurfaceTextureAvailable replays
        // it.
        if (!surfaceReady){
            pendingPlayback = true;
            return;
        }

        // A player that is already playing is left alone, so resuming during playback posts no new
        // checks.
        if (this.mediaPlayer.isPlaying()) {
            return;
        }

        handler.postDelayed(this::finishIfNotPlaying, 6000);

        try {
            // reset returns the player to idle, so a data source can be set again on a later
            // resume.
            this.mediaPlayer.reset();
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.home_loading);
            this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // prepareAsync returns at once; onVideoPrepared scales the view and starts playback.
            this.mediaPlayer.prepareAsync();

            // Only one playbackChecker is pending at a time. It is posted just before
            // finishIfStalled with the same delay, so it runs first. If nothing is playing at 1500
            // ms, it reports a page change and clears the listener, and finishIfStalled then has
            // nothing to notify.
            handler.removeCallbacks(playbackChecker);
            handler.postDelayed(playbackChecker, 1500);
            handler.postDelayed(this::finishIfStalled, 1500);
        }catch (IOException e){
            e.printStackTrace();
            // An unreadable raw resource ends loading at once, with no retry.
            notifyFinished();
        }
    }

    private void onVideoPrepared(MediaPlayer mp){
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        int a = textureView.getWidth();
        int b = textureView.getHeight();

        /*
        if (a = (videoWidth * x), we can make following formula correct:
            b = videoHeight * x
        Then we have:
            x = a / videoWidth
            x = b / videoHeight
        XD
        */

        final float scaleXFactor = (float) a / (float)videoWidth;
        final float scaleYFactor = (float) b / (float)videoHeight;
        // Taking the larger factor fills the view and crops the overflow. TextureView already
        // stretches the frame to the view, so sx and sy only restore the aspect ratio around the
        // view centre. Example: a 1080x1920 view and a 1280x720 video give factors 0.84375 and
        // 2.667. Then sx is about 3.16 and sy is 1, which widens the frame and crops its sides.
        final float scaleFactor = Math.max(scaleXFactor, scaleYFactor);
        final int px = a / 2;
        final int py = b / 2;
        final float sx = scaleFactor / scaleXFactor;
        final float sy = scaleFactor / scaleYFactor;
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, px, py);
        textureView.setTransform(matrix);

        mp.start();
    }

    private Runnable playbackChecker = new Runnable() {
        @Override
        public void run() {
            if (!mediaPlayer.isPlaying()) {
                notifyPageReady();
            }
        }
    };

    private void notifyFinished(){
        if (pageListener != null){
            pageListener.onLoadingFinished();
        }
        pageListener = null;
    }

    private  void notifyPageReady(){
        if (pageListener != null){
            pageListener.onFragmentChanged(this);
        }
        pageListener = null;
    }

    private void finishIfNotPlaying(){
        // Unlike finishIfStalled, a released (null) player also counts as not playing here, so
        // loading ends.
        if (this.mediaPlayer == null || !this.mediaPlayer.isPlaying()){
            notifyFinished();
        }
    }

    private void finishIfStalled(){
        if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()){
            notifyFinished();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pageListener = (FragmentListener)context;
        logDebug("MainMedia");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null){
            rootView = inflater.inflate(R.layout.loading_media, container, false);
        }

        setupPlayer();
        textureView = rootView.findViewById(R.id.video);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                logDebug("danaOnSurfaceTextureAvailable1:"+mediaPlayer);
                if (mediaPlayer == null) {
                    return;
                }
                // The previous Surface is released before the new texture is wrapped. Setting
                // surfaceReady lets startPlayback proceed past its deferral.
                if (videoSurface != null) {
                    videoSurface.release();
                }
                videoSurface = new Surface(surface);
                mediaPlayer.setSurface(videoSurface);
                surfaceReady = true;
                logDebug("danaOnSurfaceTextureAvailable2:"+pendingPlayback);
                if (pendingPlayback){
                    startPlayback();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Once the texture is destroyed, the player is released and nulled, so later
                // startPlayback calls return early.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override

    public void onPause() {
        super.onPause();
        // Only playbackChecker is cancelled here. Since a paused player is not playing, the
        // startPlayback call from onResume resets the player and prepares the video again from the
        // start.
        handler.removeCallbacks(playbackChecker);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startPlayback();
    }

    private void logDebug(String msg){
        Log.d("MainMedia", "tomo "+msg);
    }
}
