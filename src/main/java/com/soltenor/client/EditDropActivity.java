/*
 * Lets a signed-in user edit the caption and sharing permission of one drop, or delete it, where
 * the drop arrives as JSON in the launching intent. onCreate parses the intent and reads the user
 * from shared preferences, then either sends the user to the splash screen or wires up the views
 * and fills them from the drop. The image comes from a local file through BitmapWorkerTask when
 * that path names an existing file, and otherwise from a sized URL, checking a memory cache before
 * HTTP. updateDrop and deleteDrop call DropHelper, and their success listeners return an action,
 * the drop JSON and its list position through setResult before finishing.
 */
package com.soltenor.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.Drop;
import com.soltenor.client.model.Place;
import com.soltenor.client.model.User;
import com.soltenor.client.query.DropHelper;
import com.soltenor.client.query.PlacesHelper;
import com.soltenor.client.utils.AnimationRunners;
import com.soltenor.client.utils.BitmapWorkerTask;
import com.soltenor.client.utils.CustomVolleyErrorParser;
import com.soltenor.client.utils.ImageDimensionHelper;
import com.soltenor.client.utils.LoginHelper;
import com.soltenor.client.utils.LruBitmapCache;
import com.soltenor.client.utils.PermissionsAdapter;
import com.soltenor.client.utils.RequestPrefetcher;
import com.soltenor.client.utils.UserHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDropActivity extends Activity {

	private static final String LOG_TAG = EditDropActivity.class
			.getCanonicalName();

	private Spinner permissionSpinner;
	private TextView dropPlace;
	private EditText captionBox;
	private ImageView dropImage;
	private ImageButton captionButton;
	/**
	 * Tracks whether the caption box is showing. Only showCaptionInput and hideCaptionInput change
	 * it, and onCaptionButtonClick reads it to pick one of them.
	 */
	private boolean isCaptionButtonOn;
	private User currentUser;

	private PlacesHelper placesHelper;
	private List<Place> places;
	private Drop drop;
	private DropHelper dropHelper;
	/**
	 * List position taken from the intent and echoed back in every result intent. It stays 0 when
	 * the intent carries no position extra.
	 */
	private int dropPosition;

	private ImageLoader mImageLoader;
	/**
	 * Created anew in each onCreate, so cached bitmaps live only as long as this activity
	 * instance; keys are the sized image URLs.
	 */
	private LruBitmapCache lruCache;

	SharedPreferences preferences;
	private RequestPrefetcher prefetcher;

	private ImageButton doneEditButton;
	private AnimationDrawable dropAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreateView");

		setContentView(R.layout.activity_edit_drop);

		// The "text" preferences file is where UserHelper looks for the signed-in user.
		preferences = getSharedPreferences("text", MODE_PRIVATE);
		this.dropHelper = new DropHelper(this);
		lruCache = new LruBitmapCache();

		// When the JSON extra fails to parse, the exception is only printed and drop is not
		// assigned.
		try {
			this.parseIntent(getIntent());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Redirect user to login screen if not authenticated
		currentUser = null;
		// Any exception while reading the user is treated the same as having no user.
		try {
			currentUser = UserHelper.getUserFromPreferences(preferences);
		} catch (Exception e) {
			Log.d(LOG_TAG, "user does not exist");
		}
		if (currentUser == null) {
			LoginHelper.sendToSplash(this);
			// finish() follows the redirect, and setUp and populateDropData are skipped, so no
			// views are touched for a signed-out user.
			finish();
		} else {
			// setUp must run first, because populateDropData uses the views and the prefetcher
			// that setUp assigns.
			this.setUp();
			this.populateDropData();
		}
	}

	@SuppressLint("NewApi")
	private void setUp() {
		if (mImageLoader == null)
			mImageLoader = AppController.getInstance().getImageLoader();

		dropPlace = (TextView) findViewById(R.id.drop_place);

		dropImage = (ImageView) findViewById(R.id.edit_drop_image);

		captionBox = (EditText) findViewById(R.id.edit_drop_caption);

		// The caption box stays hidden until the caption button is pressed, which matches
		// isCaptionButtonOn starting false.
		captionBox.setVisibility(View.INVISIBLE);

		captionButton = (ImageButton) findViewById(R.id.caption_button);
		isCaptionButtonOn = false;

		captionBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only an Enter key-down closes the input and is consumed, so it adds no newline;
				// every other key passes through to the EditText.
				boolean captionDone = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					hideCaptionInput();
					captionDone = true;
				}
				return captionDone;
			}
		});

		permissionSpinner = (Spinner) findViewById(R.id.edit_sharing_permission_spinner);
		permissionSpinner.setPopupBackgroundResource(R.layout.custom_spinner_background);
		
		// Created here so populateDropData's spinner listener and the success listeners can write
		// to its cache.
		prefetcher = new RequestPrefetcher(getApplicationContext());

		doneEditButton = (ImageButton) findViewById(R.id.done_edit_button);
		doneEditButton.setBackgroundResource(R.drawable.drop_animation);
		// Initialize animation.
		dropAnimation = (AnimationDrawable) doneEditButton.getBackground();
		// Start running animation.
		AnimationRunners.runAnimationForDuration(dropAnimation, getResources()
				.getInteger(R.integer.animation_duration));
	}

	private void populateDropData() {
		final String photoLink = drop.getPhotoLink();
		Log.d(LOG_TAG, "photoLink " + photoLink);
		// A drop whose orientation is stored as the LEFT_RIGHT name is drawn with FIT_CENTER so
		// the whole image fits; any other value keeps the layout's scale type.
		if (drop.getOrientation() != null
				&& drop.getOrientation().equals(
						GradientDrawable.Orientation.LEFT_RIGHT.name())) {
			dropImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		// The "height" and "width" entries from this map size both the local decode and the remote
		// URL.
		final Map<String, Integer> dimens = ImageDimensionHelper.getDimensions(this);
		boolean local = false;
		// A local path wins only when it names an existing regular file; otherwise local is reset
		// to false and the network branch below runs.
		if (drop.getLocalPath() != null) {
			local = true;
			File f = new File(drop.getLocalPath());
			if (f.exists() && !f.isDirectory()) {
				BitmapWorkerTask task = new BitmapWorkerTask(dropImage, dimens, false,
						null);
				task.execute(drop);

			} else {
				Log.d(LOG_TAG,
						"Local path for " + drop.getObjectId() + " invalid.");
				local = false;
			}
		}
		if (!local) {
			// Network I/O runs in doInBackground, off the main thread, and the bitmap is applied
			// in onPostExecute on the UI thread.
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap myBitmap = null;
					try {
						// The URL embeds the screen dimensions, so the same drop at a different
						// size gets a separate cache entry.
						String burl = drop.getCustomDimenUrl(
								dimens.get("height"), dimens.get("width"));

						// The cache is checked first and HTTP runs only on a miss. Only a non-null
						// decoded bitmap is stored, so a failed decode is fetched again next time.
						myBitmap = lruCache.getBitmap(burl);
						if (myBitmap == null) {
							URL url = new URL(burl);
							HttpURLConnection connection = (HttpURLConnection) url
									.openConnection();
							connection.setDoInput(true);
							connection.connect();
							InputStream input = connection.getInputStream();

							myBitmap = BitmapFactory.decodeStream(input);
							input.close();
							connection.disconnect();
							if (myBitmap != null) {
								lruCache.putBitmap(burl, myBitmap);
							}
						}
					} catch (MalformedURLException e) {
						// On either exception the result is null, so onPostExecute only logs and
						// the image view keeps its layout default.
						e.printStackTrace();
						myBitmap = null;
					} catch (IOException e) {
						e.printStackTrace();
						myBitmap = null;
					}
					return myBitmap;
				}

				protected void onPostExecute(Bitmap bmp) {
					if (bmp == null)
						Log.d(LOG_TAG, "bitmap bmp is null");
					else {
						dropImage.setImageBitmap(bmp);
					}
				}
			}.execute();
		}

		String currentCaption = drop.getCaption();
		// A null or empty caption shows a hint; otherwise the box is prefilled, so an untouched
		// box matches the caption in updateDrop.
		if (currentCaption == null || currentCaption.isEmpty()) {
			captionBox.setHint("Add a caption");
		} else {
			captionBox.setText(currentCaption);
		}

		dropPlace.setText(drop.getPlace().getTokenizedName());

		// The order of this list sets the spinner positions that adapter.getPosition returns
		// below.
		List<String> sharingPermissionList = Drop.getSharingPermissionList();

		ArrayAdapter<String> adapter = new PermissionsAdapter(
				EditDropActivity.this, R.layout.custom_spinner_item,
				sharingPermissionList);

		permissionSpinner.setAdapter(adapter);

		permissionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				String permission = (String) adapterView
						.getItemAtPosition(position);
				// Each selection is written to the prefetcher cache under the selected-permission
				// key.
				prefetcher.setCache(
						getString(R.string.cache_key_selected_permission),
						permission);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});

		// The adapter looks up the drop's current permission string among the list entries to
		// choose the starting selection.
		int currentPermissionIndex = adapter.getPosition(drop
				.getSharingPermissionString());
		permissionSpinner.setSelection(currentPermissionIndex);

	}

	public Response.ErrorListener onPlacesQueryError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError verror) {
				VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);
				// Uses the parsed error's message, or fixed text when it has none; the error is
				// only logged.
				String errorMsg = (e.getMessage() == null) ? "Fetcing places failed!"
						: e.getMessage();

				Log.d(LOG_TAG, errorMsg);
			}
		};
	}

	/**
	 * Returns RESULT_OK with an intent that has no action extra, so the caller receives no edit or
	 * delete.
	 */
	public void onUndoButtonClick(View view) {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onCaptionButtonClick(View view) {
		if (!isCaptionButtonOn) {
			showCaptionInput();
		} else {
			hideCaptionInput();
		}
	}

	private void hideCaptionInput() {
		captionButton.setImageResource(R.drawable.caption_off);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard through the focused view's window token, then moves focus to the root
		// layout so the caption box no longer holds it.
		imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
				.getWindowToken(), 0);
		// remove focus from caption box
		findViewById(R.id.edit_drop_layout).requestFocus();

		captionBox.setVisibility(View.INVISIBLE);
		captionButton.setImageResource(R.drawable.caption_off);
		isCaptionButtonOn = false;
	}

	private void showCaptionInput() {
		captionButton.setImageResource(R.drawable.caption_on);
		captionBox.setVisibility(View.VISIBLE);
		captionBox.requestFocus();

		// pops up keyboard for caption line
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asked after requestFocus so the keyboard attaches to the caption box.
		imm.showSoftInput(captionBox, InputMethodManager.SHOW_IMPLICIT);
		isCaptionButtonOn = true;
	}

	public void updateDrop(View view) {
		boolean changesWereMade = false;

		// The raw text is compared but the trimmed text is stored. For example, caption "hi" with
		// box text "hi " counts as a change and saves "hi".
		if (!captionBox.getText().toString().equals(drop.getCaption())) {
			Log.d(LOG_TAG, "Caption was edited");
			drop.setCaption(captionBox.getText().toString().trim());
			changesWereMade = true;
		}

		// The spinner's selected string is compared with the drop's privacy value.
		if (!permissionSpinner.getSelectedItem().toString()
				.equals(drop.getPrivacy())) {
			Log.d(LOG_TAG, "Permission was edited");
			drop.setPrivacy(permissionSpinner.getSelectedItem().toString());
			changesWereMade = true;
		}

		// With changes, the activity stays open until the success listener finishes it. Without
		// changes, it finishes at once, as undo does, with no request.
		if (changesWereMade) {
			Log.d(LOG_TAG, "Updating drop");
			dropHelper.updateDrop(currentUser, drop, getUpdateDropSuccess(),
					getUpdateDropError());
		} else {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void deleteDrop(View view) {
		Log.d(LOG_TAG, "Deleting drop");
		// The activity closes only in the success listener; on error it stays open.
		dropHelper.deleteDrop(currentUser, drop, getDeleteDropSuccess(),
				getDeleteDropError());

	}

	private Response.Listener<String> getDeleteDropSuccess() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Intent intent = new Intent();
				String dropString = null;
				try {
					// If serialization throws, dropString stays null, and the result intent is
					// still sent with a null drop extra.
					dropString = drop.toJsonString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The cached feed pages, which still hold the drop, are dropped before the caller
				// is told to remove the row.
				prefetcher.destroyCacheUrls();
				
				// The caller reads the action, drop JSON and position under the same
				// string-resource keys that parseIntent uses.
				intent.putExtra(getString(R.string.local_drop_intent_action),
						"DELETE");
				intent.putExtra(getString(R.string.local_drop_intent_extra),
						dropString);
				intent.putExtra(
						getString(R.string.local_drop_intent_position),
						dropPosition);
				setResult(RESULT_OK, intent);

				finish();
			}
		};
	}

	private Response.ErrorListener getDeleteDropError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError verror) {
				VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);
				String errorMsg = (e.getMessage() == null) ? "Fetcing places failed!"
						: e.getMessage();

				Log.d(LOG_TAG, errorMsg);
			}
		};
	}

	/**
	 * Returns an intent with no extras. Callers must add the drop JSON and position under the keys
	 * parseIntent reads, or drop ends up null.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, EditDropActivity.class);

		return intent;
	}

	private void parseIntent(Intent intent) throws JSONException {
		String extraKey = this.getString(R.string.local_drop_intent_extra);

		// The extra must be present and non-null; otherwise drop is set to null.
		if (intent.hasExtra(extraKey)
				&& intent.getStringExtra(extraKey) != null) {
			String dropString = intent.getStringExtra(extraKey);
			JSONObject jsonObj = new JSONObject(dropString);
			drop = Drop.getFromJson(jsonObj);

		} else {
			drop = null;
		}

		String extraPosition = this
				.getString(R.string.local_drop_intent_position);

		// The position is overwritten only when the extra exists, and -1 is the fallback for a
		// value that is not an int.
		if (intent.hasExtra(extraPosition)) {
			dropPosition = intent.getIntExtra(extraPosition, -1);
		}
	}

	private Response.Listener<String> getUpdateDropSuccess() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Intent intent = new Intent();
				String dropString = null;
				try {
					dropString = drop.toJsonString();
					// The edited drop's JSON is cached under its object id. If toJsonString
					// throws, nothing is cached, but the UPDATE result is still returned.
					prefetcher.setCache(drop.getObjectId(), dropString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra(getString(R.string.local_drop_intent_action),
						"UPDATE");
				intent.putExtra(getString(R.string.local_drop_intent_extra),
						dropString);
				intent.putExtra(
						getString(R.string.local_drop_intent_position),
						dropPosition);
				setResult(RESULT_OK, intent);

				finish();
			}
		};
	}

	private Response.ErrorListener getUpdateDropError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError verror) {
				VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);
				// The failure is only logged; the activity stays open, so updateDrop can be
				// pressed again.
				String errorMsg = (e.getMessage() == null) ? "Login failed!"
						: e.getMessage();
				Log.d(LOG_TAG, errorMsg);
			}
		};
	}
}
