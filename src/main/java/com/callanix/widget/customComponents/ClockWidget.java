package com.callanix.widget.customComponents;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.callanix.widget.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The home-screen clock: the time, the stored city and temperature, and the weather icon.
 */
public class ClockWidget extends AppWidgetProvider {

    /**
     * Every broadcast it gets (the system's update, MainActivity.updateWidget(), AlarmService's
     * tick) redraws all placed widgets.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, ClockWidget.class)));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    /** The widget's design filled with the values stored in "MyPrefs". */
    public static RemoteViews buildViews(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
        views.setTextViewText(R.id.widgetTimeT, new SimpleDateFormat("HH:mm").format(new Date()));
        views.setTextViewText(R.id.widgetCityT, preferences.getString("designcity", ""));
        views.setTextViewText(R.id.widgetTempT, preferences.getString("designtempvalue", ""));
        // "designtempicon" names a drawable such as "_01d"; an empty name finds none (id 0).
        views.setImageViewResource(R.id.widgetIconI, context.getResources().getIdentifier(
                preferences.getString("designtempicon", ""), "drawable", context.getPackageName()));
        return views;
    }
}
