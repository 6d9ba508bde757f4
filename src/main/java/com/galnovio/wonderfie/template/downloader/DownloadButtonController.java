/*
 * Drives one download button, and an optional progress bar, through idle, downloading, paused and
 * ready states for a single bound template. State comes from the DownloadManager singleton, looked
 * up by a key built from the template's type name and seq. bind must run before onPrimaryClick or
 * any click, because it sets the template, key and listener that every other method reads. Each
 * state method replaces the button's click listener, so what the next tap does depends on the last
 * state shown. Download callbacks compare the button's tag with the template they were made for,
 * which keeps a reused button from showing another template's progress.
 */
package com.galnovio.wonderfie.template.downloader;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.DownloadDialog;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiesource.R;

public class DownloadButtonController {

    private TemplateObject templateObject;
    private DownloadedTemplateStore templateChecker;
    private Button button;
    private ProgressBar progressBar;
    /**
     * Only the idle background has a default. A downloading or use background left at 0 means no
     * resource, and the button is then painted with a transparent color.
     */
    private int idleBackground = R.drawable.basic_btn_blue_bg;
    private int downloadingBackground;
    private int useBackground;
    private String useText;
    private Listener listener;
    private String taskKey;

    public DownloadButtonController(DownloadedTemplateStore templateChecker, Button button, ProgressBar progressBar) {
        this.templateChecker = templateChecker;
        this.button = button;
        this.progressBar = progressBar;
    }

    /**
     * Requires templateObject to be set. For a type name "X" and seq 7 the key is
     * "dltemplate_X_7".
     */
    private String buildTaskKey() {
        return "dltemplate_" + templateObject.getTempTypeName() + "_" + templateObject.getSeq();
    }

    /**
     * A downloaded template is used at once. Otherwise a download is started or resumed from the
     * stored status, unless the task is already running, in which case the click does nothing.
     */
    public void onPrimaryClick() {
        if (templateChecker.isDownloaded(templateObject)) {
            listener.onUse(templateObject);
        } else if (!DownloadManager.getInstance().isDownloading(taskKey)) {
            startDownload(DownloadManager.getInstance().getStatus(taskKey));
        }
    }

    public void setBackgrounds(int idleBackgroundRes, int downloadingBackgroundRes, int useBackgroundRes) {
        this.idleBackground = idleBackgroundRes;
        this.downloadingBackground = downloadingBackgroundRes;
        this.useBackground = useBackgroundRes;
    }

    /**
     * The fields are assigned before the state checks because showReady and createDownloadCallback
     * read listener and taskKey. The checks run in priority order: downloaded, then saved status
     * (paused), then running, and idle otherwise.
     */
    public void bind(TemplateObject templateObject, Listener listener) {
        this.templateObject = templateObject;
        this.taskKey = buildTaskKey();
        this.listener = listener;
        // the tag marks which template the button currently shows
        button.setTag(templateObject);
        if (templateChecker.isDownloaded(templateObject)) {
            showReady();
            return;
        }
        // A saved status wins over a running task, so a task that has both is shown as paused.
        if (DownloadManager.getInstance().hasStatus(taskKey)) {
            showPaused(DownloadManager.getInstance().getStatus(taskKey));
            return;
        }
        if (DownloadManager.getInstance().isDownloading(taskKey)) {
            resetBackground();
            int progress = DownloadManager.getInstance().getProgress(taskKey);
            setProgress(progress);
            if (DownloadManager.getInstance().isPaused(taskKey)) {
                button.setText(WFApp.getInstance().getText(R.string.wf_source_download_waiting));
            } else {
                button.setText(progress + "%");
            }
            // A fresh callback bound to this template is attached, so progress from the running
            // task reaches this button again after a rebind.
            DownloadManager.getInstance().setListener(taskKey, createDownloadCallback());
        } else {
            showIdle();
        }
    }

    /**
     * When the config flag is "true", a dialog is shown and no download starts. A negative
     * progress skips the text and bar update but still starts the task. While the download runs, a
     * click pauses it and shows the paused state at the current progress.
     */
    private void startDownload(final float progress) {
        if ("true".equals(ConfigManager.getInstance().getConfig("WonderfieSource", "disableDownloadForPaiDuoLa"))) {
            new DownloadDialog((Activity) button.getContext()).show();
            return;
        }
        resetBackground();
        // Worked example: a progress of 42.7 becomes p = 42. The bar shows 42, and the text reads
        // "42%", or the waiting text if other downloads are active.
        if (progress >= 0) {
            int p = (int) progress;
            setProgress(p);
            if (DownloadManager.getInstance().getActiveCount() > 0) {
                button.setText(WFApp.getInstance().getText(R.string.wf_source_download_waiting));
            } else {
                button.setText(p + "%");
            }
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = DownloadManager.getInstance().getProgress(taskKey);
                showPaused(progress);
                DownloadManager.getInstance().pauseDownload(taskKey);
            }
        });
        // The resume progress is truncated to an int before it is handed to the manager.
        DownloadManager.getInstance().startDownload(templateObject.getName(), taskKey, createDownloadCallback(), templateObject.dlBasePath(), (int) progress);
    }

    /**
     * A negative progress leaves the bar and text unchanged. The click listener is still set, so a
     * tap resumes from that same progress.
     */
    private void showPaused(final float progress) {
        resetBackground();
        if (progress >= 0) {
            setProgress((int) progress);
            button.setText(R.string.wf_source_download_continue);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(progress);
            }
        });
    }

    /**
     * When the listener reports hidden, both views are hidden and the previous click listener
     * stays in place. Otherwise the button gets the use background, the custom or default text, a
     * full bar, and a click that calls onUse.
     */
    private void showReady() {
        if (listener.isHidden()) {
            button.setVisibility(View.GONE);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return;
        }
        // A background of 0 means no resource was given, so a transparent color (0x00) is used
        // instead.
        if (useBackground == 0) {
            button.setBackgroundColor(0x00);
        } else {
            button.setBackgroundResource(useBackground);
        }
        if (TextUtils.isEmpty(useText)) {
            button.setText(R.string.wf_source_use);
        } else {
            button.setText(useText);
        }
        setProgress(100);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUse(templateObject);
            }
        });
    }

    /**
     * Any click in this state starts a fresh download from 0.
     */
    private void showIdle() {
        setProgress(0);
        button.setBackgroundResource(idleBackground);
        button.setText(WFApp.getInstance().getText(R.string.wf_source_download));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(0);
            }
        });
    }

    /**
     * The template and listener are captured when the callback is created, so a later bind cannot
     * redirect it. showReady still reads the current listener field. onComplete has no tag check,
     * so the captured listener is told of completion even after the button shows another template.
     */
    private DownloadManager.DownloadListener createDownloadCallback() {
        final TemplateObject boundTemplate = templateObject;
        final Listener boundListener = listener;
        return new DownloadManager.DownloadListener() {
            @Override
            public void onProgress(int status) {
                // ignore updates once the button shows another template
                if (button.getTag() != boundTemplate) {
                    return;
                }
                // A status of 100 is treated as finished and switches the button to the ready
                // state. Any other value is shown as a percentage.
                if (status == 100) {
                    showReady();
                } else {
                    button.setText(status + "%");
                    setProgress(status);
                }
            }

            @Override
            public void onComplete() {
                if (boundListener != null) {
                    boundListener.onDownloaded(boundTemplate);
                }
            }

            @Override
            public void onFailed() {
                if (button.getTag() != boundTemplate) {
                    return;
                }
                showIdle();
            }

            @Override
            public DownloadManager.DownloadInfo getInfo() {
                // Without a listener the manager receives null info.
                if (boundListener != null) {
                    return boundListener.getDownloadInfo();
                }
                return null;
            }
        };
    }

    /**
     * The progress bar is optional, so every update is skipped when it is null.
     */
    private void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    private void resetBackground() {
        if (downloadingBackground == 0) {
            button.setBackgroundColor(0x00);
        } else {
            button.setBackgroundResource(downloadingBackground);
        }
    }

    /**
     * Takes effect the next time showReady runs. A null or empty text falls back to the default
     * use string.
     */
    public void setUseText(String useText) {
        this.useText = useText;
    }

    /**
     * isHidden is checked only when the ready state is shown. getDownloadInfo is passed to the
     * manager through the callback.
     */
    public interface Listener {
        void onUse(TemplateObject templateObject);

        void onDownloaded(TemplateObject templateObject);

        DownloadManager.DownloadInfo getDownloadInfo();

        boolean isHidden();
    }
}
