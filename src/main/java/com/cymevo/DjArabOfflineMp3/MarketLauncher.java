package com.cymevo.DjArabOfflineMp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Opens app store pages. Sublinks are Google Play's, such as "details?id=PKG".
 */
final class MarketLauncher {
    private static final String SAMSUNG_STORE_PACKAGE = "com.sec.android.app.samsungapps";

    private MarketLauncher() {
    }

    static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * "details?id=PKG" gives "android?p=PKG"; a sublink that names no single app gives "".
     */
    static String getAmazonAppId(String sublink) {
        String packageName = getPackageName(sublink);
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The Samsung store's address of the app that the sublink names, or "" when the Samsung store
     * app is not installed or the sublink names no single app.
     */
    static String getSamsungAppId(Context context, String sublink) {
        String packageName = getPackageName(sublink);
        if (packageName.length() == 0) {
            return "";
        }
        try {
            context.getPackageManager().getPackageInfo(SAMSUNG_STORE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return "samsungapps://ProductDetail/" + packageName;
    }

    private static String getPackageName(String sublink) {
        String prefix = "details?id=";
        if (sublink == null || !sublink.startsWith(prefix)) {
            return "";
        }
        String packageName = sublink.substring(prefix.length());
        int end = packageName.indexOf('&');
        return end >= 0 ? packageName.substring(0, end) : packageName;
    }

    /**
     * Views url, or fallbackUrl when no installed app takes url.
     */
    static void openMarket(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(url));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(fallbackUrl));
        }
    }

    private static Intent viewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
