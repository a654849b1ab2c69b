/*
 * All the work runs on the IntentService's worker thread, one intent at a time. It first opens the
 * source stream, then inserts the media store entry, copies the bytes into it, and only after that
 * sets the entry as the type's default and broadcasts RINGTONE_SET. Any IOException or
 * RuntimeException along the way ends in an ERROR broadcast carrying the exception's message
 * instead.
 */
package com.mivorio.dev640283.app691518;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an audio item the default ringtone, notification or alarm sound: copies its file (an asset
 * under the playlist folder, or the remote file) into a new media store entry in the shared folder
 * of that sound type and sets the entry as the type's default.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev640283.app691518.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev640283.app691518.SetRingtoneService.AUDIO_FOLDER");
        // An intent without a type is treated as a ringtone.
        int type = intent.getIntExtra("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The folder prefixes an asset path only when it is non-null and non-empty, so folder
        // "sounds" and uri "a/b.mp3" open "sounds/a/b.mp3". The try-with-resources closes the
        // input on success and on failure.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream()) {
            // The asset's name is the text after the last '/', so "a/b.mp3" gives "b.mp3"; with no
            // slash, lastIndexOf gives -1, the substring starts at 0, and the whole uri is the
            // name.
            String name = item.isAsset() ? item.uri.substring(item.uri.lastIndexOf('/') + 1) : URLUtil.guessFileName(item.uri, null, null);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the name's extension alone and may be null when the
            // extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Any type other than alarm or notification goes to the ringtones folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // For each of the three known types, exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null from insert is turned into an IOException, so it too ends in the error
            // broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Closing the output before the default is set means the entry's data is fully written
            // when it becomes the default.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                FileUtils.copy(in, out);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent("com.mivorio.dev640283.app691518.SetRingtoneService.RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent("com.mivorio.dev640283.app691518.SetRingtoneService.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("com.mivorio.dev640283.app691518.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        }
    }
}
