/*
 * Opens the store page named by a string resource, picking the store by device: Amazon, then
 * Samsung, otherwise Google Play. Each link that is opened is logged as a Market event.
 */
package com.cymevo.DjArabOfflineMp3;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1600868181_ce82eb90fd {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1600868181_ce82eb90fd_sublink);
        if (MarketLauncher.isAmazonDevice()) {
            sublink = MarketLauncher.getAmazonAppId(sublink);
            // An empty Amazon id leaves nothing to open, so only a toast is shown and nothing is
            // logged.
            if (sublink.length()>0) {
                String url = "amzn://apps/" + sublink;
                String fallbackUrl = "http://www.amazon.com/gp/mas/dl/" + sublink;
                MarketLauncher.openMarket(context, url, fallbackUrl);
                EventTracker.logEvent("Market", url, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isSamsungDevice()) {
            String url = MarketLauncher.getSamsungAppId(context, sublink);
            // On Samsung, a null or empty URL does nothing, with no toast.
            if (url != null && !url.equals("")) {
                MarketLauncher.openMarket(context, url, url);
                EventTracker.logEvent("Market", url, null);
            }
        } else {
            String url = "market://" + sublink;
            // The web fallback picks its path by prefix. details? and developer? go under http
            // store/apps, dev? under https store/apps, and anything else under http store. For
            // example, details?id=x is appended after store/apps/.
            String fallbackUrl = (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink :
                    sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink;
            MarketLauncher.openMarket(context, url, fallbackUrl);
            EventTracker.logEvent("Market", url, null);
        }
    }
}
