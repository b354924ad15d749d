/*
 * Registers a new account from a single username field and then signs straight in as that account.
 * onCreate and onResume both read the stored user from the "text" preferences: onCreate pre-fills
 * the username from it, while onResume sends an already stored user on to SplashScreenActivity.
 * The sign-up click chains two Volley requests on the app's shared queue, a POST to "/signup" and,
 * only after it succeeds, a POST to "/login" with the same JSON body. A successful login replaces
 * the stored user, clears the prefetch cache, registers contacts and opens ImageCaptureActivity,
 * while a failure restores the form, with a toast for network or server errors.
 */
package com.soltenor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.User;
import com.soltenor.client.query.UserNameHelper;
import com.soltenor.client.query.UserPhoneHelper;
import com.soltenor.client.utils.ContactsHelper;
import com.soltenor.client.utils.CustomVolleyErrorParser;
import com.soltenor.client.utils.ParseHelper;
import com.soltenor.client.utils.RequestPrefetcher;
import com.soltenor.client.utils.UserHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {
	private static final String LOG_TAG = SignupActivity.class
			.getCanonicalName();

	private EditText mUsername;
	private Button mSignupButton;
	private ProgressBar mProgressBar;

	/**
	 * Holds the user read from preferences, later replaced by the one parsed from the login
	 * response.
	 */
	private User currentUser;

	private SharedPreferences preferences;
	private UserPhoneHelper userPhoneHelper;
	private ParseHelper parseHelper;
	private RequestPrefetcher prefetcher;
	private ContactsHelper contactsHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		prefetcher = new RequestPrefetcher(getApplicationContext());
		userPhoneHelper = new UserPhoneHelper(this);
		contactsHelper = new ContactsHelper(this);
		parseHelper = new ParseHelper();

		mUsername = (EditText) findViewById(R.id.signup_username);

		preferences = getSharedPreferences("text", MODE_PRIVATE);
		currentUser = null;
		// Reading the stored user may throw when none is saved; the catch then pre-fills the field
		// from UserNameHelper, and otherwise the stored username is used below.
		try {
			currentUser = UserHelper.getUserFromPreferences(preferences);
		} catch (Exception e) {
			mUsername.setText(UserNameHelper.getUsername(this));

			Log.d(LOG_TAG, "user does not exist");
		}
		if (currentUser != null) {
			mUsername.setText(currentUser.getUsername());
		}

		// setUp must run before any showProgress call, which toggles the button and progress bar
		// it looks up.
		setUp();
	}

	@Override
	protected void onResume() {
		// Shows the form again, which undoes the hidden state a successful sign-up leaves when it
		// launches another activity. A stored user found here means sign-up already happened, so
		// control passes to SplashScreenActivity.
		super.onResume();
		setUp();
		showProgress(false);

		preferences = getSharedPreferences("text", MODE_PRIVATE);
		currentUser = null;
		try {
			currentUser = UserHelper.getUserFromPreferences(preferences);
		} catch (Exception e) {
			Log.d(LOG_TAG, "user does not exist");
		}
		if (currentUser != null) {
			Intent intent = SplashScreenActivity.createIntent(this);
			startActivity(intent);
		}

	}

	/**
	 * Finds only the button and spinner; mUsername is assigned in onCreate and again on each
	 * sign-up click.
	 */
	private void setUp() {
		mSignupButton = (Button) findViewById(R.id.signup_button);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}

	
	/**
	 * Method that takes the user's credentials, sends them to the server for
	 * persisting, and then logs in; the login response from the server is a
	 * user object with a session token for this user
	 * 
	 * @param view
	 * @throws JSONException
	 */
	public void onSignUpButtonClicked(View view) throws JSONException {
		// Hides the form until a failure callback calls showProgress(false); the success path
		// leaves it hidden for onResume to restore.
		showProgress(true);
		String signupUrl = getString(R.string.server_location) + "/signup";
		final String loginUrl = getString(R.string.server_location) + "/login";
		mUsername = (EditText) findViewById(R.id.signup_username);
		preferences = getSharedPreferences("text", MODE_PRIVATE);

		final JSONObject params = new JSONObject();
		params.put("username", mUsername.getText().toString());
		// Every account is sent the same fixed password from resources, which lets the login step
		// below reuse this body unchanged.
		params.put("password", getString(R.string.default_password));
		params.put("phone", userPhoneHelper.getFormattedPhoneNumber());
		// Falls back to the device locale's country when the phone helper has no region, e.g. a
		// locale of en_US yields "US".
		if (userPhoneHelper.getRegionCode() != null) {
			params.put("regionCode", userPhoneHelper.getRegionCode());
		} else {
			String regionCode = getResources().getConfiguration().locale
					.getCountry();
			params.put("regionCode", regionCode);
		}

		Log.d(LOG_TAG, "Signup request for " + params.optString("username"));

		// The app's shared request queue
		final RequestQueue queue = AppController.getInstance().getRequestQueue();

		// Creating the signup request
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				signupUrl, params, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {


						// The signup response body is ignored; success only triggers the login
						// request, queued from this callback so it cannot start before the account
						// is created.
						Toast.makeText(getApplicationContext(),
								"User created. Signing in..",
								Toast.LENGTH_SHORT).show();

						JsonObjectRequest loginJsonObjRequest = new JsonObjectRequest(
								Request.Method.POST, loginUrl, params,
								new Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										// A new user has just been created,
										// so invalidate the cache
										prefetcher.destroyCache();
										// The user is parsed before contacts and the Parse user id
										// use it, and preferences are written before
										// ImageCaptureActivity starts, so a later onResume here
										// finds a stored user and leaves this screen.
										try {
											currentUser = User
													.getFromJson(response);
											contactsHelper
													.addContacts(currentUser);

											// Now to store the
											// information, we are
											// going to use
											// Android's internal
											// SharedPreferences
											// object
											UserHelper.syncPreferencesUserFromServer(
													response, preferences);

											parseHelper.setUserId(currentUser
													.getObjectId());

											Toast.makeText(
													getApplicationContext(),
													"Logging in",
													Toast.LENGTH_LONG).show();

											// Switching activities
											Intent intent = ImageCaptureActivity
													.createIntent(SignupActivity.this);
											startActivity(intent);
										} catch (JSONException e) {
											// A malformed login response restores the form but
											// shows no message.
											showProgress(false);
											e.printStackTrace();
										}

									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										// The account exists but login failed; the error body is
										// parsed for a server message, with a generic text if that
										// parse throws.
										showProgress(false);

										try {
											String errMsg = CustomVolleyErrorParser
													.getErrorText(error);
											showLoginUnsuccessful(errMsg);
										} catch (JSONException e) {
											showLoginUnsuccessful("Login unsuccessful");
										}
									}
								});
						queue.add(loginJsonObjRequest);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Same handling for the sign-up request itself; in this case the login
						// request is never queued.
						showProgress(false);
						try {
							String errMsg = CustomVolleyErrorParser
									.getErrorText(error);
							showSignupUnsuccessful(errMsg);
						} catch (JSONException e) {
							showSignupUnsuccessful("Signup unsuccessful.");
						}

					}
				});

		// Add the request to the RequestQueue.
		queue.add(jsonObjReq);
	}

	private void showSignupUnsuccessful(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}
	
	private void showLoginUnsuccessful(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Swaps the form for the spinner and back; all three views must already be assigned by
	 * onCreate and setUp, or this throws.
	 */
	private void showProgress(boolean display) {
		if (display) {
			mSignupButton.setVisibility(View.GONE);
			mUsername.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mSignupButton.setVisibility(View.VISIBLE);
			mUsername.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, SignupActivity.class);
		return intent;
	}

}
