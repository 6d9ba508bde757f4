/*
 * Asks the server whether a newer app version exists and, if so, shows an upgrade dialog on the
 * activity that started the check. checkInBackground runs fetchVersionInfo on a new thread, which
 * stores the reply in fields that showUpdateDialog later reads on the UI thread. The singleton
 * keeps these fields and the activity reference for the life of the process.
 */
package com.galnovio.wonderfie.activity;

import android.app.Activity;
import android.view.View;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONObject;

public class VersionChecker {

    private static VersionChecker instance;
    
    private String versionKey = "version";
    private Activity activity;

    private int retCode;
    private String displayVersion;
    private String versionInfo;
    private String latestVersion;
    private String upgradeUrl;
    private String errorMessage;
    /**
     * Set when an update was found but the target activity was not in front, so the dialog was not
     * shown; showUpdateDialog clears it.
     */
    private boolean dialogPending = false;

    private VersionChecker() {

    }

    public static VersionChecker getInstance() {
        if (instance == null) {
            instance = new VersionChecker();
        }
        return instance;
    }
    
    private boolean checkStarted = false;
    public void checkInBackground(Activity activity) {
    	// checkStarted is never reset, so only the first call per process starts a check; later
    	// calls return at once even with a different activity.
    	if (checkStarted) return;
    	checkStarted = true;

        this.activity = activity;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (fetchVersionInfo(VersionChecker.this.activity)) {
                	String topActivityName = DeviceUtils.getTopActivityName();
                	String targetActivityName = VersionChecker.this.activity.getComponentName().getClassName();
                    // The dialog is shown only if the activity passed in is still the one reported
                    // on top, compared by class name.
                    if (topActivityName.equals(targetActivityName)) {
                        VersionChecker.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog();
                            }
                        });
                    } else {
                        dialogPending = true;
                    }
                }
            }
        }).start();
    }

    public boolean isVersionCheckOpen() {
        // Only the exact config string true turns the check on; a missing value or any other text
        // counts as off.
        return "true".equals(ConfigManager.getInstance().getConfig("Version", "open"));
    }

    public boolean fetchVersionInfo(Activity activity) {
        this.activity = activity;

        String error;
        try {
            HttpRequest request = new GatewayUrl("",
                    this.versionKey, false);
            request.addParam("ver", String.valueOf(WFApp.getInstance().getVersionCode()));
            request.post();

            if (!request.getError()) {
                String jsonString = request.getResponseText();
                JSONObject jObj = new JSONObject(jsonString);

                // A missing RetCode reads as 0, which means no update; any nonzero value fills the
                // update fields and returns true without touching errorMessage.
                int retCode = AppUtils.getInt(jObj, "RetCode", 0);
                this.retCode = retCode;
                if (retCode != 0) {
                    versionInfo = AppUtils.getString(jObj, "versionInfo", "");
                    latestVersion = AppUtils.getString(jObj, "version", "");
                    displayVersion = AppUtils.getString(jObj, "displayVersion", "");
                    upgradeUrl = AppUtils.getString(jObj, "upgradeUrl", "");

                    return true;
                } else {
                    error = WFApp.getInstance().getString(R.string.wf_version_latest);
                }
            } else {
                error = WFApp.getInstance().getString(R.string.wf_basic_network_error);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = WFApp.getInstance().getString(R.string.wf_basic_unknown_error);
        }
        // errorMessage is set only on the failure paths, so after a successful fetch it still
        // holds the previous error, if any.
        errorMessage = error;

        return false;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void showUpdateDialog() {
        dialogPending = false;

        ButtonDialog dialog = new ButtonDialog(activity);
        dialog.setTitleText(activity.getString(R.string.wf_version_findnew) + displayVersion);
        dialog.setMessage(versionInfo);
        // RetCode 2 gives an optional upgrade with a dismiss button; any other code makes the
        // dialog uncancelable and adds no dismiss button.
        if (retCode == 2) {
            dialog.setNegativeButton(R.string.wf_version_no_upgrade, new ButtonDialog.ButtonClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });
        } else {
            dialog.setCancelable(false);
        }
        dialog.setPositiveButton(R.string.wf_version_upgrade, new ButtonDialog.ButtonClickListener() {
            @Override
            public void onClick(View v) {
                // With RetCode 3 the activity is finished before the upgrade URL opens; with any
                // other code, such as 1 or 2, the URL opens and the activity stays.
                if (retCode == 3) {
                    activity.finish();
                }

                IntentUtils.openUrl(activity, upgradeUrl);
            }
        });
        dialog.show();
    }

}
