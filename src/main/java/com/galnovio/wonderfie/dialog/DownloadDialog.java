/*
 * Shows a small dialog that either opens one of two companion apps, if one is installed, or opens
 * a website. show builds a fresh Dialog and content area on each call, and populateView fills
 * them. This object is the click listener for both buttons, and onClick closes the dialog before
 * acting. The device locale decides the icon, which installed app is preferred and which
 * configured website is opened.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfiebasic.R;

import java.util.Locale;

public class DownloadDialog implements View.OnClickListener {

    private Activity activity;
    private LinearLayout contentLayout;
    private Dialog dialog;

    public DownloadDialog(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * The button text only reflects whether either app is installed; getInstalledPackage checks
     * the pair in a fixed order, while getTargetPackage orders them by locale.
     */
    private void populateView() {
        contentLayout.removeAllViews();
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.base_paiduola_dialog, null);
        contentLayout.addView(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogView.findViewById(R.id.btn_download).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        Button downloadButton = (Button) dialogView.findViewById(R.id.btn_download);
        String appPackage = getInstalledPackage();
        if (appPackage != null) {
            downloadButton.setText(R.string.wf_basic_open_app);
        } else {
            downloadButton.setText(R.string.wf_basic_download);
        }

        boolean zh_cn = isChineseLocale();
        int iconResId = zh_cn ? R.drawable.basic_ic_paiduola : R.drawable.basic_ic_feidola;
        ((ImageView) dialogView.findViewById(R.id.dialog_icon)).setImageResource(iconResId);
    }

    private String getInstalledPackage() {
        if (DeviceUtils.isPackageInstalled(activity, "com.galnovio.pandoraSelfie")) {
            return "com.galnovio.pandoraSelfie";
        } else if (DeviceUtils.isPackageInstalled(activity, "com.galnovio.fiedora_cn")) {
            return "com.galnovio.fiedora_cn";
        }
        return null;
    }

    /**
     * The Chinese-market package is preferred only when the language ends in "zh" and the country
     * is "CN", the same test as isChineseLocale; otherwise the order is swapped. It returns null
     * when neither package is installed.
     */
    private String getTargetPackage() {
        Locale locale = activity.getResources().getConfiguration().locale;
        String target = "com.galnovio.fiedora_cn";
        String fallback = "com.galnovio.pandoraSelfie";
        if (!locale.getLanguage().endsWith("zh") || !locale.getCountry().equals("CN")) {
            target = "com.galnovio.pandoraSelfie";
            fallback = "com.galnovio.fiedora_cn";
        }

        if (DeviceUtils.isPackageInstalled(activity, target)) {
            return target;
        } else if (DeviceUtils.isPackageInstalled(activity, fallback)) {
            return fallback;
        }

        return null;
    }

    /**
     * True only for an exact "CN" country: zh_CN gives true, while zh_TW or en_CN give false.
     */
    private boolean isChineseLocale() {
        Locale locale = activity.getResources().getConfiguration().locale;
        return locale.getLanguage().endsWith("zh") && locale.getCountry().equals("CN");
    }

    public void show() {
        dialog = new Dialog(activity, R.style.PreviewDialog);
        contentLayout = new LinearLayout(activity);
        // The width is 70% of the activity's screen width, so 1080 pixels gives 756; the height
        // wraps the inflated view.
        int viewWidth = (int) (DeviceUtils.getActivityScreenWidth(activity) * 0.7);
        dialog.setContentView(contentLayout, new ViewGroup.LayoutParams(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        populateView();
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Both buttons close the dialog first, and clearing the field keeps a later click from
        // dismissing a stale dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // the cancel button only dismisses the dialog
        if (view.getId() == R.id.btn_download) {
            String packageName = getTargetPackage();
            if (packageName != null) {
                try {
                    // The installed app's package context lets setClassName find its main activity
                    // by class name; if the package is gone by now, NameNotFoundException is only
                    // logged and nothing opens.
                    Context packageContext = activity.createPackageContext(packageName, 0);
                    Intent intent = new Intent();
                    intent.setPackage(packageName);
                    intent.setClassName(packageContext, "com.galnovio.wonderfie.gui.MainActivity");
                    intent.setAction(Intent.ACTION_MAIN);
                    activity.startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return;
            }

            // With no app installed, a Chinese locale tries the "DomainCN" website entry first,
            // and an empty or missing value falls back to the "Domain" entry.
            String paiduolaUrl = null;
            if (isChineseLocale()) {
                paiduolaUrl = ConfigManager.getInstance().getConfig("DomainCN", "website");
            }
            if (TextUtils.isEmpty(paiduolaUrl)) {
                paiduolaUrl = ConfigManager.getInstance().getConfig("Domain", "website");
            }
            IntentUtils.openUrl(activity, paiduolaUrl);
        }
    }
}
