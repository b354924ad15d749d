package com.soltenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void openingWithoutUserShowsLoginAndBuildNumber() {
        SplashScreenActivity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_fields).getVisibility());
        assertEquals("1.0.1", ((TextView) activity.findViewById(R.id.build_number)).getText().toString());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
