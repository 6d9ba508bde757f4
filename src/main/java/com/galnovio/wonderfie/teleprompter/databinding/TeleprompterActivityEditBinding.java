/*
 * Holds the toolbar and the title and content text fields of the teleprompter_activity_edit
 * layout, looked up once by id. inflate builds a detached view tree and hands it to bind, and the
 * caller then shows getRoot.
 */
package com.galnovio.wonderfie.teleprompter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.galnovio.wonderfie.teleprompter.R;

/**
 * View binding for the teleprompter_activity_edit layout.
 */
public final class TeleprompterActivityEditBinding {
    private final View rootView;
    public final Toolbar toolbar;
    public final EditText etTitle;
    public final EditText etContent;

    private TeleprompterActivityEditBinding(View rootView, Toolbar toolbar, EditText etTitle, EditText etContent) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.etTitle = etTitle;
        this.etContent = etContent;
    }

    public View getRoot() {
        return rootView;
    }

    public static TeleprompterActivityEditBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToParent false leaves the root unattached, so no parent layout
        // params are applied to it.
        return bind(inflater.inflate(R.layout.teleprompter_activity_edit, null, false));
    }

    public static TeleprompterActivityEditBinding bind(View root) {
        // Each view is cast to its field type, and an id missing from the layout leaves that field
        // null.
        return new TeleprompterActivityEditBinding(root, (Toolbar) root.findViewById(R.id.toolbar),
                (EditText) root.findViewById(R.id.etTitle), (EditText) root.findViewById(R.id.etContent));
    }
}
