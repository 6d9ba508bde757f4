/*
 * Runs application startup: it registers itself as the shared instance, starts crash handling,
 * retries earlier crash uploads, sets up the image loader and may start a trigger class named in
 * the config. Its other methods are app-wide helpers: version lookup, resource IDs found by name
 * through reflection, broadcasts limited to this package, one shared loading dialog, relative time
 * text and crash reporting. Reports that fail to upload are saved to the log directory, and
 * uploadCrashReports sends them on the next launch. memberLock and cacheLock guard the kick-out
 * logout and the background cache sync.
 */
package com.galnovio.wonderfie;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.activity.NetworkMonitor;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.dialog.LoadingDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.CrashHandler;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.DictDatabase;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfiebasic.R;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WFApp extends Application {

    /**
     * onCreate creates one of these from the class named under the config keys "Trigger"/"App",
     * using its no-argument constructor, and calls start.
     */
    public interface AppTrigger {
        void start();
    }

    private AppTrigger trigger;

    private String countryCode;
    private boolean debugMode = false;

    private Class homeClass;

    /**
     * The single loading dialog that every showProgress overload shares. It is set back to null
     * only after a dismiss that does not throw.
     */
    private LoadingDialog progressDialog = null;

    /**
     * Makes isDebug read the config only once; later config changes are not seen.
     */
    private boolean debugLoaded = false;

    /**
     * Makes the logged-in check and the logout in showKickoutDialog run as one step.
     */
    private Object memberLock = new Object();
    /**
     * Makes CacheLoader syncs started by separate clearCache calls run one after another.
     */
    private Object cacheLock = new Object();

    private String channel = "android";


    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance returns this object from now on, instead of constructing a new WFApp.
        instance = this;
        // utilcodex (FileStorage, DeviceUtils) needs the application handed over on the main thread,
        // before the worker threads below first reach it.
        com.blankj.utilcode.util.Utils.init(this);

        CrashHandler.getInstance().init(getApplicationContext());
        // Runs on its own thread, so startup does not wait for earlier failed crash reports to
        // upload.
        uploadCrashReports();
        initImageLoader(getApplicationContext());

        String appTrigger = ConfigManager.getInstance().getConfig("Trigger", "App");
        if (!TextUtils.isEmpty(appTrigger)) {
            // A missing class, a failed cast or an exception thrown by start is only printed, and
            // startup goes on.
            try {
                Class appClass = Class.forName(appTrigger);
                if (appClass != null) {
                    trigger = (AppTrigger) appClass.newInstance();
                    trigger.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Empty VM policy: file:// URIs may be passed to other apps
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }

    /**
     * Returns "" if the package info cannot be found.
     */
    public String getVersionName() {
        PackageManager manager =getPackageManager();
        PackageInfo info=null;
        try {
            info=manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info==null?"":info.versionName;
    }

    /**
     * Returns 0 if the package info cannot be found.
     */
    public int getVersionCode() {
        PackageManager manager =getPackageManager();
        PackageInfo info=null;
        try {
            info=manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info==null?0:info.versionCode;
    }

    public boolean isDebug(){
        if(!debugLoaded){
            String value = ConfigManager.getInstance().getConfig("Debug", "debug");
            // Only the value "true", in any letter case, turns debug on; any other value, or none,
            // leaves it false.
            if("true".equalsIgnoreCase(value)){
                debugMode = true;
            }
            debugLoaded = true;
        }
        return debugMode;
    }

    public SharedPreferences getPreferences(){
        return getSharedPreferences("data", MODE_PRIVATE);
    }


    /**
     * onCreate does not call this, so it must be called explicitly. The table sync from the
     * db.json asset runs before reset, then the connectivity receiver is registered, and the cache
     * sync is started in the background last.
     */
    public void init(){
        String dbContent = AssetReader.readAsset("db.json");
        DictDatabase.getInstance().syncTables(dbContent);
        DictDatabase.getInstance().reset();
        NetworkMonitor.getInstance().registerConnectivityReceiver();

        clearCache();
    }

    /**
     * Falls back to the key itself when there is no string by that name, where getStringByName
     * falls back to "".
     */
    public String getStringOrDefault(String key) {
        int stringId = getResId("string", key);
        return stringId > 0 ? getString(stringId) : key;
    }

    public String getStringByName(String key) {
        int stringId = getResId("string", key);
        return stringId == 0 ? "" : getString(stringId);
    }

    public int getDrawableId(String key) {
        return getResId("drawable", key);
    }

    public int getLayoutId(String key) {
        return getResId("layout", key);
    }

    /**
     * Looks up the static field named by key in the app package's R$<rClass> class. Only the part
     * before the first dot is used, so "logo.png" looks up "logo". A missing class or field is
     * logged at verbose level and gives 0.
     */
    public int getResId(String rClass, String key) {
        int id = 0;
        try {
            Class clazz = Class.forName(getPackageName() + ".R$" + rClass);
            if (key.contains(".")) {
                key = key.split("\\.")[0];
            }
            Field field = clazz.getDeclaredField(key);
            id = field.getInt(null);
        } catch (Exception e) {
            Logger.verbose(getClass(), "not find res:" + key);
        }
        return id;
    }

    public void sendAction(String action) {
        sendAction(action, null);
    }

    public void sendAction(String action, Bundle bundle) {
        Intent intent = new Intent();
        // Limiting the intent to this package keeps the broadcast inside the app.
        intent.setPackage(getPackageName());
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /**
     * Does nothing if there is no activity on the stack. Otherwise it runs on that activity's UI
     * thread, closes the loading dialog, and logs out and shows a dialog that cannot be cancelled
     * only if the member is still logged in. Pressing OK pops every activity above the home class.
     */
    public void showKickoutDialog() {
        BaseActivity activity = ActivityStack.getInstance().getTop();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WFApp.getInstance().dismissProgress();
                    synchronized (memberLock) {
                        if (MemberManager.getInstance().isLoggedIn()) {
                            MemberManager.getInstance().logout();
                            ButtonDialog dialog = new ButtonDialog(activity);
                            dialog.setMessage(R.string.wf_member_kickout_msg);
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityStack.getInstance().popAbove(getHomeClass());
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            });
        }
    }


    private static WFApp instance;

    /**
     * Returns the instance set in onCreate, and builds a new WFApp only if onCreate has not run.
     */
    public static WFApp getInstance() {
        if (instance == null) {
            instance = new WFApp();
        }
        return instance;
    }

    /**
     * The shorter overloads pass rotate 0 and no cancel listener, and the Activity version with no
     * immersive argument passes false.
     */
    public void showProgress(Activity activity, String title, String message, boolean cancelable) {
        showProgress(activity, title, message, 0, cancelable, false, null);
    }

    public void showProgress(Activity activity, String title, String message, boolean cancelable, boolean immersive) {
        showProgress(activity, title, message, 0, cancelable, immersive, null);
    }

    public void showProgress(Context context, String title, String message, boolean cancelable, boolean immersive) {
        showProgress(context, title, message, 0, cancelable, immersive, null);
    }

    public void showProgress(Context context, String title, String message, float rotate, boolean cancelable, boolean immersive) {
        showProgress(context, title, message, rotate, cancelable, immersive, null);
    }

    public void showProgress(Context context, String title, String message, float rotate, boolean cancelable, boolean immersive, DialogInterface.OnCancelListener onCancelListener) {
        // A new dialog is built only when none is showing. Otherwise the showing dialog is updated
        // in place, so the given context and the immersive flag have no effect in that case.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(cancelable);
            progressDialog.setMessage(message);
            progressDialog.rotate(rotate);
            progressDialog.setOnCancelListener(onCancelListener);
            if (immersive) {
                AppUtils.setImmersive(progressDialog);
            }
            progressDialog.show();
        } else {
            progressDialog.setCancelable(cancelable);
            progressDialog.setMessage(message);
            progressDialog.rotate(rotate);
            progressDialog.setOnCancelListener(onCancelListener);
        }
    }

    /**
     * If dismiss throws, the exception is only logged and the field keeps its old dialog.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                Logger.info(getClass(), "Exception");
            }

        }
    }

    /**
     * Each call starts a new thread.
     */
    public void clearCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (cacheLock) {
                    new CacheLoader().syncInforms();
                }
            }
        }).start();
    }

    /**
     * Relative time from a past date. Under an hour gives minutes, with the singular text for 0 or
     * 1. Up to the current hour of day gives hours, anything from yesterday's 00:00 on gives
     * "yesterday" plus HH:mm, beyond that the date. Example at 10:30: 08:00 today gives h 2, so
     * hours; 20:00 yesterday gives h 14, above 10 but after yesterday's 00:00, so yesterday
     * 20:00. A null date yields "".
     */
    public static String formatTime(Date sourceDate) {
        String time = "";
        try {
            long sourceTime = sourceDate.getTime();
            Date currentDate = new Date();
            long currentTime = System.currentTimeMillis();
            long cha = currentTime - sourceTime;
            // Whole hours, rounded down: 89 minutes gives h 1. A future date gives a negative
            // difference, which falls into the minutes branch.
            long h = cha / 3600000;
            if (h < 1) {
                int mu = (int) (cha / 60000);
                String minute = getInstance().getString(R.string.wf_time_minutes_ago);
                // Both 0 and 1 minute use the singular text.
                if (mu <= 1) {
                    minute = getInstance().getString(R.string.wf_time_minute_ago);
                }
                return String.format(minute, mu);
            } else if (h <= currentDate.getHours()) {
                String hour = getInstance().getString(R.string.wf_time_hours_ago);
                if (h <= 1) {
                    hour = getInstance().getString(R.string.wf_time_hour_ago);
                }
                return String.format(hour, h);
            } else if (cha <= currentDate.getHours() * 3600000L + currentDate.getMinutes() * 60000L
                    + currentDate.getSeconds() * 1000L + 24 * 3600000L) {
                return getInstance().getString(R.string.wf_time_yesterday) + new SimpleDateFormat("HH:mm").format(sourceDate);
            } else {
                // Dates from the current calendar year leave out the year.
                if (sourceDate.getYear() == currentDate.getYear()) {
                    return new SimpleDateFormat("MM-dd HH:mm").format(sourceDate);
                } else {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(sourceDate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Does nothing if there is no activity on the stack. The toast is posted to the top activity's
     * UI thread, so this can be called from any thread.
     */
    public void showToast(String text) {
        BaseActivity activity = ActivityStack.getInstance().getTop();
        if (activity != null) {
            final String msg = text;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WFApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Unlike showToast, this is not posted to the UI thread, so it must be called from a thread
     * that has a Looper, such as the main thread.
     */
    public static void showNetworkError() {
        Toast.makeText(getInstance(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }


    public void setHomeClass(Class homeClass) {
        this.homeClass = homeClass;
    }

    /**
     * When no home class was set, this loads HomeActivity by name. If that class is not found, it
     * stays null and the lookup is tried again on the next call.
     */
    public Class getHomeClass() {
        if (homeClass == null) {
            try {
                homeClass = Class.forName("com.galnovio.wonderfie.gui.HomeActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return homeClass;
    }

    /**
     * Does nothing when no report URL is set. The report is built on the calling thread from the
     * device info, the exception class and one stack frame per line; the exception message is not
     * included. The upload runs on a new thread. If it fails, the text is saved to the log
     * directory under the current time in milliseconds, and uploadCrashReports retries it on a
     * later launch.
     */
    public void reportCrash(Throwable ex) {
        if (TextUtils.isEmpty(getBugReportUrl())) {
            return;
        }

        final StringBuffer logBuffer = collectDeviceInfo(this);

        StackTraceElement[] stack = ex.getStackTrace();
        logBuffer.append(ex.getClass() + "\n");
        for (int i = 0; i < stack.length; i++) {
            logBuffer.append(stack[i].toString() + "\n");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest task = new HttpRequest(new URI(getBugReportUrl()));
                    task.addParam("appname", "Wonderfie");
                    task.addParam("msg", logBuffer.toString());
                    task.addParam("Type", "Android");
                    task.post();
                    if (!task.getError()) {
                        task.getResponseText();
                    } else {
                        // upload failed: keep the report for a later retry
                        String crashFile = FileStorage.getLogDir() + System.currentTimeMillis();
                        InputStream input = new ByteArrayInputStream(logBuffer.toString().getBytes());
                        FileStorage.saveFile(input, crashFile);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public String getBugReportUrl() {
        return ConfigManager.getInstance().getConfig("BugReport", "BugReportUrl");
    }

    /**
     * If the package info cannot be read, the error is logged and that part is skipped. After
     * that, every static field of Build is added as a "name:value" line. A field whose value is
     * null throws inside its own try and is left out.
     */
    public StringBuffer collectDeviceInfo(Context ctx) {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("Product:Wonderfie\n");
            sb.append("appname:" + getString(R.string.app_name)+"\n");
            sb.append("SDKVersion:" + getVersionCode()+"\n");

            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";

                sb.append("versionName:" + versionName+"\n");
                sb.append("versionCode:" + versionCode+"\n");
            }
        } catch (Exception e) {
            Logger.error(getClass(), "an error occured when collect package info");
        }
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                sb.append(field.getName() + ":" + field.get(null).toString() + "\n");
            } catch (Exception e) {
                Logger.debug(getClass(), "an error occured when collect crash info");
            }

        }
        return sb;
    }

    /**
     * Posts each file in the log directory with the application label as the app name. A file is
     * deleted only after a successful post, so a failed one stays for the next launch.
     */
    public void uploadCrashReports() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(FileStorage.getLogDir());
                if (file.exists()) {
                    for (File crashReport : file.listFiles()) {
                        String crashInfo = FileStorage.readFileContent(crashReport.getPath());
                        PackageManager pm = getPackageManager();
                        ApplicationInfo ai = getApplicationInfo();
                        String appName = pm.getApplicationLabel(ai).toString();

                        Logger.info(getClass(), "appName:" + appName);
                        try {
                            HttpRequest task = new HttpRequest(new URI(getBugReportUrl()));
                            task.addParam("appname", appName);
                            task.addParam("msg", crashInfo);
                            task.addParam("Type", "Android");
                            task.post();
                            if (!task.getError()) {
                                crashReport.delete();
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }


    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed after the base context is attached and before onCreate, so classes
        // in secondary dex files can be loaded during startup.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    /**
     * The config value wins over the device value. A non-empty result is cached; an empty one is
     * looked up again on the next call.
     */
    public String getCountryCode() {
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = ConfigManager.getInstance().getConfig("Country", "Code");
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = DeviceUtils.getCountryCode();
            }
        }
        return countryCode;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void initImageLoader(Context context) {
        // The thread priority is NORM_PRIORITY - 2, which is 3. LIFO order loads the most recently
        // requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                // DiskLruCache needs a folder of its own: other files share the external cache dir.
                .diskCache(createDiskCache(new File(FileStorage.getExternalCacheDir(), "uil-images")))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Tries an LRU cache limited to 50 × 1024 × 1024 = 52,428,800 bytes. If creating it throws an
     * IOException, it falls back to a cache with no size limit in the same folder.
     */
    private static DiskCache createDiskCache(File dir) {
        try {
            return new LruDiskCache(dir, new Md5FileNameGenerator(), 50 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
            return new UnlimitedDiskCache(dir);
        }
    }
}
