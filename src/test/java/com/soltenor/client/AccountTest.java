/*
 * Robolectric tests of the account flow against the server that ServerTest runs: opening the
 * splash screen, signing up, logging in and out, and opening help. Each test creates server users
 * with signUp, sets the device number and email with setPhone and the device's contacts through
 * the contacts field, then drives the screens by clicking their views. Results of network calls
 * are polled with waitFor, and the tests check toasts, started activities, the user stored in the
 * text preferences and the server's state.
 */
package com.soltenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltenor.client.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {

    /**
     * Peeks instead of popping, so a later getNextStartedActivity still sees the same intent;
     * returns false when nothing has been started.
     */
    private static boolean started(android.app.Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    /**
     * The logged-in user is kept under key user in preferences file text, so the key being present
     * means someone is logged in.
     */
    private static boolean userStored() {
        return context().getSharedPreferences("text", Context.MODE_PRIVATE).contains("user");
    }

    @Test
    public void openingShowsLoginOrGoesOnForStoredUser() throws Exception {
        // With no stored user the login fields are shown, the build label reads 1.0.1, and no
        // other screen is started.
        SplashScreenActivity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_fields).getVisibility());
        assertEquals("1.0.1", ((TextView) activity.findViewById(R.id.build_number)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once a signed-up user is stored, a fresh splash screen skips login, starts the camera
        // screen and greets the user by name.
        storeUser(signUp("ann", "+14155550001"));
        activity = Robolectric.setupActivity(SplashScreenActivity.class);
        assertTrue(started(activity, ImageCaptureActivity.class));
        assertEquals("Hi ann!", ((TextView) activity.findViewById(R.id.status_view)).getText().toString());
    }

    @Test
    public void signUpCreatesLogsInSendsContactsAndTagsInstallation() throws Exception {
        // bob exists on the server so that reusing his name later fails; the one device contact is
        // bob's number in national form, which counts as a match once it has been turned into
        // E164.
        signUp("bob", "+14155550002");
        setPhone("4155550001", "ann@example.com");
        contacts = new String[][] {{"Bob", "(415) 555-0002"}};
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        splash.findViewById(R.id.register_button).performClick();
        Intent signupIntent = shadowOf(splash).getNextStartedActivity();
        final SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, signupIntent).setup().get();
        EditText username = (EditText) signup.findViewById(R.id.signup_username);
        // The username field starts filled with the part of the device email before the "@".
        assertEquals("ann", username.getText().toString());

        signup.findViewById(R.id.signup_button).performClick();
        // Sign-up runs asynchronously, so the test polls until the camera screen has started.
        waitFor("the camera screen", () -> started(signup, ImageCaptureActivity.class));
        final User user = com.soltenor.client.utils.UserHelper.getUserFromPreferences(
                context().getSharedPreferences("text", Context.MODE_PRIVATE));
        assertEquals("ann", user.getUsername());
        // The stored phone is the device number in E164: 4155550001 becomes +14155550001.
        assertEquals("+14155550001", user.getPhone());
        waitFor("the contacts answer", () -> "Connected with 1 of 1 contacts".equals(ShadowToast.getTextOfLatestToast()));
        // Polls the server's installations until one carries the new user's id.
        waitFor("the installation's user", () -> {
            for (JSONObject installation : server.installations()) {
                if (user.getObjectId().equals(installation.optString("userId"))) {
                    return true;
                }
            }
            return false;
        });

        // The same signup screen is reused: a taken name and an empty name each give their own
        // toast.
        username.setText("bob");
        signup.findViewById(R.id.signup_button).performClick();
        waitFor("the taken name", () -> "Username is already taken".equals(ShadowToast.getTextOfLatestToast()));
        username.setText("");
        signup.findViewById(R.id.signup_button).performClick();
        waitFor("the empty name", () -> "Username cannot be empty".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logInStoresUserAndOpensCameraOrSaysItCouldNot() throws Exception {
        signUp("ann", "+14155550001");
        setPhone("4155550001", "ann@example.com");
        final SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        EditText username = (EditText) splash.findViewById(R.id.editUsername);
        // An unknown username fails with a toast and leaves no user stored.
        username.setText("nobody");
        splash.findViewById(R.id.login_button).performClick();
        waitFor("the failure", () -> "Could not login".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(userStored());

        username.setText("ann");
        splash.findViewById(R.id.login_button).performClick();
        waitFor("the camera screen", () -> started(splash, ImageCaptureActivity.class));
        assertTrue(userStored());
        // Login also sends the contacts; none were set in this test, so the answer is 0 of 0.
        waitFor("the contacts answer", () -> "Connected with 0 of 0 contacts".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logOutEndsTokenAndShowsLoginAgain() throws Exception {
        User user = storeUser(signUp("ann", "+14155550001"));
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        assertEquals(View.GONE, splash.findViewById(R.id.login_fields).getVisibility());
        // Calls the click handler directly with a null view, which works because the handler does
        // not need its argument.
        splash.onLogoutButtonCliked(null);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_fields).getVisibility());
        assertFalse(userStored());
        // Logout ends the session on the server, so the old token is later refused with an invalid
        // token reply.
        waitFor("the token to end", () -> http("GET", "/drops/user", null, user.getSessionToken()).contains("invalid token"));
    }

    @Test
    public void helpOpensHelpScreen() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        splash.onHelpButtonClicked(null);
        Intent help = shadowOf(splash).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // Checks that the help screen's visible text mentions Drop, which shows that its layout
        // was inflated.
        assertTrue(shadowOf(activity.getWindow().getDecorView()).innerText().contains("Drop"));
    }
}
