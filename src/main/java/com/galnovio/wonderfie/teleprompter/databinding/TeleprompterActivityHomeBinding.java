/*
 * Holds the toolbar and the list of the teleprompter_activity_home layout, looked up once by id.
 * inflate builds a detached view tree and hands it to bind, and the caller shows getRoot.
 */
package com.galnovio.wonderfie.teleprompter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.widget.Toolbar;

import com.galnovio.wonderfie.teleprompter.R;

/**
 * View binding for the teleprompter_activity_home layout.
 */
public final class TeleprompterActivityHomeBinding {
    private final View rootView;
    public final Toolbar toolbar;
    public final RecyclerView recyclerView;

    private TeleprompterActivityHomeBinding(View rootView, Toolbar toolbar, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.recyclerView = recyclerView;
    }

    public View getRoot() {
        return rootView;
    }

    public static TeleprompterActivityHomeBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.teleprompter_activity_home, null, false));
    }

    /**
     * A view of another type under one of these ids fails the cast with a ClassCastException, and
     * a missing id leaves its field null.
     */
    public static TeleprompterActivityHomeBinding bind(View root) {
        return new TeleprompterActivityHomeBinding(root, (Toolbar) root.findViewById(R.id.toolbar),
                (RecyclerView) root.findViewById(R.id.recyclerView));
    }
}
