/*
 * Plays one video from a list and shows the whole list beneath it. The list and selected index
 * come from the launching intent's extras, built by createArguments. The player fragment gets only
 * the selected video, and the info fragment gets the full extras. A tap on another entry reaches
 * handleCallBack, which relaunches this activity with the new index and finishes the current one.
 */
package com.galnovio.wonderfie.ns.gui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.ns.R;
import com.galnovio.wonderfie.ns.object.NsVideo;
import com.galnovio.wonderfie.util.MessageCallback;

import java.util.ArrayList;
import java.util.List;

public class NsVideoActivity extends BaseActivity implements MessageCallback {
    public static Bundle createArguments(ArrayList<NsVideo> videoArrayList, int index) {
        Bundle arguments = new Bundle();
        // readExtras and NsVideoInfoFragment read the list and index back under these same keys.
        arguments.putParcelableArrayList(NsVideo.class.getCanonicalName(), videoArrayList);
        arguments.putInt("index", index);
        return arguments;
    }

    private ArrayList<NsVideo> videoList;
    private int videoIndex;

    private void onBackClicked(View v) {
        finish();
    }

    private void readExtras() {
        Bundle savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null) {
            videoList = savedInstanceState.getParcelableArrayList(NsVideo.class.getCanonicalName());
            videoIndex = savedInstanceState.getInt("index", 0);
        }
    }

    private void setListeners() {
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackClicked(v));
    }

    private void showPlayerFragment() {
        NsVideo video = videoList.get(videoIndex);
        NsVideoJzFragment fragment = new NsVideoJzFragment();
        fragment.setArguments(NsVideoJzFragment.createArguments(video));
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment_video_player, fragment, "ns_video_jz").commit();
    }

    private void showInfoFragment() {
        NsVideoInfoFragment fragment = new NsVideoInfoFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment_info, fragment, "ns_video_info").commit();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wf_ns_video;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_ns_play_video);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        readExtras();
        // A missing list or an index outside 0..size-1 closes the screen before any view is wired;
        // with three videos, index 3 finishes at once.
        if (videoList == null || videoIndex < 0 || videoIndex >= videoList.size()) {
            finish();
            return;
        }
        setListeners();
        // After recreation the fragment manager restores both fragments, so adding them again
        // would stack duplicates.
        if (savedInstanceState == null) {
            showPlayerFragment();
            showInfoFragment();
        }
    }

    @Override
    public void handleCallBack(Message msgFrom, Message msgTo) {
        if (msgTo.what == NsVideoInfoFragment.CALLBACK_WHAT) {
            int index = msgTo.arg1;

            PageState pageState = new PageState();
            // Reuses the current list with the tapped index. Finishing this instance with no
            // transition makes the switch look like an in-place change.
            pageState.setSavedState(createArguments(videoList, index));
            launchClassWithParams(pageState, NsVideoActivity.class);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        boolean isConsumeBackPressed = false;
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // Because of |=, every player fragment is asked, not just the first. The default back
        // action runs only when none of them consumed the press.
        for (Fragment f : fragmentList) {
            if (f instanceof NsVideoJzFragment) {
                isConsumeBackPressed |= ((NsVideoJzFragment) f).onBackPressed();
            }
        }
        if (!isConsumeBackPressed) super.onBackPressed();
    }
}
