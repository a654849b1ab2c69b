/*
 * Handles each start request on a new thread: it reads the whole named file into a byte array,
 * unmarshals the bytes into a Parcel and rebuilds the index through AudioCacheMap.CREATOR. It then
 * broadcasts the outcome with the file name attached, so a receiver can tell which file it
 * answers, and stops itself for that request. Each request gets its own thread, so several files
 * can load at once.
 */
package com.mivorio.dev640283.app691518;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index AudioCacheSaver wrote, off the main thread, and answers with a LOADED
 * broadcast carrying it, or ERROR. A file not written yet loads as an empty index, so that
 * AudioCacheService takes the name and saves under it later.
 */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.FILENAME");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent("com.mivorio.dev640283.app691518.AudioCacheLoader.broadcast.LOADED");
                try {
                    FileInputStream in = openFileInput(filename);
                    Parcel parcel = Parcel.obtain();
                    try {
                        // The file's size fixes the buffer, and readFully throws EOFException, an
                        // IOException, if fewer bytes arrive.
                        byte[] data = new byte[(int) in.getChannel().size()];
                        new DataInputStream(in).readFully(data);
                        parcel.unmarshall(data, 0, data.length);
                        // unmarshall leaves the position at the end of the data; without
                        // rewinding, CREATOR would read nothing.
                        parcel.setDataPosition(0);
                        result.putExtra("com.mivorio.dev640283.app691518.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
                    } finally {
                        parcel.recycle();
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // This catch comes before the one for its superclass IOException, so a file
                    // never written yields an empty index rather than an error.
                    result.putExtra("com.mivorio.dev640283.app691518.extra.AUDIO_CACHE", new AudioCacheMap());
                } catch (IOException e) {
                    // An ERROR result carries the file name but no index.
                    result.setAction("com.mivorio.dev640283.app691518.AudioCacheLoader.broadcast.ERROR");
                }

                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.mivorio.dev640283.app691518.extra.FILENAME", filename);
                sendBroadcast(result);
                // Stopping by start id leaves the service running while a later request is still
                // being served.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
