/*
 * Handles each start request on a new thread: it flattens the index with writeToParcel, marshals
 * the Parcel to bytes and writes them to the named file, replacing any earlier content. Those
 * bytes are what AudioCacheLoader unmarshals and rebuilds through CREATOR, and the SAVED or ERROR
 * broadcast names the file.
 */
package com.mivorio.dev640283.app691518;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index AudioCacheService hands over to a file in the app's files, off the main
 * thread, and answers with a SAVED or ERROR broadcast naming the file.
 */
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev640283.app691518.extra.AUDIO_CACHE");
        final String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String action = "com.mivorio.dev640283.app691518.AudioCacheSaver.broadcast.SAVED";
                Parcel parcel = Parcel.obtain();
                try {
                    cache.writeToParcel(parcel, 0);
                    // MODE_PRIVATE replaces any earlier content and keeps the file readable by
                    // this app only.
                    FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                    try {
                        out.write(parcel.marshall());
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // A failed open or write turns the result into ERROR, still naming the file.
                    action = "com.mivorio.dev640283.app691518.AudioCacheSaver.broadcast.ERROR";
                } finally {
                    // The Parcel is recycled whether or not the write succeeded.
                    parcel.recycle();
                }

                Intent result = new Intent(action);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.mivorio.dev640283.app691518.extra.FILENAME", filename);
                sendBroadcast(result);
                // Stopping by start id keeps the service alive while a later save is still
                // running.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
