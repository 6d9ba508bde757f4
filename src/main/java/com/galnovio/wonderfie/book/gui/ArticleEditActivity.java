/*
 * Edits an article's text in a screen styled from the passed article extra, and can also sync that
 * text with a WebSocket server. Tapping the input row while logged out opens the QR scanner
 * screen. The scanned result becomes the login code, and a background thread then connects, making
 * up to five attempts. When the socket opens it sends a login carrying the code and the current
 * text in Base64. Later server messages either mark the session as logged in or replace the editor
 * text. The socket, the login flag and the input parameters are shared between the UI thread and
 * socket threads, so every view update is posted through the handler.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.cache.AlbumTextInputHelper;
import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiebook.R;

import java.net.URI;
import java.util.concurrent.Executors;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleEditActivity extends BaseActivity implements View.OnClickListener {

    private EditText editText;
    private TextView statusView;
    private BookTextInputParam inputParam;
    private Handler handler;

    /**
     * Set true by a stat 1 message and false when the current socket closes or errors. While true,
     * the input row does nothing.
     */
    private boolean loggedIn = false;
    /**
     * Holds the scanner's result from onActivityResult and is sent as "Code" in the login. It
     * stays empty until a scan succeeds.
     */
    private String code = "";
    /**
     * Holds the current connection attempt or open connection, or null when there is none. It is
     * written by connectSocket, by the current socket's close and error callbacks, and by the
     * onDestroy thread.
     */
    private SyncSocket socket;

    /**
     * Non-null while a fetch runs or after one has succeeded, so onResume starts at most one
     * fetch. It is reset to null on a null result or on cancel, so the next onResume retries.
     */
    private AsyncTask loadTask;

    /**
     * Stores the extra under its class's canonical name, the same key onInitViews reads from the
     * intent.
     */
    public static Bundle newArguments(LayerExtraArticle extra) {
        Bundle args = new Bundle();
        args.putParcelable(LayerExtraArticle.class.getCanonicalName(), extra);
        return args;
    }

    /**
     * Shows the in-progress text when logged in, even if inputParam is null. With no parameters it
     * disables the row with empty text; otherwise it shows the start prompt.
     */
    private void updateStatusView() {
        if (loggedIn) {
            statusView.setText(R.string.wf_article_text_input_ing);
            statusView.setEnabled(true);
        } else if (inputParam == null) {
            statusView.setText("");
            statusView.setEnabled(false);
        } else {
            statusView.setText(R.string.wf_article_text_input_start);
            statusView.setEnabled(true);
        }
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_article_text);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.article_edit;
    }

    /**
     * A second call waits on the instance lock until the first one returns. The loop can block for
     * about 25 seconds, so callers run it off the UI thread, as onActivityResult does. If a socket
     * is still connecting or open, nothing happens.
     */
    private synchronized void connectSocket() {
        // A leftover socket that is neither connecting nor open is dropped, so a fresh one is
        // built below.
        SyncSocket old = socket;
        if (old!=null && !old.getConnection().isConnecting() && !old.getConnection().isOpen()) {
            socket = null;
        }
        if (socket == null) {
            String host = inputParam.getTextWebSocket();
            if (!host.startsWith("ws://") && !host.startsWith("wss://")) {
                host = "ws://" + host;
            }
            // Up to five attempts, waiting five seconds after each
            for (int i=5;i>0;--i) {
                // URI.create throws IllegalArgumentException on a malformed host, and nothing on
                // this thread catches it.
                URI uri = URI.create(host);
                // Each attempt is published in socket before it connects, so its close and error
                // callbacks see it as the current socket.
                SyncSocket attempt = new SyncSocket(uri, new Draft_17());
                socket = attempt;
                // connect() starts the handshake on the library's own thread and returns at once;
                // the sleep below gives the handshake time to finish.
                attempt.connect();
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The close and error callbacks set socket to null, possibly during the sleep;
                // that, or the socket being open, ends the retries.
                SyncSocket current = socket;
                if (current==null || current.getConnection().isOpen()) {
                    return;
                }
                // The unfinished attempt is closed before the next one is built.
                if (i > 1) {
                    attempt.close();
                }
            }
        }
    }


    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        // Created on the thread that runs onInitViews, and every socket callback posts its view
        // updates through it.
        handler = new Handler();

        LayerExtraArticle extra = getIntent().getParcelableExtra(LayerExtraArticle.class.getCanonicalName());

        editText = (EditText) findViewById(android.R.id.input);
        editText.setText(extra.getText());
        editText.setSelection(editText.getText().length());
        // Only "center" and "right" are matched, ignoring case; any other value aligns left, and
        // text always starts at the top.
        String textAlign = extra.getAlign();
        if (textAlign.equalsIgnoreCase("center")) {
            editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        } else if (textAlign.equalsIgnoreCase("right")) {
            editText.setGravity(Gravity.RIGHT | Gravity.TOP);
        } else {
            editText.setGravity(Gravity.LEFT | Gravity.TOP);
        }
        int textColor, bgColor;
        // parseColor throws on a malformed string, and catching Exception also covers a null
        // value. An unparsable text color falls back to black and an unparsable background to
        // white.
        try {
            textColor = Color.parseColor(extra.getColor());
        } catch (Exception e) {
            textColor = Color.BLACK;
        }
        try {
            bgColor = Color.parseColor(extra.getBgcolor());
        } catch (Exception e) {
            bgColor = Color.WHITE;
        }
        editText.setTextColor(textColor);
        // The cursor takes the text color so it stays visible on the chosen background.
        AppUtils.setCursorColor(editText, textColor, false);
        editText.setBackgroundColor(bgColor);

        findViewById(R.id.iv_no).setOnClickListener(this);
        findViewById(R.id.iv_yes).setOnClickListener(this);
        findViewById(R.id.ll_text_input).setOnClickListener(this);
        findViewById(R.id.ll_text_clear).setOnClickListener(this);

        statusView = (TextView) findViewById(R.id.tv_text_input);

        // The last saved parameters let the status row work before the fetch in onResume returns.
        // A null value leaves the row disabled.
        inputParam = AlbumTextInputHelper.loadSavedTextInputParam();

        updateStatusView();
    }

    private class SyncSocket extends WebSocketClient {

        /**
         * Makes sure each client sends its login at most once.
         */
        private boolean loginSent;

        public SyncSocket(URI uri, Draft draft) {
            super(uri, draft);
        }

        /**
         * The login JSON has op "login", Code set to the scanned code, and Text set to the editor
         * text as platform-default-charset bytes in Base64.DEFAULT, which wraps lines. If a
         * JSONException occurs, the fields put so far are still sent.
         */
        public void sendLogin() {
            JSONObject json = new JSONObject();
            try {
                json.put("op", "login");
                json.put("Code", code);
                byte[] content = Base64.encode(editText.getText().toString().getBytes(), Base64.DEFAULT);
                json.put("Text", new String(content));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            send(json.toString());
        }

        @Override
        public void onClose(int closeCode, String reason, boolean remote) {
            // Only the current socket clears the shared state.
            if (socket == this) {
                loggedIn = false;
                socket = null;
            }
            // The status refresh is posted even for a stale socket, because updateStatusView only
            // reads the current state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateStatusView();
                }
            });
        }

        @Override
        public void onError(Exception e) {
            // Only the current socket clears the shared state.
            if (socket == this) {
                loggedIn = false;
                socket = null;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateStatusView();
                }
            });
        }

        @Override
        public void onMessage(String message) {
            try {
                JSONObject json = new JSONObject(message);
                // A missing stat reads as 0 and, like any value other than 1 or 2, is ignored.
                final int stat = AppUtils.getInt(json, "stat", 0);
                if (stat == 1) {
                    AppUtils.getString(json, "sid", null);
                    loggedIn = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateStatusView();
                        }
                    });
                } else if (stat == 2) {
                    // The pushed text is decoded on the UI thread; for example, "aGk=" becomes
                    // "hi". A missing Text field clears the editor instead.
                    final String txt = AppUtils.getString(json, "Text", null);
                    if (txt != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                byte[] enc = Base64.decode(txt, Base64.DEFAULT);
                                editText.setText(new String(enc));
                                // Moves the cursor to the end of the replaced text.
                                editText.setSelection(editText.getText().length());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                editText.setText("");
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                // A message that is not valid JSON is skipped, and the connection stays up.
                e.printStackTrace();
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (!loginSent) {
                loginSent = true;
                sendLogin();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 16323 matches the request code set in onClick, and the scanner returns its decoded
        // string under "result".
        if (requestCode == 16323 && resultCode == RESULT_OK) {
            code = intent.getStringExtra("result");
            // Runs on a new thread because connectSocket sleeps between attempts.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectSocket();
                }
            });
            t.start();
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.iv_no) {
            // Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
            finish();
        } else if (vid == R.id.iv_yes) {
            Intent intent = new Intent();
            // Returns the edited text to the caller under "result".
            intent.putExtra("result", editText.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        } else if (vid == R.id.ll_text_input) {
            // Does nothing while logged in or before any input parameters are known.
            if (!loggedIn) {
                if (inputParam != null) {
                    PageState state = new PageState();
                    state.setSavedState(ArticleTextInputActivity.newArguments(inputParam));
                    state.setRequestCode(16323);
                    launchClassWithParams(state, ArticleTextInputActivity.class);
                }
            }
        } else if (vid == R.id.ll_text_clear) {
            editText.setText("");
        }
    }

    @Override
    protected void onDestroy() {

        // The close runs on a separate thread. It is called only for a socket that is still
        // connecting or open, but socket is cleared in every case.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SyncSocket s = socket;
                if (s!=null) {
                    if (s.getConnection().isConnecting() || s.getConnection().isOpen()) {
                        s.close();
                    }
                    socket = null;
                }
            }
        });
        t.start();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a fetch only when none is running and none has succeeded yet.
        if (loadTask==null) {
            AsyncTask<Object, Integer, BookTextInputParam> task = new AsyncTask<Object, Integer, BookTextInputParam>() {

                protected BookTextInputParam loadInputParam(Object... params) {
                    return AlbumTextInputHelper.fetchTextInputParam(ArticleEditActivity.this);
                }

                // A non-null result replaces inputParam and is saved for the next launch, and
                // loadTask stays set. A null result clears loadTask so a later resume fetches
                // again.
                protected void onInputParamLoaded(BookTextInputParam inputParam) {
                    super.onPostExecute(inputParam);
                    if (inputParam!=null) {
                        ArticleEditActivity.this.inputParam = inputParam;
                        AlbumTextInputHelper.saveTextInputParam(ArticleEditActivity.this.inputParam);
                        updateStatusView();
                    } else {
                        loadTask = null;
                    }
                }

                @Override
                protected BookTextInputParam doInBackground(Object... params) {
                    return loadInputParam(params);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    loadTask = null;
                }

                @Override
                protected void onPostExecute(BookTextInputParam inputParam) {
                    onInputParamLoaded(inputParam);
                }
            };
            // Each fetch runs on a newly created cached thread pool.
            task.executeOnExecutor(Executors.newCachedThreadPool());
            loadTask = task;
        }
    }
}
