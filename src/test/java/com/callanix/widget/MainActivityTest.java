/*
 * Drives MainActivity end to end under Robolectric against a local HTTP server that answers
 * weather look-ups, checking the table, the stored preferences, the widget, the alarm and the ad
 * log lines. Each test launches a fresh activity, types a city and fires the keyboard's done
 * action, then waits in settle() until the progress bar hides. The server starts once per class on
 * a free port. Before every test, setUp() points the weather.url property at it, since
 * WeatherHttpClient reads that property on each request. Ad behaviour is checked by counting exact
 * log messages.
 */
package com.callanix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.callanix.widget.customComponents.ClockWidget;
import com.callanix.widget.helpers.AdHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import weather.WeatherApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static HttpServer server;
    private static String weatherUrl;

    @BeforeClass
    public static void startWeatherApi() throws Exception {
        // Port 0 asks the system for any free port; the actual port is read back to build the URL.
        server = WeatherApiServer.start(0);
        weatherUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather?q=";
    }

    @AfterClass
    public static void stopWeatherApi() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        System.setProperty("weather.url", weatherUrl);
        // Fixes the zone used to format times, so the sunrise and sunset rows come out the same on
        // every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    private static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void settle(MainActivity activity) throws InterruptedException {
        // The first pass always runs, so a look-up that has not yet shown the bar still gets a
        // turn; after that the loop continues while the bar shows, for at most 1000 passes of 5 ms
        // each.
        for (int i = 0; i < 1000 && (i == 0 || activity.progressBar.getVisibility() == View.VISIBLE); i++) {
            // Gives real time to the look-up's background thread; idling then runs whatever it
            // posted to the main thread.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void search(MainActivity activity, String city) throws InterruptedException {
        activity.cityEditText.setText(city);
        activity.cityEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(activity);
    }

    /** The right-hand cells of the table, and "ad" where the native ad stands. */
    private static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.tempDataContainerL.getChildCount(); i++) {
            View row = activity.tempDataContainerL.getChildAt(i);
            // The native ad view is recorded as "ad" instead of being searched for tekstLabel2.
            rows.add(row == activity.nativeAd ? "ad" : ((TextView) row.findViewById(R.id.tekstLabel2)).getText().toString());
        }
        return rows;
    }

    private static long logged(String message) {
        // Counts exact matches among every line logged so far in this test.
        return ShadowLog.getLogs().stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void lookUpShowsTheTableAndStoresTheValues() throws Exception {
        MainActivity activity = launch().get();
        search(activity, "new york");
        // Ten rows: place, description, temperature in the stored scale, pressure and humidity,
        // then the native ad at index 5, then clouds, wind, sunrise and sunset.
        assertEquals(Arrays.asList("New York,US", "snow", "-4°C", "1009 hpa", "88 %", "ad", "90 %", "6.7 mps",
                "12:50:00", "22:00:00"), rows(activity));
        // The city is stored as typed, not as the answer's "New York".
        assertEquals("new york", activity.sharedPreferences.getString("designcity", ""));
        assertEquals("-4°C", activity.sharedPreferences.getString("designtempvalue", ""));
        assertEquals("_13d", activity.sharedPreferences.getString("designtempicon", ""));
        // The raw Kelvin value: 268.7 − 273.15 = −4.45, shown rounded as −4°C.
        assertEquals(268.7f, activity.sharedPreferences.getFloat("designtempvaluefloat", 0), 0.001f);
    }

    @Test
    public void refreshLoadsTheFieldsCityAgainAndShowsItsInterstitial() throws Exception {
        MainActivity activity = launch().get();
        search(activity, "London");
        activity.cityEditText.setText("Paris");
        // Refresh reads whatever the field holds now, here Paris rather than the last searched
        // London.
        activity.refreshR.performClick();
        settle(activity);
        assertEquals("Paris,FR", rows(activity).get(0));
        // Logged once, so refresh is among the actions that show the action interstitial.
        assertEquals(1, logged("interstitial action_interstitial shown"));

        activity.cityEditText.setText("");
        activity.refreshR.performClick();
        // With an empty field no look-up starts, and the progress bar never appears.
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void scaleButtonsStoreTheScaleAndReloadInIt() throws Exception {
        MainActivity activity = launch().get();
        search(activity, "London");
        activity.kelvinT.performClick();
        settle(activity);
        // London's 280 K shows as is; the selected scale's label turns dark blue and the others
        // turn white.
        assertEquals("280°K", rows(activity).get(2));
        assertEquals(Color.parseColor("#133656"), activity.kelvinT.getCurrentTextColor());
        assertEquals(Color.WHITE, activity.celziusT.getCurrentTextColor());
        assertEquals("K", activity.sharedPreferences.getString("designtempscale", ""));

        activity.kelvinT.performClick();
        // Choosing the scale that is already selected starts no reload.
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        activity.faranhT.performClick();
        settle(activity);
        // 280 × 9 / 5 − 459.67 = 44.33, rounded to 44; the widget's stored value follows the new
        // scale.
        assertEquals("44°F", rows(activity).get(2));
        assertEquals("44°F", activity.sharedPreferences.getString("designtempvalue", ""));

        activity.cityEditText.setText("");
        activity.celziusT.performClick();
        // With the field empty, the Celsius click changes nothing, not even the stored scale.
        assertEquals("F", activity.sharedPreferences.getString("designtempscale", ""));
    }

    @Test
    public void failedLookUpsShowWhyAndClearTheField() throws Exception {
        MainActivity activity = launch().get();
        // An unknown city gives an answer without a location; the message says so and the field is
        // emptied.
        search(activity, "Atlantis");
        assertEquals(activity.getString(R.string.cityNotFound), activity.infoT.getText().toString());
        assertEquals("", activity.cityEditText.getText().toString());

        // Nothing is expected to listen on port 1, so the connection fails and the internet error
        // shows.
        System.setProperty("weather.url", "http://127.0.0.1:1/data/2.5/weather?q=");
        search(activity, "London");
        assertEquals(activity.getString(R.string.internetError), activity.infoT.getText().toString());

        // With no active network, the internet error shows even though the server URL is back; the
        // field is cleared and the widget's stored value becomes the no-data text.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        System.setProperty("weather.url", weatherUrl);
        search(activity, "London");
        assertEquals(activity.getString(R.string.internetError), activity.infoT.getText().toString());
        assertEquals("", activity.cityEditText.getText().toString());
        assertEquals(activity.getString(R.string.noDataValue), activity.sharedPreferences.getString("designtempvalue", ""));
    }

    @Test
    public void launchLoadsTheSavedCityAndEditingShowsHints() throws Exception {
        MainActivity activity = launch().get();
        // A fresh install with no saved city shows the typing hint.
        assertEquals(activity.getString(R.string.typeyourCityHint), activity.infoT.getText().toString());
        activity.cityEditText.setText("Pa");
        // NEXT only shows the refresh hint; unlike done, it starts no look-up.
        activity.cityEditText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(activity.getString(R.string.clickRefrreshHint), activity.infoT.getText().toString());
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        search(activity, "Tokyo");
        // Preferences persist within the test, so a second activity looks up the saved Tokyo on
        // its own.
        MainActivity again = launch().get();
        settle(again);
        assertTrue(rows(again).get(0).startsWith("Tokyo,"));
    }

    @Test
    public void leavingTheAppUpdatesThePlacedWidget() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widget = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.clock_widget);
        ActivityController<MainActivity> controller = launch();
        search(controller.get(), "London");
        // Leaving the activity is what pushes the new values to the placed widget.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        View view = shadowOf(widgets).getViewFor(widget);
        assertTrue(((TextView) view.findViewById(R.id.widgetTimeT)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals("London", ((TextView) view.findViewById(R.id.widgetCityT)).getText().toString());
        // 280 − 273.15 = 6.85, shown as 7°C; the icon name stored by the look-up resolves to a
        // drawable.
        assertEquals("7°C", ((TextView) view.findViewById(R.id.widgetTempT)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.widgetIconI)).getDrawable());
    }

    @Test
    public void firstLaunchSetsTheAlarmThatTicksTheWidget() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widget = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.clock_widget);
        MainActivity activity = launch().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Taking the next scheduled alarm consumes it, so the list stays empty afterwards unless
        // something schedules again.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(60 * 1000, alarm.interval);
        // Firing the alarm's broadcast lets ClockWidget redraw every placed widget.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widgetTimeT)).getText().length() > 0);

        launch();
        // The second launch schedules no new alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void designsButtonOpensTheDesignsScreenAndBackReturns() throws Exception {
        MainActivity activity = launch().get();
        search(activity, "Paris");
        activity.designsL.performClick();
        // Opening the designs screen marks the app as outside MainActivity, which blocks every
        // interstitial.
        assertFalse(MainActivity.IN_MAIN_ACTIVITY);
        AllDesignsActivity designs = Robolectric.buildActivity(AllDesignsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup content = designs.findViewById(android.R.id.content);
        assertEquals("Paris", ((TextView) content.findViewById(R.id.widgetCityT)).getText().toString());
        // It shows the values stored by the Paris look-up: the city as typed, and 10°C.
        assertEquals("10°C", ((TextView) content.findViewById(R.id.widgetTempT)).getText().toString());
        designs.onBackPressed();
        assertTrue(designs.isFinishing());

        // Away from MainActivity no interstitial shows: back there finishes at once.
        activity.onBackPressed();
        assertEquals(0, logged("interstitial exit_interstitial shown"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashFadeStartsTheAdsOnTheStartsTheSettingsCallFor() {
        MainActivity activity = launch().get();
        // With the splash allowed to play, its fade shows the start interstitial, adds one banner
        // and leaves native ads loaded.
        assertEquals(1, logged("interstitial start_interstitial shown"));
        assertEquals(1, activity.adView.getChildCount());
        assertFalse(AdHelper.getInstance(activity).getNativeAds().isEmpty());

        launch();
        // A second start shows no further start interstitial.
        assertEquals(1, logged("interstitial start_interstitial shown"));
    }

    @Test
    public void backDuringTheSplashStartsNoAdsAndExits() {
        // Pausing the choreographer keeps the splash animation from running during setup, so the
        // splash is still up.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = launch().get();
        ShadowChoreographer.setPaused(false);
        activity.onBackPressed();
        // Five seconds on the main looper let the queued work run, including the exit
        // interstitial.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(0, logged("interstitial start_interstitial shown"));
        // No banner was added, since the splash never finished fading.
        assertEquals(0, activity.adView.getChildCount());
        assertEquals(1, logged("interstitial exit_interstitial shown"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nativeAdFillsItsViewAfterTheHumidityRow() throws Exception {
        // The search runs while the splash is still up; the ads arrive only after the splash is
        // allowed to fade.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = launch().get();
        search(activity, "London");
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals("London, GB", rows(activity).get(0));
        // The native ad takes row 5, after the humidity row, and shows the first loaded ad's
        // title.
        assertEquals("ad", rows(activity).get(5));
        assertEquals(View.VISIBLE, activity.nativeAd.getVisibility());
        assertEquals(AdHelper.getInstance(activity).getNativeAds().get(0).getAdTitle(),
                ((TextView) activity.nativeAd.findViewById(R.id.nativeAdTitle)).getText().toString());
    }

    @Test
    public void firstNativeAdAfterACityNotFoundAndANewlyTypedCityKeepsTheMessage() {
        ShadowChoreographer.setPaused(true);
        MainActivity activity = launch().get();
        // The look-up runs at once; its result, then the typing, wait their turn before the splash fades.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.cityEditText.setText("Atlantis");
        activity.cityEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        new Handler(Looper.getMainLooper()).post(() -> activity.cityEditText.setText("London"));
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, activity.nativeAd.getVisibility());
        // Typing a new city after the not-found result leaves the not-found message in place once
        // the native ad appears.
        assertEquals(activity.getString(R.string.cityNotFound), activity.infoT.getText().toString());
    }

    @Test
    public void comingBackLoadsTheAdsAgain() {
        ActivityController<MainActivity> controller = launch();
        long starts = logged("interstitial start_interstitial loaded"), natives = logged("native native loaded");
        // Going to the background and coming back triggers the reload.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(starts + 1, logged("interstitial start_interstitial loaded"));
        // Four native ads load again, the count first requested, and the start interstitial loads
        // once more.
        assertEquals(natives + 4, logged("native native loaded"));
    }
}
