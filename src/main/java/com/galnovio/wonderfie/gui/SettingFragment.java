/*
 * Builds the settings screen. Once the host activity exists, it binds the views and attaches this
 * fragment as the single click and checked-change listener. It then shows or hides the member sync
 * section according to login state, and fills each label from Settings, AppWidgetPrefs or
 * MemberManager. Each switch or radio change is written straight to Settings and then logged
 * through trackEvent, while rows open chooser dialogs or other activities. Several label fields
 * are bound lazily, so the call order in onActivityCreated and the login state decide which fields
 * are non-null.
 */
package com.galnovio.wonderfie.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.activity.VersionChecker;
import com.galnovio.wonderfie.appwidget.AppWidgetPrefs;
import com.galnovio.wonderfie.appwidget.AppWidgetSettingActivity;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.gui.BookSelectForShareActivity;
import com.galnovio.wonderfie.book.upload.BookSyncHelper;
import com.galnovio.wonderfie.book.upload.DownloadManager;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.MemberPrivacyActivity;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfie.view.SwitchButton;
import com.galnovio.wonderfiehome.R;

/**
 * 设置
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Bound by initVersionViews, as is appWidgetModeView; updateAppWidgetMode and onActivityResult
     * assume that call has already run.
     */
    private TextView versionView;
    private TextView appWidgetModeView;
    /**
     * Bound only in initSyncSettings, which runs from onLogin, so this and sharePublicView remain
     * null while no member is logged in.
     */
    private TextView syncRangeView;
    private TextView sharePublicView;

    /**
     * Offers five ranges and maps the tapped index to a stored range value. Only on a real change
     * does it save that value, update the label, log the pick and start a download pass.
     */
    private void showSyncRangeDialog()
    {
        // Read once when the dialog opens, so choosing the range already in effect is caught below
        // and does nothing.
        final long oldTime = Settings.getSyncRangeTime();
        final String[] items = new String[] {getString(R.string.wf_setting_sync_range_month1),
            getString(R.string.wf_setting_sync_range_month3), getString(R.string.wf_setting_sync_range_half_year),
            getString(R.string.wf_setting_sync_range_year), getString(R.string.wf_setting_sync_range_all),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wf_setting_sync_range);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                long time = 0;
                // Each step is a 31-day block of 24 * 60 * 60 = 86,400. Index 0 gives 2,678,400,
                // index 1 gives 8,035,200, index 2 gives 16,070,400 and index 3 gives 32,140,800.
                // Index 4 stores -1, which updateSyncRangeText shows as the all-range label.
                switch(which) {
                    case 0:
                        time = 24 * 60 * 60 * 31L;
                        break;
                    case 1:
                        time = 24 * 60 * 60 * 31 * 3L;
                        break;
                    case 2:
                        time = 24 * 60 * 60 * 31 * 6L;
                        break;
                    case 3:
                        time = 24 * 60 * 60 * 31 * 12L;
                        break;
                    case 4:
                        time = -1;
                        break;
                }

                // Re-picking the current range returns before anything is saved, logged or
                // downloaded.
                if(oldTime == time) {
                    return;
                }
                // time stays 0 only for an index outside the five cases, and then nothing is
                // stored.
                if(time != 0) {
                    Settings.setSyncRangeTime(time);
                }

                // The label reuses the tapped entry's text rather than rereading Settings.
                syncRangeView.setText(items[which]);

                trackEvent(R.string.ga_setting_syncRange, items[which]);

                DownloadManager.getInstance().startDownload();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Offers open, close and custom. The first two send a blocking member request carrying the new
     * flag; the third opens the book selection screen.
     */
    private void showSharePublicDialog()
    {
        final String[] items = new String[] {getString(R.string.wf_setting_book_share_public_open),
            getString(R.string.wf_setting_book_share_public_close),
            getString(R.string.wf_setting_book_share_public_custom),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wf_setting_book_share_public);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which == 0 || which == 1) {
                    // Index 0 (open) sends 1 and index 1 (close) sends 0.
                    int is_public = which == 1 ? 0 : 1;
                    LoadRequest request = new LoadRequest(is_public);
                    request.setBlocking(true);
                    request.setDialog(true);
                    MemberRequestHandler rh = new MemberRequestHandler(getActivity());
                    rh.requestLoad(2015020601, request, new ResultCallback()
                    {
                        @Override
                        public void callBack(LoadResult result)
                        {
                            // The callback does not inspect result; the label is rebuilt from
                            // MemberManager.isPublic(), so it shows whatever state MemberManager
                            // holds after the request.
                            updateSharePublicText();
                            trackEvent(R.string.ga_bookbasic_sharepublic, items[which]);
                        }
                    });
                } else if(which == 2) {
                    // The custom entry passes its own label under the key "name", inside the saved
                    // bundle of a PageState, to BookSelectForShareActivity.
                    PageState ps = new PageState();
                    Bundle b = new Bundle();
                    b.putString("name", items[which]);
                    ps.setSavedState(b);
                    launchClassWithParams(ps, BookSelectForShareActivity.class);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Maps AppWidgetPrefs mode 0, 1 and 2 to the custom, tag and all source labels; any other
     * value leaves the current text unchanged.
     */
    private void updateAppWidgetMode()
    {
        switch(AppWidgetPrefs.getMode()) {
            case 0:

                appWidgetModeView.setText(R.string.wf_book_appwidget_source_custom);
                break;
            case 1:

                appWidgetModeView.setText(R.string.wf_book_appwidget_source_tag);
                break;
            case 2:

                appWidgetModeView.setText(R.string.wf_book_appwidget_source_All);
                break;
        }
    }

    /**
     * Restores the capture options from Settings. The two radio buttons are set as opposites of
     * isGraphLateBeauty, and the three switches read their own flags.
     */
    private void initCameraSettings()
    {
        boolean isGraphLateBeauty = Settings.isGraphLateBeauty();

        RadioButton rb_camera_high_quality = (RadioButton) getView().findViewById(R.id.rb_camera_high_quality);
        // setChecked runs before the listener is attached, so restoring saved state does not reach
        // onCheckedChanged and is neither saved again nor logged.
        rb_camera_high_quality.setChecked(!isGraphLateBeauty);
        rb_camera_high_quality.setOnCheckedChangeListener(this);

        RadioButton rb_camera_beauty = (RadioButton) getView().findViewById(R.id.rb_camera_beauty);
        rb_camera_beauty.setChecked(isGraphLateBeauty);
        rb_camera_beauty.setOnCheckedChangeListener(this);

        SwitchButton sb_camera_white = (SwitchButton) getView().findViewById(R.id.sb_camera_white);
        sb_camera_white.setChecked(Settings.isGraphLateBeautyWhite());
        sb_camera_white.setOnCheckedChangeListener(this);

        SwitchButton sb_camera_blur = (SwitchButton) getView().findViewById(R.id.sb_camera_blur);
        sb_camera_blur.setChecked(Settings.isGraphLateBeautyBlur());
        sb_camera_blur.setOnCheckedChangeListener(this);


        SwitchButton sb_camera_original = (SwitchButton) getView().findViewById(R.id.sb_camera_original);
        sb_camera_original.setChecked(Settings.isGraphSaveOriginal());
        sb_camera_original.setOnCheckedChangeListener(this);


        // The beauty sub-options panel is visible only while beauty mode is selected;
        // onCheckedChanged keeps the same rule on later changes.
        if (!rb_camera_beauty.isChecked()) {
            getView().findViewById(R.id.ll_camera_beauty).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ll_camera_beauty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a progress indicator and asks VersionChecker for version info on a new thread. Back on
     * the UI thread it hides the indicator and either shows the update dialog or toasts
     * VersionChecker's error message.
     */
    private void checkVersion()
    {
        // Captured on the calling thread and reused by the worker and the UI callback, so neither
        // calls getActivity() later.
        final Activity activity = getActivity();
        WFApp.getInstance().showProgress(activity, "", "", false);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean isLatest = VersionChecker.getInstance()
                    .fetchVersionInfo(activity);

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WFApp.getInstance().dismissProgress();
                        // A true result from fetchVersionInfo opens the update dialog; on false a
                        // toast appears only when the error message is non-empty.
                        if(isLatest) {
                            VersionChecker.getInstance()
                                .showUpdateDialog();
                        } else {
                            String msg = VersionChecker.getInstance()
                                .getErrorMessage();
                            if(!TextUtils.isEmpty(msg)) {
                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT)
                                    .show();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each show/hide helper toggles a row and its divider view together.
     */
    private void showSyncWifiOptions()
    {
        getView().findViewById(R.id.view_sync_wifi).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ll_sync_wifi).setVisibility(View.VISIBLE);
    }

    private void hideSyncWifiOptions()
    {
        getView().findViewById(R.id.view_sync_wifi).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_sync_wifi).setVisibility(View.GONE);
    }

    private void showSyncRangeOptions()
    {
        getView().findViewById(R.id.view_sync_range).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ll_sync_range).setVisibility(View.VISIBLE);
    }

    private void hideSyncRangeOptions()
    {
        getView().findViewById(R.id.view_sync_range).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_sync_range).setVisibility(View.GONE);
    }

    /**
     * Binds versionView and appWidgetModeView and writes the app's version name into the first.
     */
    private void initVersionViews()
    {

        versionView = (TextView) getView().findViewById(R.id.tv_version);
        appWidgetModeView = (TextView) getView().findViewById(R.id.tv_appwidget_mode);

        versionView.setText(WFApp.getInstance()
            .getVersionName());
    }

    /**
     * When logged out, onLogout hides the member block; when logged in, onLogin builds the sync
     * section.
     */
    private void updateMemberSection()
    {
        if(!MemberManager.getInstance().isLoggedIn()) {
            onLogout();
        } else {
            onLogin();
        }
    }

    /**
     * Looks the label up in the activity's view hierarchy rather than the fragment's, then shows
     * the name for the stored album view type.
     */
    private void updateBookAnimationView()
    {
        TextView tv_book_animation = (TextView) getActivity().findViewById(R.id.tv_book_animation);

        int mode = Settings.getAlbumViewType();
        // any value other than 1 falls back to the first entry
        if(mode != 1) {
            mode = 0;
        }
        tv_book_animation.setText(getAnimationNames()[mode]);
    }

    /**
     * The array index doubles as the stored album view type: 0 for the 3D entry, 1 for the fold
     * entry. updateBookAnimationView and the dialog both rely on this order.
     */
    private String[] getAnimationNames()
    {
        return new String[] {
            getString(R.string.wf_setting_book_animation_3d),
            getString(R.string.wf_setting_book_animation_fold),
        };
    }

    /**
     * Stores the tapped index as the album view type. Only when it differs from the current one
     * does it refresh the label, broadcast the change action and log it.
     */
    private void showBookAnimationDialog()
    {
        final String[] items = getAnimationNames();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wf_setting_book_animation);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Tapping the style already in use does nothing.
                int type = Settings.getAlbumViewType();
                if(type != which) {
                    Settings.setAlbumViewType(which);
                    updateBookAnimationView();

                    // 发送自定义广播
                    WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.book.animation.change");

                    trackEvent(R.string.ga_bookbasic_animation, items[which]);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Restores the beep and alert switches, setting state before the listener as in
     * initCameraSettings, and registers this fragment as click listener on each row. The privacy
     * and purchase rows are hidden instead when their config does not enable them.
     */
    private void initListeners()
    {
        SwitchButton sysBeep = ((SwitchButton) getView().findViewById(R.id.sb_system));
        sysBeep.setChecked(Settings.isSystemBeep());
        sysBeep.setOnCheckedChangeListener(this);

        SwitchButton sb_notifyalert = ((SwitchButton) getView().findViewById(R.id.sb_notifyalert));
        sb_notifyalert.setChecked(Settings.isNewsAlert());
        sb_notifyalert.setOnCheckedChangeListener(this);

        View appwidget = getView().findViewById(R.id.ll_appwidget);
        appwidget.setOnClickListener(this);

        View version = getView().findViewById(R.id.ll_version);
        version.setOnClickListener(this);

        // Calling equalsIgnoreCase on the literal makes a null config value count as false, so the
        // privacy row and its divider are hidden.
        if("true".equalsIgnoreCase(ConfigManager.getInstance()
            .getConfig("Privacy", "open"))) {
            getView().findViewById(R.id.ll_privacy)
                .setOnClickListener(this);
        } else {
            getView().findViewById(R.id.ll_privacy)
                .setVisibility(View.GONE);
            getView().findViewById(R.id.divider_privacy)
                .setVisibility(View.GONE);
        }

        View share = getView().findViewById(R.id.ll_share);
        share.setOnClickListener(this);

        View sync_range = getView().findViewById(R.id.ll_sync_range);
        sync_range.setOnClickListener(this);

        View share_public = getView().findViewById(R.id.ll_share_public);
        share_public.setOnClickListener(this);

        View ll_feedback = getView().findViewById(R.id.ll_feedback);
        ll_feedback.setOnClickListener(this);

        View bookanimation = getView().findViewById(R.id.ll_book_animation);
        bookanimation.setOnClickListener(this);

        View about = getView().findViewById(R.id.ll_about);
        about.setOnClickListener(this);

        // The purchase row gets a click listener only when getPurchaseUrl returned a non-empty URL
        // at setup.
        if (!TextUtils.isEmpty(getPurchaseUrl())) {
            View ll_buydock = getView().findViewById(R.id.ll_buydock);
            ll_buydock.setOnClickListener(this);
        } else {
            getView().findViewById(R.id.ll_buydock).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the Purchase config under key "cn" for a Chinese locale and under "tw" otherwise. It
     * is called both for row visibility and again on click.
     */
    private String getPurchaseUrl() {
        String purchase;
        if (!DeviceUtils.isChineseLocale()) {
            purchase = ConfigManager.getInstance().getConfig("Purchase", "tw");
        } else {
            purchase = ConfigManager.getInstance().getConfig("Purchase", "cn");
        }
        return purchase;
    }

    /**
     * Shows the member block, restores the auto-sync and Wi-Fi switches, and shows or hides the
     * dependent rows from the sync flag. It then binds and fills the sync range and share
     * visibility labels, and it runs again on every onLogin call.
     */
    private void initSyncSettings()
    {
        getView().findViewById(R.id.ll_combMember)
            .setVisibility(View.VISIBLE);

        SwitchButton sync = (SwitchButton) getView().findViewById(R.id.sb_sync);
        sync.setChecked(Settings.isSync());
        sync.setOnCheckedChangeListener(this);

        SwitchButton wifiSync = (SwitchButton) getView().findViewById(R.id.sb_sync_wifi);
        wifiSync.setChecked(Settings.isSyncWifi());
        wifiSync.setOnCheckedChangeListener(this);

        // The Wi-Fi and range rows follow the auto-sync switch, as onCheckedChanged does when the
        // switch is toggled.
        if(!sync.isChecked()) {
            hideSyncWifiOptions();
            hideSyncRangeOptions();
        } else {
            showSyncWifiOptions();
            showSyncRangeOptions();
        }

        syncRangeView = (TextView) getView().findViewById(R.id.tv_sync_range);
        updateSyncRangeText();

        sharePublicView = (TextView) getView().findViewById(R.id.tv_share_public);
        updateSharePublicText();
    }

    /**
     * Shows the open label when MemberManager.isPublic() is true, the close label otherwise.
     */
    private void updateSharePublicText()
    {
        sharePublicView.setText(MemberManager.getInstance()
            .isPublic() ? R.string.wf_setting_book_share_public_open
                : R.string.wf_setting_book_share_public_close);
    }

    /**
     * Reverse of the dialog mapping. -1 shows the all label, 2,678,400 one month, 8,035,200 three
     * months, 16,070,400 half a year and 32,140,800 a year; any other stored value leaves the
     * label as it is.
     */
    private void updateSyncRangeText()
    {
        long range = Settings.getSyncRangeTime();
        if(range == -1) {
            syncRangeView.setText(R.string.wf_setting_sync_range_all);
        } else if(range == 24 * 60 * 60 * 31L) {

            syncRangeView.setText(R.string.wf_setting_sync_range_month1);
        } else if(range == 24 * 60 * 60 * 31 * 3L) {

            syncRangeView.setText(R.string.wf_setting_sync_range_month3);
        } else if(range == 24 * 60 * 60 * 31 * 6L) {

            syncRangeView.setText(R.string.wf_setting_sync_range_half_year);
        } else if(range == 24 * 60 * 60 * 31 * 12L) {

            syncRangeView.setText(R.string.wf_setting_sync_range_year);
        }

    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.setting;
    }

    @Override
    protected boolean needsLoginReceiver()
    {
        return true;
    }

    /**
     * Also called from updateMemberSection; each call re-runs initSyncSettings from the current
     * settings.
     */
    @Override
    public void onLogin()
    {
        initSyncSettings();
    }

    /**
     * Hides the member block that initSyncSettings shows.
     */
    @Override
    public void onLogout()
    {
        getView().findViewById(R.id.ll_combMember)
            .setVisibility(View.GONE);
    };

    /**
     * Order matters here. initVersionViews binds the views used by updateAppWidgetMode, and
     * updateMemberSection binds the sync views through onLogin.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initVersionViews();
        initListeners();
        updateMemberSection();
        updateAppWidgetMode();
        initCameraSettings();
        updateBookAnimationView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 14101 is the request code onClick passes when opening AppWidgetSettingActivity.
        // resultCode is not checked, so the label is refreshed from AppWidgetPrefs and logged
        // however that screen closed.
        if(requestCode == 14101) {
            updateAppWidgetMode();
            trackEvent(R.string.ga_bookbasic_appwidget, appWidgetModeView.getText()
                .toString());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Each branch saves its flag and picks an analytics string; one trackEvent call at the end
        // logs it with "true" or "false".
        int stringResId = 0;
        if(buttonView.getId() == R.id.sb_sync_wifi) {
            stringResId = R.string.ga_setting_wifi;
            // The new flag is saved before resumeSync() is called.
            Settings.setSyncWifi(isChecked);
            // 暂停/恢复同步
            BookSyncHelper.resumeSync();
        } else if(buttonView.getId() == R.id.sb_system) {
            stringResId = R.string.ga_setting_systemBeep;
            Settings.setSystemBeep(isChecked);
        } else if(buttonView.getId() == R.id.sb_notifyalert) {
            stringResId = R.string.ga_setting_notifyalert;
            Settings.setNewsAlert(isChecked);
        } else if(buttonView.getId() == R.id.sb_sync) {
            stringResId = R.string.ga_setting_syncAuto;
            Settings.setSync(isChecked);
            // Turning auto-sync off hides the Wi-Fi and range rows and stops syncing; turning it
            // on shows them and starts syncing.
            if(!isChecked) {
                hideSyncWifiOptions();
                hideSyncRangeOptions();
                // 暂停/恢复同步
                BookSyncHelper.stopSync();
            } else {
                showSyncWifiOptions();
                showSyncRangeOptions();
                BookSyncHelper.startSync();
            }
        } else if(buttonView.getId() == R.id.rb_camera_high_quality) {
            // Unchecking the other radio button below fires this method again with isChecked
            // false. The early return ignores that event, so each change of mode is saved and
            // logged once.
            if (!isChecked) return;
            stringResId = R.string.ga_setting_camera_hideQuality;
            Settings.setGraphLateBeauty(false);
            ((RadioButton) getView().findViewById(R.id.rb_camera_high_quality)).setChecked(true);
            ((RadioButton) getView().findViewById(R.id.rb_camera_beauty)).setChecked(false);
            getView().findViewById(R.id.ll_camera_beauty).setVisibility(View.GONE);
        } else if(buttonView.getId() == R.id.rb_camera_beauty) {
            if (!isChecked) return;
            stringResId = R.string.ga_setting_autoBeauty;
            Settings.setGraphLateBeauty(true);
            ((RadioButton) getView().findViewById(R.id.rb_camera_high_quality)).setChecked(false);
            ((RadioButton) getView().findViewById(R.id.rb_camera_beauty)).setChecked(true);
            getView().findViewById(R.id.ll_camera_beauty).setVisibility(View.VISIBLE);
        } else if(buttonView.getId() == R.id.sb_camera_white) {
            stringResId = R.string.ga_setting_white;
            Settings.setGraphLateBeautyWhite(isChecked);
        } else if(buttonView.getId() == R.id.sb_camera_blur) {
            stringResId = R.string.ga_setting_blur;
            Settings.setGraphLateBeautyBlur(isChecked);
        } else if(buttonView.getId() == R.id.sb_camera_original) {
            stringResId = R.string.ga_setting_original;
            Settings.setGraphSaveOriginal(isChecked);
        }

        trackEvent(stringResId, "" + isChecked);
    }

    @Override
    public void onClick(View v)
    {
        // Rows that open a dialog, the widget settings, the invite screen or the purchase URL
        // return early without logging. The rest set stringResId and fall through to one
        // trackEventById call.
        int stringResId = 0;
        if(v.getId() == R.id.ll_appwidget) {
            // onActivityResult matches request code 14101 to refresh the widget mode label.
            launchForResult(AppWidgetSettingActivity.class, 14101);
            return;
        } else if(v.getId() == R.id.ll_version) {
            checkVersion();
            stringResId = R.string.ga_setting_checkversion;
        }
        else if(v.getId() == R.id.ll_privacy) {
            launch(MemberPrivacyActivity.class);
            stringResId = R.string.ga_member_agreement;

        } else if(v.getId() == R.id.ll_sync_range) {
            showSyncRangeDialog();
            return;
        } else if(v.getId() == R.id.ll_share) {
            launch(InviteFriendsActivity.class);
            return;
        } else if(v.getId() == R.id.ll_share_public) {
            showSharePublicDialog();
            return;
        } else if(v.getId() == R.id.ll_feedback) {
            // Feedback needs a logged-in member. Otherwise the host activity, which must be a
            // MemberLoginBaseActivity for the cast, starts login and the login event is logged
            // instead.
            if(!MemberManager.getInstance().isLoggedIn()) {
                ((MemberLoginBaseActivity) getActivity()).startLogin();
                stringResId = R.string.ga_member_login;
            } else {
                launch(FeedBackActivity.class);
                stringResId = R.string.ga_home_feedback;
            }
        } else if(v.getId() == R.id.ll_book_animation) {
            showBookAnimationDialog();
            return;
        } else if(v.getId() == R.id.ll_about) {
            launch(AboutActivity.class);
            stringResId = R.string.ga_home_about;
        } else if(v.getId() == R.id.ll_buydock) {
            // The URL is read again at click time.
            IntentUtils.openUrl(getActivity(), getPurchaseUrl());
            return;
        } else {
            // Clicks from any other view are ignored and not logged.
            return;
        }
        trackEventById(stringResId);
    }
}
