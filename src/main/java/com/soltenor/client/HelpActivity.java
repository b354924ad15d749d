/*
 * Shows the help screen: on creation it only sets the help layout as its content, and it keeps no
 * state or logic of its own.
 */
package com.soltenor.client;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text, opened from the splash screen's Help button.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
