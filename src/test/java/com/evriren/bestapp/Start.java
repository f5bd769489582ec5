package com.evriren.bestapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as a device would: the launcher, or the screen that -Dscreen names. It prints
 * the texts the window shows and saves target/screen.png; -Dtap=TEXT taps the view showing TEXT
 * and prints what that starts, then the window again. The services it starts run as on a device, for -Dseconds=N (3)
 * before the window is read. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty() ? new Intent(Intent.ACTION_MAIN).setClassName("com.evriren.bestapp", Launcher.class.getName())
                : new Intent().setClassName("com.evriren.bestapp", "com.evriren.bestapp." + screen);
        // Robolectric's media player plays nothing: each track stands in as one minute long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        StartedServices services = new StartedServices();
        services.bind(AudioService.class);
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        run(services);
        show(activity);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            View view = find(activity.getWindow().getDecorView(), tap);
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                list.performItemClick(view, list.getPositionForView(view), 0);
            } else {
                // A list row takes the tap on the row, not on its text.
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("== tapped \"" + tap + "\"; started: " + started + (started != null ? " " + started.getDataString() : ""));
            run(services);
            show(activity);
        }
    }

    /** Lets the main thread and the services work for -Dseconds. */
    private static void run(StartedServices services) throws Exception {
        final long end = System.currentTimeMillis() + Long.getLong("seconds", 3) * 1000;
        services.runUntil(() -> System.currentTimeMillis() > end);
    }

    /** Prints the window's texts and saves its picture. */
    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
