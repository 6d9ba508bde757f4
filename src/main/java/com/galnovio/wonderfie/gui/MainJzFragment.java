/*
 * Plays the bundled home_loading video full screen as a startup animation and reports the outcome
 * to the hosting activity, which must implement FragmentListener because onAttach casts the
 * context to it. Reaching the end, or failing the start checks posted in onResume, calls
 * onLoadingFinished, while a player error calls onFragmentChanged. Both notify methods clear the
 * listener, so whichever fires first is the only notification the host receives.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import cn.jzvd.JZDataSource;
import cn.jzvd.Jzvd;
import cn.jzvd.media.JZMediaExo;

import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiehome.R;

/**
 * 启动页 视频
 */
public class MainJzFragment extends Fragment {
    private View rootView;
    private ImageView endImageView;
    private JzvdStdHome videoPlayer;
    private FragmentListener pageListener;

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
        // Posted 6000 ms after resume: any state other than STATE_PLAYING, a missing player
        // included, ends loading.
        if (videoPlayer == null || videoPlayer.state != Jzvd.STATE_PLAYING){
            notifyFinished();
        }
    }

    private void finishIfNotStarted(){
        // Posted 1500 ms after resume: a position still at 0 means playback never started, so
        // loading ends instead of waiting for the later check.
        if (videoPlayer != null && videoPlayer.getCurrentPositionWhenPlaying() == 0){
            notifyFinished();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pageListener = (FragmentListener)context;
        Logger.debug(getClass(), "MainJz");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused if the view is created again.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.loading_jz, container, false);
        }

        endImageView = rootView.findViewById(R.id.iv_end);

        String videoPath = "rawresource:///" + R.raw.home_loading;
        JZDataSource dataSource = new JZDataSource(videoPath);
        dataSource.looping = false;
        videoPlayer = rootView.findViewById(R.id.videoplayer);

        // The player and its LinearLayout parent are both sized to the full screen width and
        // height from DeviceUtils.
        ViewGroup.LayoutParams playerParams = videoPlayer.getLayoutParams();
        int screenWidth = DeviceUtils.getScreenWidth(inflater.getContext());
        int screenHeight = DeviceUtils.getScreenHeight(inflater.getContext());
        playerParams.width = screenWidth;
        playerParams.height = screenHeight;
        ViewGroup.LayoutParams cover = ((LinearLayout)videoPlayer.getParent()).getLayoutParams();
        cover.width = screenWidth;
        cover.height = screenHeight;

        videoPlayer.setUp(dataSource, 0, JZMediaExo.class);
        Jzvd.setVideoImageDisplayType(2);
        videoPlayer.setOnProcessListener(new JzvdStdHome.ProcessListener() {
            @Override
            public void onAutoComplete() {
                // The end image replaces the player before the host is told loading finished.
                videoPlayer.setVisibility(View.GONE);
                endImageView.setVisibility(View.VISIBLE);
                notifyFinished();
            }

            @Override
            public void onError() {
                notifyPageReady();
            }
        });

        return rootView;
    }

    @Override

    public void onPause() {
        super.onPause();
        // Every player is released on pause. onResume restarts the video and posts fresh checks,
        // which do nothing once a notification has been sent.
        Jzvd.releaseAllVideos();
    }

    @Override
    public void onResume() {
        super.onResume();
        videoPlayer.startVideo();
        videoPlayer.postDelayed(this::finishIfNotStarted, 1500);
        videoPlayer.postDelayed(this::finishIfNotPlaying, 6000);
    }
}
