package com.mivorio.dev640283.app691518;

public class AudioService extends android.app.Service {
    public enum State { Playing, Paused, Preparing, Stopped }

    public android.os.IBinder onBind(android.content.Intent i) {
        return null;
    }
}
