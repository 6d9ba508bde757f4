package com.torrodor.lib;

import android.app.Activity;

public class PackageChecker {
    public static boolean isKnownTorrodorApp(final Activity activity) {
        // Decides whether exitApp kills the process. Any package name containing
        // "com.torrodor.hohem" matches, not only the exact name.
        return activity.getPackageName().equals("com.torrodor.integration") ||
        	   activity.getPackageName().equals("com.torrodor.ufoProj") ||
               activity.getPackageName().equals("com.torrodor.stick") ||
               activity.getPackageName().equals("com.torrodor.MagicWandProj") ||
               activity.getPackageName().equals("com.torrodor.hohem") ||
               activity.getPackageName().contains("com.torrodor.hohem") ||
               activity.getPackageName().equals("com.torrodor.selfie");
    }
}
