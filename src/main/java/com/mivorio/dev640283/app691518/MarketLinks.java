package com.mivorio.dev640283.app691518;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens the app store links of this app: the store's own app where one answers, else the web page.
 */
final class MarketLinks {
    private MarketLinks() {
    }

    /** True on Amazon devices, whose store is Amazon's Appstore. */
    static boolean isAmazon() {
        // Compared ignoring case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The ASIN given by an "asin=" parameter of the link, or "" when it has none. */
    static String extractAsin(String link) {
        // "id=1&asin=ABC&x=2" gives "ABC", and "asin=ABC" at the end gives "ABC". Only the first
        // "asin=" counts.
        int start = link.indexOf("asin=");
        if (start < 0) {
            return "";
        }
        start += "asin=".length();
        int end = link.indexOf('&', start);
        return end < 0 ? link.substring(start) : link.substring(start, end);
    }

    /** This build ships to Google Play and Amazon only: it has no custom store. */
    static boolean useCustomStore() {
        return false;
    }

    /** The link in a custom store, or null when there is none. */
    static String getCustomStoreLink(Context context, String link) {
        return null;
    }

    static void openLink(Context context, String appUrl, String webUri) {
        try {
            // The app link first; if no activity takes it, the web link; if neither opens, a
            // toast.
            startView(context, appUrl);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, webUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
