/*
 * Builds a plain-text diagnostic report about the device and a recording session, then posts it to
 * a feedback endpoint in the background. sendReport first calls collectDeviceInfo on the caller's
 * thread. That gathers app version data, the static fields of Build, /proc/cpuinfo, the core
 * count, cpu0 frequency limits and memory figures as "key:value" lines. sendReport then appends
 * the session values. A new thread adds a check value derived from model and device id and sends
 * everything as form parameters through HttpRequest. The cached core count is the only shared
 * state.
 */
package com.galnovio.media.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class ReportUtil {

    /**
     * Cached core count, where -1 means not yet computed. Any value of 1 or more is returned
     * without touching the file system again.
     */
    private static int sLastCpuCoreCount = -1;

    private static int calcCpuCoreCount() {
        if (sLastCpuCoreCount >= 1) {
            return sLastCpuCoreCount;
        }
        try {
            // Counts entries named "cpu" plus exactly one digit, so cpu0 through cpu7 gives 8,
            // while cpufreq or cpuidle are skipped. If listFiles returns null, the dereference
            // throws and the count falls back to the runtime's processor count. A result of 0 is
            // stored but not treated as cached, so the next call scans again.
            sLastCpuCoreCount = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }).length;
        } catch(Exception e) {
            sLastCpuCoreCount = Runtime.getRuntime().availableProcessors();
        }
        return sLastCpuCoreCount;
    }

    private static StringBuffer collectDeviceInfo(Context ctx) {
        StringBuffer sb = new StringBuffer();

        // The version lookups share one try, so a failure drops the rest of this block but not the
        // rest of the report.
        try {
            sb.append("Product:").append("RecordDemo").append("\n");
            sb.append("appname:").append(getApplicationName(ctx)).append("\n");
            sb.append("SDKVersion:").append(getVersionCode(ctx)).append("\n");
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                sb.append("versionName:").append(versionName).append("\n");
                sb.append("versionCode:").append(versionCode).append("\n");
            }
        } catch (Exception e) {

        }

        // Reflection over Build picks up its static fields such as MODEL or BRAND without naming
        // them. Any field whose read or toString throws, including a null value, is silently left
        // out.
        Field[] fields = Build.class.getDeclaredFields();
        for(Field field : fields) {
            try {
                field.setAccessible(true);
                sb.append(field.getName()).append(":").append(field.get(null).toString()).append("\n");
            } catch (Exception e) {

            }
        }

        // Both frequencies come from cpu0 only and appear as the raw integers in the sysfs files,
        // or 0 when unreadable.
        sb.append("CPU INFO:\n").append(getCpuInfo()).append("CPU CORE NUM:").append(calcCpuCoreCount()).append("\n")
                .append("CPU MIN FREQ:").append(takeMinCpuFreq()).append("\n")
                .append("CPU MAX FREQ:").append(takeMaxCpuFreq()).append("\n");

        sb.append("\n\nMemory Info:\n");
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo=new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(outInfo);
        long totalMemory = outInfo.totalMem;
        long availMemory = outInfo.availMem;

        // formatFileSize turns the byte counts into localized human-readable sizes.
        String totalMemorySize = Formatter.formatFileSize(ctx, totalMemory);
        String availMemorySize = Formatter.formatFileSize(ctx, availMemory);

        sb.append("TotalMemory:").append(totalMemorySize).append("\n").append("AvailMemory:").append(availMemorySize).append("\n");

        return sb;
    }

    private static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    private static String getBugReportUrl() {
        return "https://reports.example/gwFeedback.php";
    }

    private static String getCpuInfo() {
        Process process = null;
        // Stays "Unknown" only when exec itself fails; a process that prints nothing yields an
        // empty string.
        String cpuInfo = "Unknown";
        try {
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            cpuInfo = getStringFromInputStream(process.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cpuInfo;
    }

    /**
     * Reads the stream line by line and rejoins the lines with "\n", so a non-empty result ends
     * with a newline. The reader, and with it the stream, is closed in every case.
     */
    private static String getStringFromInputStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    private static int getVersionCode(Context ctx) {
        int currentVersionCode = 0;
        PackageManager manager = ctx.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            currentVersionCode = info.versionCode; // 版本号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return currentVersionCode;
    }

    /**
     * Parses only the first line of the file. A missing file, an empty file (readLine gives null)
     * or non-numeric text is printed and gives 0.
     */
    private static int readIntegerFile(String filePath) {
        int result = 0;

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)), 1000);
            String line = br.readLine();

            br.close();

            result = Integer.parseInt(line);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * time is in seconds and is written as mm:ss; the other arguments go into the message as
     * given.
     */
    public static void sendReport(final Context ctx,
                                  long time,
                                  String resoluation,
                                  float avgFps,
                                  int maxFps,
                                  int minFps,
                                  int maxLeaveSize,
                                  boolean isFrontCamera,
                                  String ndkArch,
                                  int rotate,
                                  String preset) {
        if (TextUtils.isEmpty(getBugReportUrl())) {
            return;
        }

        // The whole message is built on the calling thread before the worker starts, including the
        // cpuinfo process; only the network request runs in the background.
        final StringBuffer sb = collectDeviceInfo(ctx)
                .append("\n\n\n")
                .append("Camera:").append(isFrontCamera ? "FrontCamera" : "BackCamera").append("\n")
                .append("Resolution:").append(resoluation).append("\n")
                .append("Rotate:").append(rotate).append("\n")
                .append("Time:").append(timeToString(time)).append("\n")
                .append("FPS AVG:").append(avgFps).append(" Min:").append(minFps).append(" Max:").append(maxFps).append("\n")
                .append("Max Leave Size:").append(maxLeaveSize).append("\n")
                .append("Preset:").append(preset).append("\n")
                .append("NDK ABI:").append(ndkArch).append("\n");

        final String url = getBugReportUrl();
        // Runs the upload on a new thread so the caller is not blocked by network I/O. A URI
        // syntax error is printed and nothing is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String model = Build.MODEL;
                    String deviceId = DeviceUtils.getDeviceId();
                    String checkSalt = "G/W";
                    // First 16 hex chars of MD5(model + "G/W" + uuid) as a request check value
                    String chk = AppUtils.md5((model + checkSalt + deviceId).getBytes()).substring(0, 16);

                    HttpRequest httpWrapper = new HttpRequest(new URI(url));
                    httpWrapper.addParam("model", model);
                    httpWrapper.addParam("deviceInfo", deviceId);
                    httpWrapper.addParam("FbType", "video");
                    httpWrapper.addParam("msg", sb.toString());
                    httpWrapper.addParam("chk", chk);
                    httpWrapper.post();
                    if (!httpWrapper.getError()) {
                        httpWrapper.getResponseText();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static int takeMaxCpuFreq() {
        return readIntegerFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    public static int takeMinCpuFreq() {
        return readIntegerFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
    }

    private static String timeToString(long timeInSeconds) {
        StringBuffer sb = new StringBuffer();
        // Splits seconds into minutes and seconds, padding each with a zero below 10. For example,
        // 125 gives "02:05" and 600 gives "10:00"; minutes are not capped, so 6000 gives "100:00".
        int min = (int)(timeInSeconds / 60);
        int sec = (int)(timeInSeconds % 60);

        if (min < 10) {
            sb.append("0");
        }
        sb.append(min).append(":");
        if (sec < 10) {
            sb.append("0");
        }
        sb.append(sec);

        return sb.toString();
    }
}
