/*
 * Runs the app interactively on Robolectric as a JUnit test started from main(), keeping its own
 * stack of activity controllers as the back stack. Each input line is split into a command and the
 * rest of the line, then carried out against the top activity. settle() follows, advancing the
 * main looper frame by frame, popping finishing activities, pushing started ones and waiting out
 * look-ups. print() then shows the top activity's text and images, or the placed widget when at
 * home or with no activity left, followed by any new ad log lines.
 */
package com.callanix.widget;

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
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.callanix.widget.customComponents.ClockWidget;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The phone for ./run: places a ClockWidget, launches MainActivity and reads commands from standard
 * input (type TEXT, done, click ID, back, home, open, shot FILE). After each it lets the app run
 * until idle and prints the screen and the ad stand-ins' log lines.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /**
     * The top of the stack is the visible activity; pushing and popping mirror starting and
     * finishing.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private Application app;
    /**
     * logsPrinted indexes the shared log, so each ad line is printed only once.
     */
    private int widgetId, logsPrinted;
    /**
     * True between the home and open commands; while it holds, the widget is shown instead of the
     * activity.
     */
    private boolean home;

    public static void main(String[] args) {
        // Exit code 0 only when the run completed without a failure.
        System.exit(new JUnitCore().run(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidget.class, R.layout.clock_widget);
        // The update broadcast draws the widget before the app has stored anything, so it starts
        // with the time and empty values.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ClockWidget.class));
        launch();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            // Splitting at the first space keeps arguments with spaces whole, as in "type new
            // york".
            String[] command = line.trim().split(" ", 2);
            try {
                run(command[0], command.length > 1 ? command[1] : "");
                settle();
            } catch (Exception e) {
                // A failing command is reported and the loop goes on; the screen is printed either
                // way.
                System.out.println("error: " + e);
            }
            print();
        }
    }

    private void run(String command, String argument) throws Exception {
        // Null when no activity is left; commands that need one then throw and are reported as
        // errors.
        Activity top = activities.isEmpty() ? null : activities.peek().get();
        switch (command) {
            case "type":
                ((TextView) top.findViewById(R.id.cityEditText)).setText(argument);
                break;
            case "done":
                ((TextView) top.findViewById(R.id.cityEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "click":
                // The argument is a view id's resource name, looked up in the app's package.
                View view = top.findViewById(app.getResources().getIdentifier(argument, "id", app.getPackageName()));
                // Only a view that is on screen can be clicked.
                System.out.println(view != null && view.isShown() && view.performClick() ? "clicked" : "nothing to click");
                break;
            case "back":
                top.onBackPressed();
                break;
            case "home":
                home = true;
                // The activity is stopped but kept, so open can bring it back.
                activities.peek().pause().stop();
                break;
            case "open":
                home = false;
                if (activities.isEmpty()) {
                    launch();
                } else {
                    activities.peek().restart().resume();
                }
                break;
            case "shot":
                View root = screen();
                if (root.getWidth() == 0) {
                    // A view that was never laid out, such as the widget, is measured at exactly
                    // 720 px wide with unbounded height.
                    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0);
                    root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
                }
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(argument)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                System.out.println("unknown command");
        }
    }

    /** Launches MainActivity without letting time pass: its splash is still up. */
    private void launch() {
        // With the choreographer paused, setup() cannot advance the splash animation.
        ShadowChoreographer.setPaused(true);
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        ShadowChoreographer.setPaused(false);
    }

    /**
     * Lets time pass on the main looper until no animation runs, no activity starts or finishes
     * and no weather look-up is pending.
     */
    private void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 2000 frames, about 32 seconds of looper time.
        for (int i = 0; i < 2000; i++) {
            // A frame's time: a running animation then plays through, the clock moving each frame.
            looper.idleFor(Duration.ofMillis(16));
            Activity top = activities.isEmpty() ? null : activities.peek().get();
            Intent started = top == null ? null : shadowOf(top).getNextStartedActivity();
            if (top != null && top.isFinishing()) {
                // A finishing activity is destroyed and the one beneath it resumed, as Back would
                // do.
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty()) {
                    activities.peek().restart().resume();
                }
            } else if (started != null) {
                // Pause the old activity, create and resume the new one, then stop the old one,
                // the order Android uses.
                ActivityController<? extends Activity> previous = activities.peek().pause();
                activities.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup());
                previous.stop();
            } else if (top != null && top.findViewById(R.id.progressBar) != null
                    && top.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) {
                // A look-up is running on another thread, and real time lets it finish before the
                // next frame.
                Thread.sleep(10);
            } else {
                // Nothing is moving and nothing is pending.
                return;
            }
        }
    }

    private View screen() {
        return home || activities.isEmpty()
                ? shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                : activities.peek().get().findViewById(android.R.id.content);
    }

    private void print() {
        System.out.println(home || activities.isEmpty() ? "home screen, the placed widget:"
                : "screen: " + activities.peek().get().getClass().getSimpleName() + " \"" + activities.peek().get().getTitle() + "\"");
        print(screen());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsPrinted < logs.size(); logsPrinted++) {
            // Only the ad libraries' log tags are echoed.
            if (logs.get(logsPrinted).tag.matches("FacebookAds|AdMob")) {
                System.out.println("  log " + logs.get(logsPrinted).tag + ": " + logs.get(logsPrinted).msg);
            }
        }
    }

    private void print(View view) {
        // Hidden views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(view.getId()) + ": ";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + id + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Zero when the drawable did not come from a resource; it is then printed as a bare
            // "image".
            int drawable = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  " + id + "image " + (drawable == 0 ? "" : app.getResources().getResourceEntryName(drawable)));
        }
        if (view instanceof ViewGroup) {
            // Children are printed in order, depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
