package com.callanix.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.callanix.widget.customComponents.ClockWidget;

/**
 * The widget's design, filled with the stored values, under the screen's title.
 */
public class AllDesignsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(ClockWidget.buildViews(this).apply(this, content));
    }
}
