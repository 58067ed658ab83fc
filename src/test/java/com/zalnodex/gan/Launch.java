/*
 * Runs the app under Robolectric as a launch tool rather than as a check. It starts one activity,
 * then repeatedly idles the main looper and moves on to any activity the current one starts. It
 * stops once the class name and visible texts have not changed for four seconds, or when the
 * launch.seconds limit runs out. The final screen's texts are printed and its decor view is drawn
 * into a PNG.
 */
package com.zalnodex.gan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test; surefire's patterns skip it): starts the stand-in server,
 * starts the app's launcher activity as Android does, follows the activities it starts, lets the
 * main looper and background tasks run until the screen settles, then prints the activity and its
 * visible texts and writes target/launch.png. -Dlaunch.activity=<class> starts another activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** The servers are up before Robolectric creates the application, as on a device. */
    @BeforeClass
    public static void servers() throws Exception {
        StandInServer.start();
    }

    @Test
    public void start() throws Exception {
        // An empty value, the default, means the package's launcher intent is used.
        String name = System.getProperty("launch.activity", "");
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        Activity activity = start(intent);
        String last = "";
        long settledSince = System.currentTimeMillis();
        // launch.seconds caps the whole wait, 30 s by default.
        long deadline = System.currentTimeMillis() + Long.getLong("launch.seconds", 30) * 1000;
        // Ends at the deadline or after 4000 ms without any change to the screen.
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - settledSince < 4000) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity hands over each started intent once; only intents with a
            // component are followed, since start() needs a class name.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) activity = start(next);
            // The screen's fingerprint is the class name followed by the text list's toString.
            String now = activity.getClass().getName() + texts(activity.getWindow().getDecorView());
            if (!now.equals(last)) {
                last = now;
                settledSince = System.currentTimeMillis();
            }
            // A real sleep, so background threads get time to deliver results between idles.
            Thread.sleep(100);
        }
        System.out.println("Activity: " + activity.getClass().getName());
        for (String text : texts(activity.getWindow().getDecorView())) System.out.println("  " + text);
        View decor = activity.getWindow().getDecorView();
        // Each side is at least 1, because createBitmap rejects a zero size when the decor has not
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // launch.png chooses where the image goes.
        File png = new File(System.getProperty("launch.png", "target/launch.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also looks at the ancestors, so a hidden subtree adds nothing.
        if (!view.isShown()) return texts;
        // Depth-first, parent before children; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
