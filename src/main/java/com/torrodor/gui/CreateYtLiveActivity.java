/*
 * Guides the user through three pages stacked in rootLayout: a sign-in page, an account page and a
 * title and privacy form, before a YouTube live broadcast is created. pageStep selects the page
 * that initLiveAction builds next, and shownPageStep records the visible one so showPage can hide
 * it when the step changes. Google sign-in goes through authHelper and may be followed by a member
 * login and a mobile-binding dialog. Submitting the form fills liveAction and runs
 * CreateBroadcastTask, which creates and binds the broadcast and stream off the main thread and
 * returns liveAction to the caller as the activity result.
 */
package com.torrodor.gui;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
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
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.torrodor.live.LiveActionYt;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.BindMobileDialog;
import com.galnovio.wonderfie.view.MyImageView;

import java.io.IOException;
import java.util.Arrays;

public class CreateYtLiveActivity extends CreateLiveBaseActivity {

    /**
     * OAuth scopes for the credential built in startDeviceScan; every API call in
     * CreateBroadcastTask runs under them.
     */
    private final static String[] SCOPES = {
            YouTubeScopes.YOUTUBE,
            YouTubeScopes.YOUTUBE_FORCE_SSL,
    };

    private com.galnovio.wonderfie.member.thirdpart.api.GoogleSignInHelper authHelper;
    private GoogleAccountCredential credential;
    private View loginView;
    private View startView;
    private View inputView;
    private LiveActionYt liveAction;
    private GoogleSignInAccount account;

    private TextView nameText;
    private MyImageView avatarView;
    private EditText titleInput;

    private View publicSelect;
    private View friendSelect;
    private View privateSelect;

    /**
     * Page steps: 0 is the sign-in page, 1 the account page, 2 the input form. pageStep is the
     * page wanted and shownPageStep the page last shown; both start at 0.
     */
    private short pageStep = 0;
    private short shownPageStep = 0;

    /**
     * Handles step 0. It first refreshes account from the device, then either shows the sign-in
     * page or, in the else branch, jumps straight to step 2 through initLiveAction. The sign-in
     * page is inflated and wired only once; later calls just show it again.
     */
    private void releaseItems() {

        loadSignedInAccount();

        // Skip the login page when an account is present and no further member login is needed.
        if (account == null || (MemberHelper.isGoogleLoginAvailable() && !(MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getLoginType().equals(MemberManager.TYPE_GOOGLEPLUS) && (!"true".equals(ConfigManager.getInstance().getConfig("Member", "forceBindMobile")) || MemberManager.getInstance().isMobileBound())))) {

            if (loginView == null) {
                loginView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_yt_login, rootLayout, false);
                rootLayout.addView(loginView);

                loginView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        registerActionReceiver();
                    }
                });

                loginView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateRotation();
                    }
                });
            }

            showPage(loginView);

        } else {
            pageStep = 2;
            initLiveAction();
        }
    }

    /**
     * Starts Google sign-in. The callback ignores a null second message; otherwise its obj is the
     * signed-in account. That account goes to bindAccount when member login through Google is
     * available and no member is logged in, and to onAccountPicked in every other case.
     */
    private void updateRotation() {

        authHelper.signIn(new MessageCallback() {
            @Override
            public void handleCallBack(Message msg1, Message msg2) {
                if (msg2 != null) {
                    if (MemberHelper.isGoogleLoginAvailable() && !MemberManager.getInstance().isLoggedIn()) {
                        bindAccount((GoogleSignInAccount) msg2.obj);

                    } else {
                        onAccountPicked((GoogleSignInAccount) msg2.obj);
                    }
                }
            }
        });
    }

    /**
     * Signs out of Google, forgets account and rebuilds step 0, so releaseItems reloads the
     * account and shows the sign-in page again.
     */
    private void applyRotation() {
        authHelper.signOut();
        account = null;

        pageStep = 0;
        initLiveAction();
    }

    // Keeps the last signed-in account only while it still exists on the device.
    private void loadSignedInAccount() {

        // When there is no last signed-in account, account keeps whatever value it already had.
        GoogleSignInAccount currentAccount = authHelper.getLastSignedInAccount();
        if (currentAccount != null) {
            GoogleAccountManager gam = new GoogleAccountManager(this);
            // Looks up a device account with the same email address as the signed-in one.
            Account _account = gam.getAccountByName(currentAccount.getEmail());
            if (_account != null) {
                account = currentAccount;
            } else {
                // The account no longer exists on the device, so the stale sign-in is dropped and
                // account is cleared.
                account = null;
                authHelper.signOut();
            }
        }
    }

    /**
     * Builds step 1, the account page, inflating it on first use. Its first button moves to the
     * input form and its second signs out through applyRotation. Name and avatar are refreshed
     * from account on every call, so account must be non-null here.
     */
    private void isMirrored() {

        if (startView == null) {
            startView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_yt_start, rootLayout, false);
            rootLayout.addView(startView);

            startView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    registerActionReceiver();
                }
            });

            nameText = (TextView) startView.findViewById(android.R.id.text1);
            avatarView = (MyImageView) startView.findViewById(R.id.iv_photo);
            // measure(0, 0) passes unspecified specs so the width is known before layout; half of
            // it as the corner radius makes the avatar round, e.g. 96 px wide gives radius 48.
            avatarView.measure(0, 0);
            avatarView.setCornerRadius(avatarView.getMeasuredWidth() / 2);

            startView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pageStep = 2;
                    initLiveAction();
                }
            });

            startView.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyRotation();
                }
            });
        }

        nameText.setText(account.getDisplayName());
        // With no photo URL, an empty string is passed to the image loader.
        new ImageDisplayer().displayImage(account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "", avatarView);

        showPage(startView);
    }

    /**
     * Builds step 2, the input form, inflating it and wiring its listeners only the first time.
     * Each call syncs the privacy marks with liveAction before the form is shown.
     */
    private void refreshMirrorView() {

        if (inputView == null) {
            inputView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_yt_input, rootLayout, false);
            rootLayout.addView(inputView);

            inputView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    registerActionReceiver();
                }
            });

            inputView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDeviceScan();
                }
            });

            inputView.findViewById(R.id.publicGroup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Privacy codes used throughout: public 0, private 1, friends 2, matching the
                    // switch in initDockManager.
                    selectPrivacy(0);
                }
            });

            inputView.findViewById(R.id.privateGroup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectPrivacy(1);
                }
            });

            inputView.findViewById(R.id.friendGroup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectPrivacy(2);
                }
            });

            publicSelect = inputView.findViewById(R.id.ivPublicSelect);
            friendSelect = inputView.findViewById(R.id.ivFriendSelect);
            privateSelect = inputView.findViewById(R.id.ivPrivateSelect);

            titleInput = (EditText) inputView.findViewById(android.R.id.edit);
            titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Both the IME Done action and a hardware Enter key close the keyboard;
                    // returning true consumes the event so that key types no newline.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager imm = (InputMethodManager) CreateYtLiveActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                            textView.clearFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });
            titleInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    if (editable != null) {
                        String stringEditable = editable.toString();
                        boolean edited = false;
                        // Removes line breaks, e.g. from pasted text: "ab\ncd" becomes "abcd".
                        // setText fires this watcher again, but the second pass finds no newline,
                        // so it stops there.
                        if (stringEditable.contains("\n")) {
                            edited = true;
                            stringEditable = stringEditable.replaceAll("\n", "");

                        }

                        if (edited) {
                            titleInput.setText(stringEditable);

                        }
                    }
                }
            });
        }

        initDockManager();

        showPage(inputView);
    }

    /**
     * Clears all three marks, then selects the one for liveAction.getPrivacyCode(). A value outside
     * 0..2 leaves none selected.
     */
    private void initDockManager() {
        publicSelect.setSelected(false);
        friendSelect.setSelected(false);
        privateSelect.setSelected(false);

        View _select = null;

        int selection = liveAction.getPrivacyCode();

        switch (selection) {
            case 0:
                _select = publicSelect;
                break;
            case 1:
                _select = privateSelect;
                break;
            case 2:
                _select = friendSelect;
                break;
        }

        if (_select != null) {
            _select.setSelected(true);
        }
    }

    /**
     * Submits the form. An empty title shows a toast, focuses the field and returns before any
     * network work. Otherwise the title and account email go into liveAction and
     * CreateBroadcastTask starts. onActivityResult runs this again after the user resolves a Play
     * Services or authorization problem.
     */
    private void startDeviceScan() {

        String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            showToast(null, getString(R.string.gw_live_yt_tip_no_title), Toast.LENGTH_SHORT, 1500);
            titleInput.requestFocus();
            return;
        }

        liveAction.setAccountName(account.getEmail());
        liveAction.setTitle(title);

        // The credential is built once with the scopes and exponential back-off. The account name
        // is set on every call because the user may have switched accounts since.
        if (credential == null) {
            credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
        }

        credential.setSelectedAccountName(account.getEmail());

        new CreateBroadcastTask(this, credential).execute();
    }

    /**
     * Makes page visible. When pageStep differs from shownPageStep, it hides the view of the
     * previous step and records the new one. Example: at 0/0, if releaseItems jumps to step 2
     * before the sign-in page was ever inflated, releaseItemsAsync returns null for step 0,
     * nothing is hidden and shownPageStep becomes 2.
     */
    private void showPage(View page) {

        page.setVisibility(View.VISIBLE);

        if (pageStep != shownPageStep) {

            View view = releaseItemsAsync();
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            shownPageStep = pageStep;

        }
    }

    /**
     * The member login runs off the main thread. The result is posted through handler so the
     * progress dismissal, the toast or completeLogin run on the UI thread.
     */
    private void bindAccount(final GoogleSignInAccount gmsAccount) {

        // The progress shown here is dismissed in the posted runnable on both success and failure.
        WFApp.getInstance().showProgress(this, null, null, false, true);
        new Thread(new Runnable() {
            @Override
            public void run() {

                final LoadResult result = new com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin(CreateYtLiveActivity.this).registerGoogleUser(gmsAccount);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WFApp.getInstance().dismissProgress();
                        if (result.isFailed()) {
                            showToast(null, result.getMessage(), Toast.LENGTH_SHORT, 1000);
                        } else {
                            // On success, completeLogin may still require a mobile binding before
                            // the base login completes.
                            CreateYtLiveActivity.this.completeLogin();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Advances to step 2 only when the account is non-null and either MemberHelper's disabled
     * check returns true or a member is logged in; otherwise the current page stays as it is.
     */
    private void onAccountPicked(GoogleSignInAccount gmsAccount) {

        if (gmsAccount != null && (MemberHelper.isPaiDuoLaLoginDisabled() || MemberManager.getInstance().isLoggedIn())) {
            account = gmsAccount;
            pageStep = 2;
            initLiveAction();
        }
    }

    /**
     * Stores the chosen code with setState, then initDockManager reads it back through
     * getPrivacyCode to update the marks.
     */
    private void selectPrivacy(int state) {
        liveAction.setState(state);
        initDockManager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the sign-in helper receives the results of permission requests it made.
        authHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the view of the step currently shown. The result is null when that page was never
     * inflated or the step is outside 0..2.
     */
    private View releaseItemsAsync() {
        switch (shownPageStep) {
            case 0:
                return loginView;
            case 1:
                return startView;
            case 2:
                return inputView;
        }

        return null;
    }

    /**
     * liveAction is created on the first call and given the activity handler; then the page for
     * pageStep is built. Any step outside 0..2 builds nothing.
     */
    @Override
    protected void initLiveAction() {
        if (liveAction == null) {
            liveAction = new LiveActionYt();
            liveAction.setHandler(handler);
        }

        switch (pageStep) {
            case 0:
                releaseItems();
                break;
            case 1:
                isMirrored();
                break;
            case 2:
                refreshMirrorView();
                break;
        }
    }

    /**
     * Stops the camera and returns liveAction keyed by LiveActionYt's canonical class name, so the
     * receiver must read it with that key. overridePendingTransition(0, 0) closes the activity
     * without animation.
     */
    public void finishWithResult() {
        cameraView.stopCamera();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(LiveActionYt.class.getCanonicalName(), liveAction);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Request code 1002 sends the dialog's result to onActivityResult, which retries
     * startDeviceScan on RESULT_OK.
     */
    void showPlayServicesError(int code) {
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 1002);
        dialog.show();
    }

    @Override
    protected void onBeforeCreate(Bundle savedInstanceState) {
        super.onBeforeCreate(savedInstanceState);
        // Created here because releaseItems, loadSignedInAccount and every sign-in call
        // dereference authHelper.
        authHelper = new com.galnovio.wonderfie.member.thirdpart.api.GoogleSignInHelper(this);
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    @Override
    public void onLogin() {

        // Only a Google login type, compared ignoring case, continues the flow, using the last
        // signed-in account.
        if (MemberManager.TYPE_GOOGLEPLUS.equalsIgnoreCase(MemberManager.getInstance().getLoginType())) {
            onAccountPicked(authHelper.getLastSignedInAccount());
        }
    }

    @Override
    protected boolean canSwitchCamera() {
        return false;
    }

    @Override
    protected void completeLogin() {

        // Binding is required only when the Member config value forceBindMobile is exactly "true"
        // and no mobile number is bound yet.
        boolean needBind = "true".equals(ConfigManager.getInstance().getConfig("Member", "forceBindMobile"))
                && !MemberManager.getInstance().isMobileBound();
        if (needBind) {
            BindMobileDialog dialog = new BindMobileDialog(this);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling the dialog signs out of both Google and the member account, so the
                // login must start over.
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    authHelper.signOut();
                    MemberManager.getInstance().logout();
                }
            });

            dialog.show();
        } else {
            super.completeLogin();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class and authHelper both see every result before the request codes are checked
        // here.
        authHelper.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 1002 comes from the Play Services error dialog and 1001 from the recoverable
            // authorization screen; both retry creation when the user returns with RESULT_OK.
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    startDeviceScan();
                }
                break;
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    startDeviceScan();
                }
                break;
        }
    }

    /**
     * Runs the API calls in doInBackground. Success arrives in onPostExecute; any exception is
     * stored and the task cancels itself, so failures arrive in onCancelled.
     */
    private class CreateBroadcastTask extends AsyncTask<Void, Void, LiveBroadcast> {

        private Exception error;
        private com.google.api.services.youtube.YouTube youTube;
        private Context context;

        CreateBroadcastTask(Context context, GoogleAccountCredential credential) {
            this.error = null;
            this.youTube = null;
            this.context = context;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // The client signs requests with the given credential and sends them to the root URL
            // from LiveActionYt.
            this.youTube = new com.google.api.services.youtube.YouTube.Builder(transport, jsonFactory, credential).setApplicationName(WFApp.getInstance().getApplicationInfo().name)
                    .setRootUrl(LiveActionYt.getRootUrl()).build();
        }

        @Override
        protected LiveBroadcast doInBackground(Void... params) {
            try {
                return createBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, and
                // onCancelled reports the stored error.
                cancel(true);
                return null;
            }
        }

        /**
         * Makes three calls in order: insert the broadcast, insert the stream, then bind them.
         * Bind needs both IDs, so the order can't change. Each result is written into liveAction
         * as soon as it arrives.
         */
        private LiveBroadcast createBroadcast() throws IOException {

            // Create a snippet with the title and start time for the broadcast.
            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
            broadcastSnippet.setTitle(liveAction.getTitle());
            // The scheduled start is the current time.
            broadcastSnippet.setScheduledStartTime(new DateTime(System.currentTimeMillis()));

            // The privacy follows the option selected by the user.
            LiveBroadcastStatus status = new LiveBroadcastStatus();
            status.setPrivacyStatus(LiveActionYt.toPrivacyString(liveAction.getPrivacyCode()));
            LiveBroadcast broadcast = new LiveBroadcast();
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(status);

            // Create the insert request
            LiveBroadcast returnedBroadcast = youTube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast).execute();

            // The chat ID is read from the inserted broadcast's snippet because the bind response,
            // requested with only id and contentDetails, replaces returnedBroadcast later.
            liveAction.setChatId(returnedBroadcast.getSnippet().getLiveChatId());

            // Request the URL used to start streaming video.

            // Create a snippet with the video stream's title.
            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle(liveAction.getTitle());

            // Define the content distribution network settings for the
            // video stream. The settings specify the stream's format and
            // ingestion type.
            CdnSettings cdnSettings = new CdnSettings();
            cdnSettings.setResolution("variable");
            cdnSettings.setFrameRate("variable");
            cdnSettings.setIngestionType("rtmp");

            LiveStream stream = new LiveStream();
            stream.setKind("youtube#liveStream");
            stream.setSnippet(streamSnippet);
            stream.setCdn(cdnSettings);

            // Create the insert request
            LiveStream returnedStream = youTube.liveStreams().insert("snippet,cdn", stream).execute();

            // The ingestion address and stream name are joined with a slash, e.g. address A and
            // name K give "A/K".
            liveAction.setStreamName(returnedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + returnedStream.getCdn().getIngestionInfo().getStreamName());

            // Bind the broadcast to the live stream.
            YouTube.LiveBroadcasts.Bind liveBroadcastBind = youTube.liveBroadcasts().bind(returnedBroadcast.getId(), "id,contentDetails");
            liveBroadcastBind.setStreamId(returnedStream.getId());
            // The bound broadcast replaces the inserted one; its contentDetails supply the bound
            // stream ID stored below.
            returnedBroadcast = liveBroadcastBind.execute();

            liveAction.setStreamUrl("https://www.youtube.com/watch?v=" + returnedBroadcast.getId());
            liveAction.setBroadcastId(returnedBroadcast.getId());
            liveAction.setStreamId(returnedBroadcast.getContentDetails().getBoundStreamId());

            return returnedBroadcast;
        }

        protected void onPreExecute() {
            WFApp.getInstance().showProgress(context, null, null, false, true);
        }

        protected void onPostExecute(LiveBroadcast broadcast) {
            onBroadcastCreated(broadcast);
        }

        /**
         * Dismisses the progress shown in onPreExecute and ends the activity with liveAction as
         * its result.
         */
        protected void onBroadcastCreated(LiveBroadcast created) {
            WFApp.getInstance().dismissProgress();
            finishWithResult();
        }

        /**
         * With no stored error, only the progress is dismissed. A Play Services error shows the
         * error dialog, and a recoverable auth error launches its intent under 1001. Every other
         * error ends in either a dialog or a toast.
         */
        protected void onCancelled() {
            WFApp.getInstance().dismissProgress();
            if (error != null) {
                if (error instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(((GooglePlayServicesAvailabilityIOException) error).getConnectionStatusCode());

                } else if (error instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) error).getIntent(), 1001);

                } else {
                    String message;
                    if (error instanceof GoogleJsonResponseException) {
                        GoogleJsonResponseException responseException = (GoogleJsonResponseException) error;
                        String advice = null;
                        // A 403 whose message matches one of the two live-streaming texts gets an
                        // explanatory dialog with a button to the help page, and the method
                        // returns there so no toast follows.
                        if (responseException.getDetails() != null && responseException.getDetails().getCode() == 403) {
                            String errMsg = responseException.getDetails().getMessage();
                            if ("The user is not enabled for live streaming.".equalsIgnoreCase(errMsg)) {
                                advice = getString(R.string.gw_live_yt_err_not_enabled);
                            } else if ("The user is blocked from live streaming.".equalsIgnoreCase(errMsg)) {
                                advice = getString(R.string.gw_live_yt_err_blocked);
                            }
                        }

                        if (advice != null) {
                            showDialog(null, advice, getString(R.string.gw_live_yt_go_auth), new Runnable() {
                                @Override
                                public void run() {
                                    IntentUtils.openUrl(CreateYtLiveActivity.this, "https://support.google.com/youtube/answer/171664");
                                }
                            }, getString(android.R.string.cancel), new Runnable() {
                                @Override
                                public void run() {
                                    // Nothing
                                }
                            });
                            return;
                        }

                        // Other errors prefer the message from the JSON details and fall back to
                        // the exception's own message.
                        message = responseException.getDetails() != null ? responseException.getDetails().getMessage() : null;
                        if (message == null) {
                            message = error.getMessage();
                        }
                    } else {
                        message = error.getMessage();
                    }

                    showToast(null, message, Toast.LENGTH_SHORT, 1500);

                }
            }
        }

    }
}
