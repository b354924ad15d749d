/*
 * Loads the user's contacts in the background, then sends them to the server to either add or
 * verify connections. addContacts and verifyContacts record the chosen action in a shared field.
 * Each then starts a GetContactsAsyncTask with this helper as its callback. processFinish reads
 * that field to choose the request. On success the server's reply is shown as a toast; errors are
 * only logged.
 */
package com.soltenor.client.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soltenor.client.model.Contact;
import com.soltenor.client.model.User;
import com.soltenor.client.query.GetContactsAsyncTask;
import com.soltenor.client.query.UserConnectionHelper;
import com.soltenor.client.response.ContactsAsyncResponse;

import java.util.List;

public class ContactsHelper implements ContactsAsyncResponse {
    private static final String LOG_TAG = ContactsHelper.class.getCanonicalName();

    private enum Action {ADD, VERIFY}

    private Activity activity;
    private UserConnectionHelper uConnHelper;

    /**
     * Read when the contacts arrive, not when the load starts. If both methods run before the
     * first load finishes, both results follow the later action.
     */
    private Action requested;

    public ContactsHelper(Activity activity) {
        this.activity = activity;
        uConnHelper = new UserConnectionHelper(activity);
    }

    public void addContacts(User user) {
        requested = Action.ADD;
        // The task gets the base context, while the activity is kept for toasts.
        new GetContactsAsyncTask(user, activity.getBaseContext(), this).execute();
    }

    public void verifyContacts(User user) {
        requested = Action.VERIFY;
        new GetContactsAsyncTask(user, activity.getBaseContext(), this).execute();
    }

    @Override
    public void processFinish(User user, List<Contact> output) {
        // There are two separate ifs, but the field holds one value, so at most one request is
        // sent. A null field sends none.
        if (requested == Action.ADD) {
            chooseAddContacts(user, output);
        }

        if (requested == Action.VERIFY) {
            chooseVerifyContacts(user, output);
        }
    }

    private void chooseVerifyContacts(User user, List<Contact> contacts) {
        uConnHelper.makeVerifyRequest(user, contacts, getVerifySuccessListener(), getVerifyErrorListener());
    }

    private Response.ErrorListener getVerifyErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError verror) {

                // Replaces the error with one whose message is the server's response body, when a
                // body exists.
                VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);
                // Uses a fixed text when neither the body nor the original error has a message.
                String s = (e.getMessage() == null) ? "Verifying contacts failed!" : e.getMessage();
                Log.d(LOG_TAG, s);
            }
        };
    }

    private Response.Listener<String> getVerifySuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Shows the response string exactly as the server sent it.
                Toast.makeText(activity, response, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void chooseAddContacts(User user, List<Contact> contacts) {
        // Same flow as verification, with add-specific fallback text in the error listener.
        uConnHelper.makeAddRequest(user, contacts, getAddSuccessListener(), getAddErrorListener());
    }

    private Response.ErrorListener getAddErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError verror) {

                VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);
                String s = (e.getMessage() == null) ? "Adding contacts failed!" : e.getMessage();
                Log.d(LOG_TAG, s);
            }
        };
    }

    private Response.Listener<String> getAddSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(activity, response, Toast.LENGTH_SHORT).show();
            }
        };
    }
}
