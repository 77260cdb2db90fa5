/*
 * Drives the real app for a manual look rather than asserting anything. start() first redirects
 * stderr and makes AsyncTasks run inline, so these overrides must precede building the launcher.
 * It then passes each root view to show(), which walks the tree through printTexts() and draws the
 * view into a PNG.
 */
package cc.readio.readiowidgetc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start (README): runs the app under Robolectric, its host here. It opens the launcher
 * activity named by the manifest, then places one ClockWidget; for each it prints the texts
 * shown and saves a screenshot under target/. Kept out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app prints a stack trace for every optional JSON key it misses: those go to a log.
        System.setErr(new PrintStream(new FileOutputStream("target/start-stderr.log"), true));
        // Background tasks (download, analytics) run to the end before the start goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The launcher comes from the manifest's launch intent, so no activity class is named
        // here. asSubclass throws if that class is not an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Runs main-thread work posted during setup, so texts are filled in before printing and
        // drawing.
        shadowOf(Looper.getMainLooper()).idle();
        show(launcher.getSimpleName(), activity.getWindow().getDecorView());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(ClockWidget.class, R.layout.widget_main);
        // Lets work the provider posted on the main looper finish before the widget's views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets.getViewFor(widgetId);
        // Gives the widget an opaque backdrop, so the screenshot shows its content against a solid
        // colour.
        widget.setBackgroundColor(0xFF336699);
        // A widget view is not in a window, so it is measured and laid out by hand at 480×320.
        // Without this its size stays 0 and Bitmap.createBitmap throws.
        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 480, 320);
        show("ClockWidget", widget);
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("== " + name);
        printTexts(root);
        // The bitmap takes the view's laid-out size, for example 480×320 for the widget.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The name becomes part of the file, for example target/start-ClockWidget.png.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Returning here skips a GONE or INVISIBLE view together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their texts are printed; empty texts are
        // not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
