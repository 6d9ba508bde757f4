/*
 * Shows the current video's title and description above a list of all videos and reports a tapped
 * row to the host. It reads the list and index from its arguments and binds everything once into a
 * cached root view. Each tap goes as a Message through the MessageCallback that the host activity
 * must implement.
 */
package com.galnovio.wonderfie.ns.gui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galnovio.wonderfie.ns.R;
import com.galnovio.wonderfie.ns.object.NsVideo;
import com.galnovio.wonderfie.util.MessageCallback;

import java.util.ArrayList;

public class NsVideoInfoFragment extends Fragment {
    public static int CALLBACK_WHAT = 2019062101;

    private ArrayList<NsVideo> videos;
    private int index;

    private View rootView;

    private TextView titleView;
    private TextView descView;
    private ListView listView;

    private MessageCallback callback;

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            videos = args.getParcelableArrayList(NsVideo.class.getCanonicalName());
            index = args.getInt("index", 0);
        }
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Message msg = Message.obtain();
        msg.what = CALLBACK_WHAT;
        // arg1 holds the tapped row, which is also the index into videos because the adapter keeps
        // them in the same order.
        msg.arg1 = position;
        callback.handleCallBack(null, msg);
    }

    private void bindViews() {
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        descView = (TextView) rootView.findViewById(R.id.tv_desc);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(new ImageTextAdapter(rootView.getContext(), videos));
    }

    private void setListeners() {
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    }

    private void bindVideoInfo() {
        // index is not checked here; NsVideoActivity adds this fragment only after checking it
        // against the list.
        NsVideo video = videos.get(index);
        titleView.setText(video.getTitle() != null ? video.getTitle() : "");
        descView.setText(video.getDesc() != null ? video.getDesc() : "");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement MessageCallback makes attaching throw ClassCastException.
        callback = (MessageCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so arguments are read and views
        // are bound once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.wf_ns_video_info, container, false);

            readArguments();

            bindViews();
            setListeners();

            bindVideoInfo();
        }

        return rootView;
    }
}
