/*
 * Collects a custom RTMP or RTMPS stream address over the base live-setup screen and hands it back
 * to the caller. On each resume the base calls initLiveAction, which creates the LiveActionCustom
 * once, then builds the input panel on first use and shows it. Confirming validates the address,
 * stores it as the stream name and returns the action in the result intent. Closing finishes
 * without a result.
 */
package com.torrodor.gui;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torrodor.live.LiveActionCustom;
import com.torrodor.ui.R;

public class CreateCustomLiveActivity extends CreateLiveBaseActivity {
    private View inputView;

    private LiveActionCustom liveAction;
    private EditText urlEditText;

    @Override
    protected void initLiveAction() {
        // Created only once, so its state survives pauses and resumes; it shares the base handler.
        if (liveAction == null) {
            liveAction = new LiveActionCustom();
            liveAction.setHandler(handler);
        }
        releaseItemsAsync();
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void releaseItemsAsync() {
        // Inflated and wired only once; later calls just make the panel visible again.
        if (inputView == null) {
            inputView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_custom_input, rootLayout, false);
            rootLayout.addView(inputView);
            inputView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close stops the camera and finishes without setting a result.
                    registerActionReceiver();
                }
            });
            inputView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    releaseItems();
                }
            });

            urlEditText = inputView.findViewById(android.R.id.edit);
            urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // The listener reports the action as consumed even when the keyboard
                            // service is unavailable, so Done or Enter is never passed on to the
                            // field.
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);   //隐藏键盘
                            v.clearFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });
            urlEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Strips line breaks, for example from pasted text, and trims the result. The
                    // setText call fires this watcher again, but the text then has no line break,
                    // so it does not loop.
                    if (s != null) {
                        String txt = s.toString();
                        boolean flag = false;
                        if (txt.contains("\n")) {
                            txt = txt.replaceAll("\n", "");
                            flag = true;
                        }
                        if (flag) {
                            txt = txt.trim();
                            urlEditText.setText(txt);
                        }
                    }
                }
            });
            urlEditText.requestFocus();
            urlEditText.setSelection(urlEditText.getText().length());
        }

        showView(inputView);
    }
    private void releaseItems() {
        String url = urlEditText.getText().toString().trim();
        if (url.contains("\n")) {
            url = url.replaceAll("\n", "");
        }

        if (TextUtils.isEmpty(url)) {
            showToast(null, getString(R.string.gw_live_custom_tip_no_url), 0, 1500);
            urlEditText.requestFocus();
            return;
        }

        String head = null;
        if (url.length() > 8 && "rtmps://".equalsIgnoreCase(url.substring(0, 8))) {
            head = "rtmps://";
        }
        if (head == null && url.length() > 7 && "rtmp://".equalsIgnoreCase(url.substring(0, 7))) {
            head = "rtmp://";
        }
        if (head == null) {
            showToast(null, getString(R.string.gw_live_custom_tip_wrong_url), 0, 1500);
            urlEditText.requestFocus();
            return;
        }
        url = head + url.substring(head.length());

        liveAction.setStreamName(url);
        returnResult();
    }

    public void returnResult() {
        cameraView.stopCamera();
        Intent intent = new Intent();
        intent.putExtra(LiveActionCustom.class.getCanonicalName(), liveAction);
        // -1 is Activity.RESULT_OK. The action travels under its class's canonical name, and the
        // preview is stopped before finishing.
        setResult(-1, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean canSwitchCamera() {
        return false;
    }
}
