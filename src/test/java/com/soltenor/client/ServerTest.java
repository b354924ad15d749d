package com.soltenor.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.soltenor.client.model.User;
import com.soltenor.client.utils.UserHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dropserver.DropServer;

/**
 * Starts the server replacement for each test, and sets up the device and the server's data
 * through their own interfaces.
 */
public abstract class ServerTest {
    /**
     * Must match the port given to DropServer in startServer; with one fixed port, only one test
     * can hold the server at a time, and stopServer must free it before the next starts.
     */
    protected static final String BASE = "http://127.0.0.1:8080";
    /**
     * Static because Robolectric creates the Contacts provider itself, so it cannot get its rows
     * any other way; each row needs one value per column of the projection the caller asks for, in
     * its order, or MatrixCursor.addRow throws.
     */
    protected static String[][] contacts = {};
    protected DropServer server;

    @Before
    public void startServer() throws Exception {
        // A page size of 2 makes paging show with only a few drops; the places path is relative,
        // so tests must run from the project directory.
        server = new DropServer(8080, "stubs/server/places.json", 2);
        // Reset before each test because the static array outlives a test within the same JVM.
        contacts = new String[][] {};
        // Queries to the contacts authority now reach Contacts, whatever URI the app uses under
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Ten seconds of real time, however far the looper's clock has moved.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once,
        // and an exception from it ends the wait by propagating.
        while (!condition.call()) {
            // Advances the paused main looper's clock by 20 ms, running the tasks that come due,
            // then sleeps 20 ms of real time so background threads such as network calls can
            // progress alongside it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static void setPhone(String line1Number, String account) {
        // Sets through Robolectric shadows what TelephonyManager and AccountManager report; the
        // SIM country is always us and the account type always com.google.
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number(line1Number);
        shadowOf(telephony).setSimCountryIso("us");
        shadowOf(AccountManager.get(context())).addAccount(new Account(account, "com.google"));
    }

    /**
     * Returns the body text for any status, since read falls back to the error stream; pass no
     * body with GET, because the JDK's connection turns a GET with output into a POST.
     */
    protected static String http(String method, String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Statuses of 400 and above put their body on the error stream, so reading getInputStream
        // for them would throw instead of returning the server's error JSON.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    /** Signs a user up and logs in through the server, returning the login answer. */
    protected static JSONObject signUp(String username, String phone) throws Exception {
        // The same credentials serve signup and login; every user gets the same password.
        String credentials = new JSONObject().put("username", username).put("password", "soltenor-drop")
                .put("phone", phone).put("regionCode", "US").toString();
        // The signup answer is ignored, so an already taken name still goes on to log in, and
        // succeeds since the password is shared.
        http("POST", "/signup", credentials, null);
        return new JSONObject(http("POST", "/login", credentials, null));
    }

    /** Posts a drop with a small photo at one of the server's places, returning the drop. */
    protected static JSONObject postDrop(JSONObject user, String placeId, String caption, String privacy)
            throws Exception {
        // A small solid-colour JPEG, just enough for the server to store and later serve as the
        // drop's photo.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF28ABE3);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, photo);
        // placeId should be the objectId of a place the server already holds, since the empty
        // Google id and name give it nothing to add a new place from; the token travels as a form
        // field, not a header, because the server reads it from the form for this route.
        String[][] fields = {{"token", user.getString("sessionToken")}, {"latitude", "37.79"},
                {"longitude", "-122.39"}, {"place", new JSONObject().put("objectId", placeId).put("GoogPlaceId", "")
                .put("Name", "").toString()}, {"caption", caption}, {"privacy", privacy},
                {"localPath", "/sdcard/" + caption + ".jpg"}, {"orientation", "LEFT_RIGHT"}};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : fields) {
            // Each part ends with CRLF before the next boundary, which the server's parser relies
            // on when it cuts the last two characters off each part; encoding as ISO-8859-1 gives
            // one byte per character, matching how the server decodes, and turns any character
            // outside it into a question mark.
            body.write(("--XX\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1]
                    + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The photo goes last as raw bytes under the name media, which is the part the server
        // requires.
        body.write("--XX\r\nContent-Disposition: form-data; name=\"media\"; filename=\"a.jpg\"\r\n\r\n".getBytes());
        body.write(photo.toByteArray());
        // The closing boundary with its trailing dashes ends the body.
        body.write("\r\n--XX--\r\n".getBytes());
        // No method is set, but enabling output makes the connection send POST, which is what the
        // server's /drops route matches.
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/drops").openConnection();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toByteArray());
        // The answer is either the new drop, with User and Place filled in and dates as text, or
        // the server's error JSON.
        return new JSONObject(read(connection));
    }

    /** Stores the user as the app's login does. */
    protected static User storeUser(JSONObject login) throws Exception {
        // Writes into the text preferences file, the same one the prefetcher tests read.
        return UserHelper.syncPreferencesUserFromServer(login,
                context().getSharedPreferences("text", Context.MODE_PRIVATE));
    }

    /** The device's contacts, as rows of name and number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] contact : contacts) {
                cursor.addRow(contact);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
