/*
 * Starts each launcher activity in its own AppHost, lays its window out at the display's size,
 * clicks the first row the list shows, lets the app run, lays out again and draws the decor view
 * into a bitmap written as PNG. Each screen's work sits in its own try, so one failure only prints
 * a line.
 */
package com.mivorio.dev640283.app691518;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs the app as Android would, offline: starts each launcher activity the manifest names, lets
 * it load its list, taps its first track and writes a screenshot of the screen to
 * target/screens/NAME.png. A screen that cannot start is reported and the others go on.
 * Run with {@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppHost.SystemContext.class, AppHost.SystemActivity.class}, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void startEachScreen() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        // The package filter keeps the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            try {
                AppHost host = new AppHost();
                // asSubclass throws ClassCastException for a class that is not an Activity; the
                // catch below reports it like any other failure.
                Activity activity = host.start(Class.forName(name).asSubclass(Activity.class)).get();
                View screen = activity.getWindow().getDecorView();
                // The list only has row views to click once it has been measured and laid out.
                layout(screen);
                // Child 0 of the recycler is the ListView the RecyclerView adds in its
                // constructor; its child 0 is the first row shown.
                ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
                list.getChildAt(0).performClick();
                host.idle();
                // Laid out again after the click, so views that playback changed have their sizes
                // before drawing.
                layout(screen);
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                // The file takes the simple class name: "a.b.MainActivity" becomes
                // MainActivity.png.
                File png = new File(screens, name.substring(name.lastIndexOf('.') + 1) + ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println(name + ": " + png);
            } catch (Throwable e) {
                System.out.println(name + ": failed: " + e);
            }
        }
    }

    // Exact measure specs at the display's pixel size; with w360dp-h640dp at xhdpi's density of 2
    // that is 720 by 1280.
    private static void layout(View screen) {
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
    }
}
