/*
 * Checks that SetRingtoneService, given an asset item, a folder and a sound type, sends exactly
 * one result broadcast and, on success, makes a content copy of the asset the default sound of
 * that type. A receiver registered in setUp collects both result actions into broadcasts. set()
 * starts the service, lets the app run with host.idle() and hands back the single broadcast. One
 * test compares the stored bytes with the asset and checks the ringtone default is left alone. The
 * other names a missing asset and expects an error that names it, with no alarm set.
 */
package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sets sounds through SetRingtoneService, started by intent as the screens start it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.SystemContext.class, AppHost.SystemActivity.class})
public class SetRingtoneServiceTest {
    // Prefix of the service's action and extra keys; each key is P plus its suffix, e.g. P +
    // "ERROR".
    private static final String P = "com.mivorio.dev640283.app691518.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Both outcomes land in one list, so set() can check that the service sent one of them and
        // not both.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent set(String asset, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("Chime", null, asset, AudioItem.MediaType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Audio214473")
                .putExtra(P + "RINGTONE_TYPE", type));
        host.idle();
        // Exactly one broadcast: zero would mean the service never reported, and two would mean it
        // reported both outcomes.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    // Reads the stream whole and closes it, so the asset and content streams compared below are
    // not left open.
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetBecomesTheNotificationSound() throws IOException {
        assertEquals(P + "RINGTONE_SET", set("chime.ogg", RingtoneManager.TYPE_NOTIFICATION).getAction());

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The uri itself is the failure message, so a wrong value shows what was set.
        assertTrue(String.valueOf(sound), sound.toString().startsWith("content://media/external/audio/media/"));
        // The stored sound must match byte for byte the asset under the folder passed as
        // AUDIO_FOLDER.
        assertArrayEquals(read(app.getAssets().open("Audio214473/chime.ogg")), read(app.getContentResolver().openInputStream(sound)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetSendsError() {
        Intent error = set("missing.ogg", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", error.getAction());
        // The message extra uses an "extra." key, not one built from P.
        assertTrue(error.getStringExtra("com.mivorio.dev640283.app691518.extra.ERROR_MESSAGE").contains("missing.ogg"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
