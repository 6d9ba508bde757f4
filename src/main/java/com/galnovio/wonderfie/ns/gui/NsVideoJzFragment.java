/*
 * Plays one video in a JZ player sized to the screen width. The video comes from arguments set by
 * createArguments and read in onCreate, and the screen width is read in onAttach. Each onResume
 * stops all JZ players, then resizes, sets up and starts this one again. Each onPause stops them
 * all, so playback is rebuilt whenever the screen returns.
 */
package com.galnovio.wonderfie.ns.gui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import cn.jzvd.JZDataSource;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import cn.jzvd.JZMediaSystem;

import com.galnovio.wonderfie.ns.HomeRedirect;
import com.galnovio.wonderfie.ns.R;
import com.galnovio.wonderfie.ns.object.NsVideo;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;

public class NsVideoJzFragment extends Fragment {
    public static Bundle createArguments(NsVideo video) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(NsVideo.class.getCanonicalName(), video);
        return arguments;
    }

    private NsVideo video;

    private ColorDrawable placeholder;
    private ImageDisplayer imageLoader;

    private View rootView;
    private JzvdStd player;

    private int screenWidth;

    private void bindPlayer() {
        player = (JzvdStd) rootView.findViewById(R.id.videoplayer);
    }

    private void startPlayback() {
        Jzvd.releaseAllVideos();

        int playerWidth = screenWidth;
        // Keeps the video's aspect ratio at full width, multiplying before dividing to limit
        // truncation: 1280×720 on a 1080-pixel screen gives 720*1080/1280 = 607.
        int playerHeight = video.getHeight() * playerWidth / video.getWidth();
        ViewGroup.LayoutParams playerParams = player.getLayoutParams();
        playerParams.width = playerWidth;
        playerParams.height = playerHeight;
        // The player's parent must be a LinearLayout; it is given the same size so its bounds
        // match the player.
        LinearLayout playerLayout = (LinearLayout) player.getParent();
        ViewGroup.LayoutParams playerLayoutParams = playerLayout.getLayoutParams();
        playerLayoutParams.width = playerWidth;
        playerLayoutParams.height = playerHeight;

        String srcUrl = video.getUrl();
        // Cached videos play through the HomeRedirect loader's proxy URL instead of their source
        // URL.
        String url = video.isCache() ? HomeRedirect.getInstance().getLoader().getProxyUrl(srcUrl) : srcUrl;
        JZDataSource source = new JZDataSource(url);
        player.setUp(source, 0, JZMediaSystem.class);

        if (video.getPreview() == null) player.posterImageView.setImageDrawable(placeholder);
        else imageLoader.displayImage(video.getPreview(), player.posterImageView);

        player.startVideo();
    }

    public boolean onBackPressed() {
        // NsVideoActivity treats a true result from the JZ library as a consumed back press.
        return Jzvd.backPress();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        screenWidth = DeviceUtils.getScreenWidth(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must come from createArguments, because they are read without a null check.
        video = getArguments().getParcelable(NsVideo.class.getCanonicalName());

        placeholder = new ColorDrawable(0xFF000000);
        imageLoader = new ImageDisplayer(FileStorage.getExternalCacheDir(), placeholder, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.wf_ns_video_jz, container, false);

            bindPlayer();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        Jzvd.releaseAllVideos();
    }

    @Override
    public void onResume() {
        super.onResume();

        startPlayback();
    }
}
