/*
 * Shows current weather for a city the user types and stores the readings in the private "MyPrefs"
 * preferences. On every pause it sends an update broadcast to ClockWidget. onCreate restores the
 * saved city and temperature scale, wires the refresh, scale and keyboard controls, and fetches at
 * once if a city is saved. loadTemperatureData starts a JSONWeatherTask, which fetches and parses
 * off the main thread. Its onPostExecute then writes the temperature, icon and scale text to the
 * preferences and builds a nine-row table with the native ad view after the humidity row. The
 * weather field, the isRefreshButton flag and one shared preferences editor link these steps, and
 * ad calls run at splash fade, refresh and back.
 */
package com.callanix.widget;

import android.animation.Animator;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callanix.widget.customComponents.AutoResizeTextView;
import com.callanix.widget.customComponents.ClockWidget;
import com.callanix.widget.helpers.AdHelper;
import com.callanix.widget.helpers.AlarmService;
import com.callanix.widget.helpers.FireInterstitalOnStartHelper;
import com.callanix.widget.helpers.TemperatureScalesConverter;
import com.callanix.widget.helpers.WeatherHttpClient;
import com.callanix.widget.models.Weather;
import com.callanix.widget.parsers.JSONWeatherParser;
import com.callanix.widget.parsers.SettingsParser;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * The activity passes itself to initializeNativeAds as the listener, and its nativeLoaded fills
 * the ad view and may rebuild the table.
 */
public class MainActivity extends Activity implements AdHelper.AdsListener {
    /**
     * Static flag, so it can be read without an instance; it is set true in onCreate and onResume,
     * and false in onStop and as soon as the designs screen is started.
     */
    public static boolean IN_MAIN_ACTIVITY = false;
    TextView temperatureScalesT, celziusT, kelvinT, faranhT, infoT, cityLabelT;
    AutoResizeTextView designsT;
    EditText cityEditText;
    Typeface font;
    LinearLayout tempDataContainerL, designsL;
    /**
     * Result of the latest finished fetch. It is null while a fetch runs or when the fetch failed,
     * and nativeLoaded checks it before rebuilding the table.
     */
    Weather weather;
    ProgressBar progressBar;
    public SharedPreferences sharedPreferences;
    /**
     * One editor shared by the click handlers, the background task and onPostExecute; values put
     * on it stay pending until a commit on this same instance.
     */
    SharedPreferences.Editor editor;
    RelativeLayout refreshR, adView;
    /**
     * isRefreshButton is true when the fetch came from the refresh button or the keyboard Done
     * action; onPostExecute reads it to make the refresh ad call and then clears it.
     */
    boolean finish = false, isRefreshButton = false;

    /**
     * Set by the back key. Once true, the splash fade's start callback skips all three ad calls.
     */
    boolean onBackClicked = false;

    /**
     * Inflated without a parent so it can be inserted into the weather table. It stays GONE,
     * taking no space, until nativeLoaded fills it.
     */
    View nativeAd;

    @Override
    public void onResume() {
        IN_MAIN_ACTIVITY = true;
        super.onResume();
        // Runs on first start and on each return to this screen, for example coming back from the
        // designs screen.
        AdHelper.getInstance(this).onReload(AdHelper.LOAD_ALL);
    }

    @Override
    protected void onStop() {
        // Pairs with onResume and onCreate, so the flag is false whenever the activity is no
        // longer visible.
        IN_MAIN_ACTIVITY = false;
        super.onStop();
    }

    private void initLoading() {
        // swallow touches while the splash screen is shown
        findViewById(R.id.splash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The fade waits 3000 ms and lasts 1000 ms, so the ad calls below run about 3 s after
        // start and the splash is removed at about 4 s.
        findViewById(R.id.splash).animate().alpha(0.0f).setDuration(1000).setStartDelay(3000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // If back was pressed during the first three seconds, no start, native or banner
                // ad calls are made at all.
                if (!onBackClicked) {
                    AdHelper.getInstance(MainActivity.this).showStartInterstitial();
                    // Passes 4 and this activity as the listener, which leads to nativeLoaded or
                    // nativeFailed.
                    AdHelper.getInstance(MainActivity.this).initializeNativeAds(4, MainActivity.this);
                    AdHelper.getInstance(MainActivity.this).addAdMobBanner((RelativeLayout) findViewById(R.id.adView));
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once GONE, the fully transparent splash no longer catches clicks through its
                // no-op listener, and the controls beneath receive them.
                findViewById(R.id.splash).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        IN_MAIN_ACTIVITY = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Called before initLoading, whose fade callback calls showStartInterstitial about three
        // seconds later.
        AdHelper.getInstance(this).loadStartInterstitial();

        initLoading();


        SettingsParser settingsParser = new SettingsParser(getApplicationContext());
        // Any failure in loadSettings is swallowed, so startup continues without the loaded
        // settings.
        try {
            settingsParser.loadSettings();
        } catch (Exception e) {
        }

        nativeAd = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_main, null);
        nativeAd.setVisibility(View.GONE);

        // RGB_565 stores 2 bytes per pixel instead of 4, so a 100 by 100 ad icon takes 20,000
        // bytes in memory rather than 40,000.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).denyCacheImageMultipleSizesInMemory().build();

        // Must run before nativeLoaded calls displayImage on the ad icon.
        ImageLoader.getInstance().init(config);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tempDataContainerL = (LinearLayout) findViewById(R.id.tempDataContainerL);
        refreshR = (RelativeLayout) findViewById(R.id.refreshR);
        refreshR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty city makes the click do nothing. The flag is set before the fetch
                // starts, so onPostExecute sees it.
                if (cityEditText.getText().toString().length() > 0) {
                    isRefreshButton = true;
                    loadTemperatureData();
                    // This call happens at click time. The same action name is passed again by
                    // onPostExecute when the fetch ends, because isRefreshButton is still true
                    // then.
                    AdHelper.getInstance(MainActivity.this).showInterstitalForActionName("onRefresh");
                }
            }
        });

        designsL = (LinearLayout) findViewById(R.id.designsL);
        designsL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goalActivity = new Intent(MainActivity.this, AllDesignsActivity.class);
                startActivity(goalActivity);
                // Cleared here instead of waiting for onStop, which runs only after the designs
                // screen has covered this one.
                IN_MAIN_ACTIVITY = false;
            }
        });

        // Keys used here are designcity, designtempscale, designtempvalue, designtempvaluefloat,
        // designtempicon and firsttimerun.
        sharedPreferences = getSharedPreferences("MyPrefs",
                Context.MODE_PRIVATE);

        FireInterstitalOnStartHelper.getInstance().onActivityCreate(getApplicationContext(), sharedPreferences);


        editor = sharedPreferences.edit();

        // The default of true means a fresh install, or one with cleared data, takes the first-run
        // branch.
        boolean firststart = sharedPreferences.getBoolean("firsttimerun",
                true);

        // The alarm is started once. Committing false right away makes later launches skip this
        // block.
        if (firststart) {
            AlarmService service = new AlarmService(this);
            service.startAlarm();

            editor.putBoolean("firsttimerun", false);
            editor.commit();
        }

        adView = (RelativeLayout) findViewById(R.id.adView);
        // Made visible here; the banner itself is added by the splash fade callback about three
        // seconds later.
        adView.setVisibility(View.VISIBLE);

        font = Typeface.createFromAsset(
                getApplicationContext().getAssets(), "appFont.ttf");

        cityLabelT = (TextView) findViewById(R.id.cityLabelT);
        temperatureScalesT = (TextView) findViewById(R.id.temperatureScalesT);
        designsT = (AutoResizeTextView) findViewById(R.id.designsT);
        celziusT = (TextView) findViewById(R.id.celziusT);
        kelvinT = (TextView) findViewById(R.id.kelvinT);
        faranhT = (TextView) findViewById(R.id.faranhT);
        infoT = (TextView) findViewById(R.id.infoT);
        cityEditText = (EditText) findViewById(R.id.cityEditText);
        cityEditText.setSingleLine(true);

        cityLabelT.setTypeface(font);
        temperatureScalesT.setTypeface(font);
        designsT.setTypeface(font);
        celziusT.setTypeface(font);
        kelvinT.setTypeface(font);
        faranhT.setTypeface(font);
        infoT.setTypeface(font);

        cityEditText.setTypeface(font);

        // Restores the last city that doInBackground put on the editor and that a later commit
        // saved.
        cityEditText.setText(sharedPreferences.getString("designcity", ""));

        // The scale defaults to "C". Any stored value other than C or K, including F, highlights
        // the Fahrenheit button.
        if (sharedPreferences.getString("designtempscale", "C")
                .equalsIgnoreCase("C")) {
            celziusT.setTextColor(Color.parseColor("#133656"));
            celziusT.setBackgroundResource(R.drawable.scale_sel);
        } else if (sharedPreferences.getString("designtempscale", "C")
                .equalsIgnoreCase("K")) {
            kelvinT.setTextColor(Color.parseColor("#133656"));
            kelvinT.setBackgroundResource(R.drawable.scale_sel);
        } else {
            faranhT.setTextColor(Color.parseColor("#133656"));
            faranhT.setBackgroundResource(R.drawable.scale_sel);
        }

        celziusT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a typed city and a scale different from the saved one, so tapping the
                // already selected scale does nothing.
                if (cityEditText.getText().toString().length() > 0) {
                    if (!sharedPreferences.getString("designtempscale", "C")
                            .equalsIgnoreCase("C")) {

                        // All three buttons are reset before this one is highlighted, so only one
                        // shows the selected style.
                        resetScaleButton();

                        celziusT.setTextColor(Color
                                .parseColor("#133656"));
                        celziusT.setBackgroundResource(R.drawable.scale_sel);

                        editor.putString("designtempscale", "C");
                        // Prefilled from the stored Kelvin float, which is 0 if no fetch has
                        // succeeded yet. The int cast truncates toward zero, so 21.7 gives "21°C"
                        // and -3.6 gives "-3°C". The fetch below then writes this key again.
                        editor.putString(
                                "designtempvalue",
                                String.valueOf((int) TemperatureScalesConverter
                                        .kelvinToCelsius(sharedPreferences
                                                .getFloat(
                                                        "designtempvaluefloat",
                                                        0))) + "\u00B0C");

                        editor.commit();

                        // The flag is cleared so that a scale change never leads to the refresh ad
                        // call in onPostExecute.
                        isRefreshButton = false;
                        loadTemperatureData();
                    }
                }
            }
        });

        kelvinT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cityEditText.getText().toString().length() > 0) {
                    if (!sharedPreferences.getString("designtempscale", "C")
                            .equalsIgnoreCase("K")) {
                        resetScaleButton();

                        kelvinT.setTextColor(Color
                                .parseColor("#133656"));
                        kelvinT.setBackgroundResource(R.drawable.scale_sel);

                        editor.putString("designtempscale", "K");
                        // Kelvin needs no conversion: a stored 294.65 becomes "294°K".
                        editor.putString("designtempvalue", String
                                .valueOf((int) sharedPreferences.getFloat(
                                        "designtempvaluefloat", 0))
                                + "\u00B0K");

                        editor.commit();

                        isRefreshButton = false;
                        loadTemperatureData();
                    }
                }
            }
        });

        faranhT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cityEditText.getText().toString().length() > 0) {
                    if (!sharedPreferences.getString("designtempscale", "C")
                            .equalsIgnoreCase("F")) {
                        resetScaleButton();

                        faranhT.setTextColor(Color
                                .parseColor("#133656"));
                        faranhT.setBackgroundResource(R.drawable.scale_sel);

                        editor.putString("designtempscale", "F");
                        // Same steps as the Celsius button, with kelvinToFahrenheit and a "°F"
                        // suffix.
                        editor.putString(
                                "designtempvalue",
                                String.valueOf((int) TemperatureScalesConverter
                                        .kelvinToFahrenheit(sharedPreferences
                                                .getFloat(
                                                        "designtempvaluefloat",
                                                        0))) + "\u00B0F");

                        editor.commit();

                        isRefreshButton = false;
                        loadTemperatureData();
                    }
                }
            }
        });

        cityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action first clears the table and shows a hint: an empty city asks
                // for one, and any other text shows the refresh hint.
                if (cityEditText.getText().toString().length() == 0) {
                    tempDataContainerL.removeAllViews();
                    infoT.setVisibility(View.VISIBLE);
                    infoT.setText(getString(R.string.typeyourCityHint));
                } else {
                    tempDataContainerL.removeAllViews();
                    infoT.setVisibility(View.VISIBLE);
                    infoT.setText(getString(R.string.clickRefrreshHint));
                    // Only the Done action starts a fetch, and loadTemperatureData hides the hint
                    // again.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        isRefreshButton = true;
                        loadTemperatureData();

                    }

                }
                // Returning false leaves the action unconsumed, so the platform's default handling
                // for it still runs.
                return false;
            }
        });

        // With a saved city, the fetch starts at launch with the flag false, so no refresh ad call
        // follows it.
        if (cityEditText.getText().length() == 0) {
            infoT.setVisibility(View.VISIBLE);
            infoT.setText(getString(R.string.typeyourCityHint));
        } else {
            isRefreshButton = false;
            loadTemperatureData();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Sent on every pause, so ClockWidget is updated after the values this screen has just
        // committed.
        updateWidget();
    }

    @Override
    public void nativeLoaded() {
        // Inflates a new view only if the field was never set.
        if (nativeAd == null) {
            nativeAd = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_main, null);
        }
        ArrayList<NativeAd> ads = AdHelper.getInstance(this).getNativeAds();
        // Only the first ad in the list is used. An empty list leaves the view unchanged and
        // hidden.
        if (ads.size() > 0) {

            ImageView nativeAdIcon = (ImageView) nativeAd.findViewById(R.id.nativeAdIcon);
            // Icon load errors are ignored, so the title, social text and button are still filled.
            try {
                ImageLoader.getInstance().displayImage(ads.get(0).getAdIcon().getUrl(), nativeAdIcon);
            } catch (Exception e) {
            }
            RelativeLayout nativeAdHolder = (RelativeLayout) nativeAd.findViewById(R.id.nativeAdHolder);
            TextView nativeAdTitle = (TextView) nativeAd.findViewById(R.id.nativeAdTitle);
            TextView nativeAdSocial = (TextView) nativeAd.findViewById(R.id.nativeAdSocial);
            nativeAdTitle.setText(ads.get(0).getAdTitle());
            nativeAdSocial.setText(ads.get(0).getAdSocialContext());
            Button nativeAdButton = (Button) nativeAd.findViewById(R.id.nativeAdButton);
            nativeAdButton.setText(ads.get(0).getAdCallToAction());
            List<View> list = new ArrayList<>();
            list.add(nativeAdTitle);
            list.add(nativeAdButton);
            list.add(nativeAdIcon);
            // The holder is registered with title, button and icon as the views that respond to
            // clicks.
            ads.get(0).registerViewForInteraction(nativeAdHolder, list);

            AdChoicesView choicesView = new AdChoicesView(this, ads.get(0), true);
            RelativeLayout adChoicesWrapper = (RelativeLayout) nativeAd.findViewById(R.id.rlMustViewHolder);
            if (choicesView != null) {
                // The wrapper is cleared before the new view is added, so repeated loads keep
                // exactly one AdChoices view.
                adChoicesWrapper.removeAllViews();
                adChoicesWrapper.addView(choicesView);
            }
            // The view is made VISIBLE just before the rebuild, so later calls only refresh the
            // ad's content and never rebuild the table.
            if (nativeAd.getVisibility() == View.GONE) {
                nativeAd.setVisibility(View.VISIBLE);
                // The table is rebuilt only when a city is typed and a found weather result is held.
                // Otherwise the ad view stays filled but detached until the next table build.
                if (cityEditText.getText().toString().length() > 0 && weather != null && weather.location != null) {
                    // Removing all views also detaches nativeAd from this container; adding a view
                    // that still has a parent throws IllegalStateException.
                    tempDataContainerL.removeAllViews();
                    {
                        // Builds the same rows as onPostExecute, giving ten children in all, with
                        // the ad at index 5 right after the humidity row.
                        for (int i = 0; i < 9; i++) {
                            LinearLayout tekstItemL = (LinearLayout) getLayoutInflater().inflate(R.layout.temperature_table_item, null, false);
                            AutoResizeTextView tekstLabel1 = (AutoResizeTextView) tekstItemL.findViewById(R.id.tekstLabel1);
                            AutoResizeTextView tekstLabel2 = (AutoResizeTextView) tekstItemL.findViewById(R.id.tekstLabel2);
                            tekstLabel1.setTypeface(font);
                            tekstLabel2.setTypeface(font);

                            switch (i) {
                                case 0:

                                    tekstLabel1.setText(getString(R.string.location));
                                    tekstLabel2.setText(weather.location.getCity() + ", " + weather.location.getCountry());
                                    tekstLabel2.setMaxLines(2);

                                    break;
                                case 1:

                                    tekstLabel1.setText(getString(R.string.descriptionLabel));
                                    tekstLabel2.setText(weather.currentCondition.getDescr());

                                    break;
                                case 2:

                                    tekstLabel1.setText(getString(R.string.temperatureLabel));
                                    // The temperature comes from the preferences, already
                                    // formatted in the selected scale, not from the weather
                                    // object.
                                    tekstLabel2.setText(sharedPreferences.getString("designtempvalue", ""));

                                    break;
                                case 3:

                                    tekstLabel1.setText(getString(R.string.pressureLabel));
                                    tekstLabel2.setText(String.valueOf(weather.currentCondition.getPressure()) + " hpa");

                                    break;
                                case 4:

                                    tekstLabel1.setText(getString(R.string.humidityLabel));
                                    tekstLabel2.setText(String.valueOf(weather.currentCondition.getHumidity()) + " %");

                                    break;
                                case 5:

                                    tekstLabel1.setText(getString(R.string.cloudinessLabel));
                                    tekstLabel2.setText(String.valueOf(weather.clouds.getPerc()) + " %");

                                    break;
                                case 6:

                                    tekstLabel1.setText(getString(R.string.windspeedLabel));
                                    tekstLabel2.setText(String.valueOf(weather.wind.getSpeed()) + " mps");

                                    break;
                                case 7:

                                    tekstLabel1.setText(getString(R.string.sunruseLabel));
                                    // The value is taken as seconds and multiplied by 1000 for
                                    // Date, so 3600 becomes 3,600,000 ms. It is shown as HH:mm:ss
                                    // in the device's default time zone.
                                    Date date1 = new Date(weather.location.getSunrise() * 1000L);

                                    SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm:ss");
                                    dateFormat1.setTimeZone(TimeZone.getDefault());
                                    tekstLabel2.setText(dateFormat1.format(date1));

                                    break;
                                case 8:

                                    tekstLabel1.setText(getString(R.string.sunsetLabel));
                                    Date date2 = new Date(weather.location.getSunset() * 1000L);

                                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
                                    dateFormat2.setTimeZone(TimeZone.getDefault());
                                    tekstLabel2.setText(dateFormat2.format(date2));

                                    break;
                            }
                            tempDataContainerL.addView(tekstItemL);
                            // the native ad goes right after the humidity row
                            if (i == 4) {
                                tempDataContainerL.addView(nativeAd);
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public void nativeFailed() {

    }


    /**
     * Runs on the main thread and reads the city text here, then passes it to the task as its only
     * parameter.
     */
    public void loadTemperatureData() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(cityEditText.getWindowToken(), 0);
        tempDataContainerL.removeAllViews();
        infoT.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Cleared so that a nativeLoaded during the fetch cannot rebuild the table from an older
        // result.
        weather = null;

        // A new task is needed on every call because an AsyncTask runs only once. Two quick calls
        // start two tasks, and whichever finishes last sets the table.
        JSONWeatherTask task = new JSONWeatherTask();
        task.execute(cityEditText.getText().toString());
    }


    /**
     * doInBackground fetches and parses off the main thread and returns null on any failure;
     * onPostExecute applies the result on the main thread.
     */
    public class JSONWeatherTask extends AsyncTask<String, Void, Weather> {

        @Override
        protected Weather doInBackground(String... params) {
            // The result stays local here. The activity field is cleared before every fetch and set
            // in onPostExecute, both on the main thread, so nativeLoaded only rebuilds the table
            // when the latest fetch produced a result.
            Weather weather = null;
            try {
                // With no active network the fetch is skipped, and the null result is shown as an
                // internet error.
                if (isOnline(MainActivity.this)) {
                    // Staged on the shared editor only; it is saved by the next commit on that
                    // editor, such as those in onPostExecute.
                    editor.putString("designcity", params[0]);
                    String data = new WeatherHttpClient().getWeatherData(params[0]);
                    weather = JSONWeatherParser.getWeather(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any error from the client or the parser leaves weather null, so it is reported
                // the same way as being offline.
                e.printStackTrace();
            }
            return weather;

        }

        @Override
        protected void onPostExecute(Weather weather) {
            super.onPostExecute(weather);
            // Assigned before any other step, so nativeLoaded sees this result even if building
            // the table throws.
            MainActivity.this.weather = weather;
            try {
                {
                    progressBar.setVisibility(View.GONE);
                    if (weather != null) {
                        // A parsed result without a location is treated as an unknown city.
                        if (weather.location != null) {
                            // The icon code is stored with a leading underscore, so a code "abc"
                            // is saved as "_abc".
                            editor.putString("designtempicon", "_" + weather.currentCondition.getIcon());
                            // The raw Kelvin value is kept so that the scale buttons can reformat
                            // it without a new fetch.
                            editor.putFloat("designtempvaluefloat", weather.temperature.getTemp());
                            // Same scale choice as in onCreate: C, then K, and anything else means
                            // Fahrenheit.
                            if (sharedPreferences.getString("designtempscale", "C")
                                    .equalsIgnoreCase("C")) {
                                editor.putString(
                                        "designtempvalue",
                                        String.valueOf(
                                                (int) TemperatureScalesConverter
                                                        .kelvinToCelsius(weather.temperature
                                                                .getTemp())) + "\u00B0C");
                            } else if (sharedPreferences.getString("designtempscale", "C")
                                    .equalsIgnoreCase("K")) {
                                editor.putString("designtempvalue", String
                                        .valueOf((int) weather.temperature
                                                .getTemp()) + "\u00B0K");
                            } else {
                                editor.putString(
                                        "designtempvalue",
                                        String.valueOf(
                                                (int) TemperatureScalesConverter
                                                        .kelvinToFahrenheit(weather.temperature
                                                                .getTemp())) + "\u00B0F");
                            }
                            // Committed before the table is built, so the temperature row below
                            // reads the new value, and onPause's broadcast follows saved data.
                            editor.commit();
                            infoT.setVisibility(View.GONE);

                            // Clearing first detaches nativeAd from any earlier table, so the
                            // addView after the humidity row does not fail.
                            tempDataContainerL.removeAllViews();
                            {
                                for (int i = 0; i < 9; i++) {
                                    LinearLayout tekstItemL = (LinearLayout) getLayoutInflater().inflate(R.layout.temperature_table_item, null, false);
                                    AutoResizeTextView tekstLabel1 = (AutoResizeTextView) tekstItemL.findViewById(R.id.tekstLabel1);
                                    AutoResizeTextView tekstLabel2 = (AutoResizeTextView) tekstItemL.findViewById(R.id.tekstLabel2);
                                    tekstLabel1.setTypeface(font);
                                    tekstLabel2.setTypeface(font);

                                    switch (i) {
                                        case 0:

                                            tekstLabel1.setText(getString(R.string.location));
                                            tekstLabel2.setText(weather.location.getCity() + "," + weather.location.getCountry());
                                            tekstLabel2.setMaxLines(2);

                                            break;
                                        case 1:

                                            tekstLabel1.setText(getString(R.string.descriptionLabel));
                                            tekstLabel2.setText(weather.currentCondition.getDescr());

                                            break;
                                        case 2:

                                            tekstLabel1.setText(getString(R.string.temperatureLabel));
                                            tekstLabel2.setText(sharedPreferences.getString("designtempvalue", ""));

                                            break;
                                        case 3:

                                            tekstLabel1.setText(getString(R.string.pressureLabel));
                                            tekstLabel2.setText(String.valueOf(weather.currentCondition.getPressure()) + " hpa");

                                            break;
                                        case 4:

                                            tekstLabel1.setText(getString(R.string.humidityLabel));
                                            tekstLabel2.setText(String.valueOf(weather.currentCondition.getHumidity()) + " %");

                                            break;
                                        case 5:

                                            tekstLabel1.setText(getString(R.string.cloudinessLabel));
                                            tekstLabel2.setText(String.valueOf(weather.clouds.getPerc()) + " %");

                                            break;
                                        case 6:

                                            tekstLabel1.setText(getString(R.string.windspeedLabel));
                                            tekstLabel2.setText(String.valueOf(weather.wind.getSpeed()) + " mps");

                                            break;
                                        case 7:

                                            tekstLabel1.setText(getString(R.string.sunruseLabel));
                                            Date date1 = new Date(weather.location.getSunrise() * 1000L);

                                            SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm:ss");
                                            dateFormat1.setTimeZone(TimeZone.getDefault());
                                            tekstLabel2.setText(dateFormat1.format(date1));

                                            break;
                                        case 8:

                                            tekstLabel1.setText(getString(R.string.sunsetLabel));
                                            Date date2 = new Date(weather.location.getSunset() * 1000L);

                                            SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
                                            dateFormat2.setTimeZone(TimeZone.getDefault());
                                            tekstLabel2.setText(dateFormat2.format(date2));

                                            break;
                                    }
                                    tempDataContainerL.addView(tekstItemL);
                                    // the native ad goes right after the humidity row
                                    if (i == 4) {
                                        tempDataContainerL.addView(nativeAd);
                                    }
                                }
                            }
                        } else {
                            // Unknown city: the text is cleared, so the refresh and scale buttons
                            // do nothing until a new city is typed. The stored temperature and
                            // icon are left as they were.
                            tempDataContainerL.removeAllViews();
                            infoT.setVisibility(View.VISIBLE);
                            infoT.setText(getString(R.string.cityNotFound));
                            cityEditText.setText("");

                        }
                    } else {
                        // No result at all, offline or a failed request. The stored temperature
                        // becomes the no-data text and the icon becomes empty, so the next widget
                        // update shows no reading.
                        tempDataContainerL.removeAllViews();
                        infoT.setVisibility(View.VISIBLE);
                        infoT.setText(getString(R.string.internetError));
                        cityEditText.setText("");
                        editor.putString("designtempvalue",
                                getString(R.string.noDataValue));
                        editor.putString("designtempicon", "");
                        editor.commit();
                    }
                }

                // True only for fetches from the refresh button or the keyboard Done action.
                if (isRefreshButton) {
                    AdHelper.getInstance(MainActivity.this).showInterstitalForActionName("onRefresh");
                }

            } catch (Exception e) {
                // Any exception while building the table is printed and ignored; rows added before
                // it stay on screen.
                e.printStackTrace();
            }
            // Outside the try, so the flag is reset in every outcome, including an exception.
            isRefreshButton = false;
        }
    }

    /**
     * Returns all three scale buttons to white text on the unselected background. Callers then
     * highlight one, so only that one shows as selected.
     */
    public void resetScaleButton() {
        kelvinT.setTextColor(Color.parseColor("#ffffff"));
        kelvinT.setBackgroundResource(R.drawable.scale);

        faranhT.setTextColor(Color.parseColor("#ffffff"));
        faranhT.setBackgroundResource(R.drawable.scale);

        celziusT.setTextColor(Color.parseColor("#ffffff"));
        celziusT.setBackgroundResource(R.drawable.scale);
    }

    /**
     * Sends the widget update action straight to ClockWidget.
     */
    public void updateWidget() {
        Intent intent = new Intent(this, ClockWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The list holds every placed instance of ClockWidget. With none placed, the list is
        // empty.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), ClockWidget.class)));
        sendBroadcast(intent);
    }

    /**
     * Returns true when there is an active network that is connected or still connecting. With no
     * active network, getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the platform's default back handling is replaced by this flag
        // and the exit ad call. The flag also stops the splash ad calls if back comes within the
        // first three seconds.
        onBackClicked = true;
        AdHelper.getInstance(this).showAppExitInterstitial();
    }
}
