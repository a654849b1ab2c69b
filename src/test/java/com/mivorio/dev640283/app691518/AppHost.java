package com.mivorio.dev640283.app691518;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system for the app under Robolectric, which neither starts nor binds services by
 * itself. A service an intent names is created once and kept; a started intent goes through its
 * onStartCommand (an IntentService's through its worker), a bind hands the client its binder, and
 * idle() runs all this, and the main looper, until the app is quiet. AsyncTasks run their
 * background part at once and report through the main looper. Every media source plays for
 * DURATION ms. A test class that uses the host names its shadows:
 * {@code @Config(shadows = {AppHost.SystemContext.class, AppHost.SystemActivity.class})}.
 */
public class AppHost {
    static final int DURATION = 10000;

    /**
     * The host built last. Robolectric creates the shadows without a reference to a host, so they
     * reach it through this field.
     */
    private static AppHost current;

    private final List<Intent> started = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost() {
        current = this;
        // Every source reports DURATION ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // doInBackground runs on the calling thread, and onPostExecute still posts to the main
        // looper, so idle() delivers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Launches the activity as the launcher does and lets it settle. */
    public <T extends Activity> ActivityController<T> start(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        idle();
        return controller;
    }

    /** The live instance of the service, created if nothing has named it yet. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> service) {
        return (T) controller(service.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String name) {
        // One controller per class name, so later starts and binds reach the same created service.
        return services.computeIfAbsent(name, className -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Runs started intents, service workers and the main looper until none has work left. */
    public void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            while (!started.isEmpty()) {
                // First in, first out. Starts made while a service runs are appended and handled
                // in this same pass.
                Intent intent = started.remove(0);
                // a service that starts a thread for its work (AudioCacheLoader, AudioCacheSaver) is waited for
                Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // HandlerThreads are skipped because their loops never end, so joining one
                    // would only wait out the timeout.
                    if (!before.contains(thread) && !(thread instanceof HandlerThread)) {
                        try {
                            // Waits up to 10 s per thread, then goes on whether or not the thread
                            // has ended.
                            thread.join(10000);
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            for (ServiceController<? extends Service> service : services.values()) {
                if (service.get() instanceof IntentService) {
                    // An IntentService handles its intents on its own looper, which the main
                    // looper's idle does not run.
                    shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
                }
            }
            main.idle();
        } while (!started.isEmpty() || !main.isIdle());
    }

    /** The app's contexts: service starts and binds go to the host. */
    @Implements(className = "android.app.ContextImpl")
    public static class SystemContext extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent intent) {
            // Only queued here: the service's onStartCommand runs on the next idle().
            current.started.add(intent);
            return intent.getComponent();
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            IBinder binder = current.controller(intent.getComponent().getClassName()).get().onBind(intent);
            // Delivered on the main looper, so the client sees its binder only after idle(), as
            // with Android's asynchronous connect.
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        }

        /** The service stays, as a started one does. */
        @Implementation
        protected void unbindService(ServiceConnection connection) {
        }
    }

    /**
     * Activities manage their dialogs as Android's do (Robolectric's own prepares a dialog only
     * when it is made): each showDialog prepares the dialog again, and the shown ones are saved
     * and restored with the activity.
     */
    @Implements(Activity.class)
    public static class SystemActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's own code rather than ShadowActivity's overrides.
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
