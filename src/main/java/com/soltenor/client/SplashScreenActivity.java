/*
 * Entry screen that signs in an existing user, sends new ones to SignupActivity, and logs out. The
 * session lives in the "text" shared preferences through UserHelper: onCreate jumps to
 * ImageCaptureActivity when a user is stored, onResume switches the layout to a greeting, and
 * logout clears the stored user after a best-effort server call. Login posts the username, the
 * fixed resource password and the phone to "/login" on the shared Volley queue; success stores the
 * returned user, clears the prefetch cache, checks contacts and opens ImageCaptureActivity. An
 * intent extra "invalid_session" holding that same value forces a logout on creation.
 */
package com.soltenor.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.User;
import com.soltenor.client.query.UserPhoneHelper;
import com.soltenor.client.utils.ContactsHelper;
import com.soltenor.client.utils.ParseHelper;
import com.soltenor.client.utils.RequestPrefetcher;
import com.soltenor.client.utils.UserHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SplashScreenActivity does not do any heavy background stuff, only login and
 * logout functionality and switching on to ImageCaptureActivity.
 * 
 */

public class SplashScreenActivity extends FragmentActivity {
	private static final String LOG_TAG = SplashScreenActivity.class
			.getCanonicalName();
	private EditText mUsername;
	private Button mLoginButton;
	private Button mLoginPasswordButton;
	private Button mRegisterButton;
	private ProgressBar mProgressBar;
	private TextView mStatusView;

	private User currentUser;

	private SharedPreferences preferences;
	private UserPhoneHelper userPhoneHelper;

	private RequestPrefetcher prefetcher;

	/**
	 * Two alternative panels, login_fields for the sign-in form and logged_in_fields for the
	 * greeting; logout and onResume keep only one of them visible.
	 */
	private LinearLayout mLoggedInLayout, mLoginLayout;
	private ParseHelper parseHelper;
	private ContactsHelper contactsHelper;
	private TextView mBuildNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		setUp();
		try {
			// A missing extras bundle is skipped; if the bundle lacks the "invalid_session" key,
			// getString returns null and the resulting exception is swallowed by the empty catch,
			// so creation continues.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.getString("invalid_session")
						.equalsIgnoreCase("invalid_session")) {
					// logout reads the preferences itself, so it can run before the helpers and
					// fields below are set.
					logout();
				}
			}
		} catch (Exception ex) {
		}
		userPhoneHelper = new UserPhoneHelper(this);
		contactsHelper = new ContactsHelper(this);

		mUsername = (EditText) findViewById(R.id.editUsername);
		prefetcher = new RequestPrefetcher(getApplicationContext());
		parseHelper = new ParseHelper();

		preferences = getSharedPreferences("text", MODE_PRIVATE);

		currentUser = null;
		try {
			currentUser = UserHelper.getUserFromPreferences(preferences);
		} catch (Exception e) {
			Log.d(LOG_TAG, "user does not exist");
		}
		// A stored user skips the form: the Parse user id is restored and ImageCaptureActivity
		// starts at once, while this activity stays in the back stack for onResume.
		if (currentUser != null) {
			mUsername.setText(currentUser.getUsername());
			parseHelper.setUserId(currentUser.getObjectId());
			Intent intent = ImageCaptureActivity.createIntent(this);
			startActivity(intent);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		setUp();
		// Restores the form after a login that launched another activity left it hidden.
		showProgress(false);

		mLoggedInLayout = (LinearLayout) findViewById(R.id.logged_in_fields);
		mStatusView = (TextView) findViewById(R.id.status_view);

		preferences = getSharedPreferences("text", MODE_PRIVATE);
		currentUser = null;
		try {
			currentUser = UserHelper.getUserFromPreferences(preferences);
		} catch (Exception e) {
			Log.d(LOG_TAG, "user does not exist");
		}
		if (currentUser != null) {
			// mLoginLayout is only assigned here or in logout, so it must be looked up before it
			// is hidden.
			mLoginLayout = (LinearLayout) findViewById(R.id.login_fields);
			mLoginLayout.setVisibility(View.GONE);

			mLoggedInLayout.setVisibility(View.VISIBLE);
			mStatusView.setText("Hi " + currentUser.getUsername() + "!");
		}

	}

	public void onHelpButtonClicked(View view) {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	private void setUp() {
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mLoginButton = (Button) findViewById(R.id.login_button);
		mRegisterButton = (Button) findViewById(R.id.register_button);
		mBuildNumber = (TextView) findViewById(R.id.build_number);

		// The label reads versionName, a dot, then versionCode, e.g. "1.4" and 12 give "1.4.12";
		// if the package lookup fails the label keeps its layout text.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mBuildNumber.setText(pInfo.versionName + "." + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public void logout() {

		mLoginLayout = (LinearLayout) findViewById(R.id.login_fields);
		mLoggedInLayout = (LinearLayout) findViewById(R.id.logged_in_fields);

		preferences = getSharedPreferences("text", MODE_PRIVATE);
		final JSONObject params = new JSONObject();
		currentUser = null;
		// With no stored user the lookup or the token read throws, the catch logs it and no
		// request is sent. Otherwise the logout request is sent with no listeners, so its result
		// is ignored.
		try {
			currentUser = UserHelper.getUserFromPreferences(preferences);
			params.put("token", currentUser.getSessionToken());

			// Preparing the request methods and URLs
			String logoutUrl = getString(R.string.server_location) + "/logout";

			// The app's shared request queue
			RequestQueue queue = AppController.getInstance().getRequestQueue();

			// Creating the logout request
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(
					Request.Method.POST, logoutUrl, params, null, null);
			queue.add(jsonObjReq);
		} catch (Exception e) {
			Log.d(LOG_TAG, "user does not exist");
		}

		// The local user is removed whether or not a request was sent; only a successful removal
		// switches back to the login panel.
		if (UserHelper.removeUserFromPreferences(preferences)) {
			mLoginLayout.setVisibility(View.VISIBLE);
			mLoggedInLayout.setVisibility(View.GONE);
		} else {
			Toast.makeText(getApplicationContext(), "Error logging out",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onLogoutButtonCliked(View view) throws JSONException {
		logout();
	}

	public void onDropStartButtonClick(View view) {
		Log.d(LOG_TAG,
				"Registered 'Drop' click on Main. Launching DropObjectActivity");
		// Starts ImageCaptureActivity without checking for a stored user.
		Intent intent = ImageCaptureActivity.createIntent(this);
		startActivity(intent);
	}

	public void onRegisterButtonClicked(View view) {
		Intent intent = SignupActivity.createIntent(this);
		startActivity(intent);
	}

	/**
	 * Method that takes the user's credentials, sends them to the server for
	 * authentication and the response from the server is a user object with a
	 * session token for this user
	 * 
	 * @param view
	 * @throws JSONException
	 */
	public void onLoginButtonClicked(View view) throws JSONException {
		// The form stays hidden until a failure callback restores it; on success it stays hidden
		// until onResume.
		showProgress(true);
		String loginUrl = getString(R.string.server_location) + "/login";
		Log.d(LOG_TAG, "Registered Login button click. Trying to sign in.");
		mUsername = (EditText) findViewById(R.id.editUsername);
		String password = getString(R.string.default_password);
		mStatusView = (TextView) findViewById(R.id.status_view);

		JSONObject params = new JSONObject();
		params.put("username", mUsername.getText().toString());
		params.put("password", password);
		// Unlike sign-up, no region code is sent.
		params.put("phone", userPhoneHelper.getFormattedPhoneNumber());

		// The app's shared request queue
		RequestQueue queue = AppController.getInstance().getRequestQueue();

		// Creating the login request
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				loginUrl, params, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Invalidate the cache on login
						prefetcher.destroyCache();

						// syncPreferencesUserFromServer both stores the response and returns the
						// parsed User, which verifyContacts then uses; preferences and
						// contactsHelper come from onCreate, which has run before any click.
						try {
							// We need to store the information so that the
							// user does not have to keep on logging in
							currentUser = UserHelper
									.syncPreferencesUserFromServer(response,
											preferences);
							contactsHelper.verifyContacts(currentUser);

							Log.d(LOG_TAG, "Session token received");

							Toast.makeText(getApplicationContext(),
									"Logging in", Toast.LENGTH_LONG).show();

							// Switching activities
							Intent intent = ImageCaptureActivity
									.createIntent(SplashScreenActivity.this);
							startActivity(intent);
						} catch (JSONException e) {
							showProgress(false);
							e.printStackTrace();
							showLoginUnsuccessful("Login unsuccessful!");
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Every network or server error maps to one generic message here; the
						// error body is not parsed as it is on sign-up.
						showProgress(false);
						showLoginUnsuccessful("Could not login");
					}
				});

		// Add the request to the RequestQueue.
		queue.add(jsonObjReq);
	}

	private void showLoginUnsuccessful(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Hides the username, login and register controls behind the spinner; needs setUp and onCreate
	 * to have assigned these views first.
	 */
	private void showProgress(boolean display) {
		if (display) {
			mUsername.setVisibility(View.GONE);
			mLoginButton.setVisibility(View.GONE);
			mRegisterButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mUsername.setVisibility(View.VISIBLE);
			mLoginButton.setVisibility(View.VISIBLE);
			mRegisterButton.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, SplashScreenActivity.class);
		return intent;
	}
}
