/*
 * Checks that Market146287.runIntent opens the app's store page through a market: URI when an
 * activity answers it, and through a web URI otherwise. Each test registers an answer for only one
 * of the two URIs, and checkActivities(true) makes starting an intent that resolves to no activity
 * throw, so the started activity's data shows which URI was chosen.
 */
package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market146287Test {
    private static final String LINK = "details?id=com.mivorio.dev640283.app691518";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers an activity for ACTION_VIEW with exactly this URI, so only an intent with that
     * action and data resolves to it.
     */
    private void answer(String uri, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void opensThePlayLinkInTheStoreApp() {
        shadowOf(app).checkActivities(true);
        answer("market://" + LINK, "com.android.vending");

        new Market146287().runIntent(app);

        assertEquals("market://" + LINK, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void opensTheWebLinkWhenNoStoreAppAnswers() {
        shadowOf(app).checkActivities(true);
        // No activity answers the market: URI in this test, so only the web URI resolves.
        answer("http://play.google.com/store/apps/" + LINK, "com.android.browser");

        new Market146287().runIntent(app);

        assertEquals("http://play.google.com/store/apps/" + LINK, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
