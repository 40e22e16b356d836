/*
 * Tests which store page Googleplay_1600868181_ce82eb90fd opens, depending on the manufacturer, on
 * what is installed and on which activities resolve. Each case runs runIntent on the application,
 * reads back the data URI of the next started VIEW activity, and compares it. The log lines under
 * the EventTracker tag are checked at the end of each test, one line per run that opened a store.
 */
package com.cymevo.DjArabOfflineMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the data of the activity started by one run, or null when the run started none; any
     * started intent must be a VIEW.
     */
    String open() {
        new Googleplay_1600868181_ce82eb90fd().runIntent(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Collects the EventTracker log messages of this test in the order they were logged.
     */
    List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void opensGooglePlayOrItsWebPage() {
        assertEquals("market://details?id=com.cymevo.DjArabOfflineMp3", open());

        String web = "http://play.google.com/store/apps/details?id=com.cymevo.DjArabOfflineMp3";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        assertEquals(web, open());

        // The second run also logs the market URI, though it opened the web page.
        assertEquals(List.of("Market: market://details?id=com.cymevo.DjArabOfflineMp3",
                "Market: market://details?id=com.cymevo.DjArabOfflineMp3"), logged());
    }

    @Test
    public void opensTheDevicesOwnStore() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=com.cymevo.DjArabOfflineMp3", open());
        assertEquals("", MarketLauncher.getAmazonAppId("developer?id=Someone"));

        ShadowBuild.setManufacturer("samsung");
        // On samsung with no Samsung store installed, no activity starts and nothing is logged.
        assertNull(open());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        shadowOf(app.getPackageManager()).installPackage(store);
        assertEquals("samsungapps://ProductDetail/com.cymevo.DjArabOfflineMp3", open());

        assertEquals(List.of("Market: amzn://apps/android?p=com.cymevo.DjArabOfflineMp3",
                "Market: samsungapps://ProductDetail/com.cymevo.DjArabOfflineMp3"), logged());
    }
}
