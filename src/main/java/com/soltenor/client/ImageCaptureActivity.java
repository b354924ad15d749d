/*
 * Runs the photo-drop capture screen. It opens a hardware camera into a surface preview, takes a
 * JPEG and writes it under the public Pictures folder, then switches the screen to a metadata mode
 * where the user picks a place, a sharing permission and a caption before posting. The savingPhoto
 * flag selects between the two modes: showCameraElements and showMetaDataElements flip it along
 * with the matching views, and onResume reopens the camera only while it is false. Captured files
 * are kept in pendingPhotos keyed by absolute path; the greatest key is the one posted, undone or
 * saved across a restart. The location-service callback in onResume creates the places helper and
 * the autocomplete adapter that the place lookup, the filter and the post step later read.
 */
package com.soltenor.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.soltenor.client.app.DrawingView;
import com.soltenor.client.model.Drop;
import com.soltenor.client.model.Place;
import com.soltenor.client.model.SharingPermission;
import com.soltenor.client.model.User;
import com.soltenor.client.query.DropHelper;
import com.soltenor.client.query.PlacesHelper;
import com.soltenor.client.query.PostDropAsyncTask;
import com.soltenor.client.response.OnDropAdded;
import com.soltenor.client.utils.AnimationRunners;
import com.soltenor.client.utils.DefensiveChecksHelper;
import com.soltenor.client.utils.HandlerMessageParser;
import com.soltenor.client.utils.IMMResult;
import com.soltenor.client.utils.LocationHelper;
import com.soltenor.client.utils.LoginHelper;
import com.soltenor.client.utils.PermissionsAdapter;
import com.soltenor.client.utils.RequestPrefetcher;
import com.soltenor.client.utils.TrackingHelper;
import com.soltenor.client.utils.UserHelper;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so that creating, resizing and destroying the preview surface
 * drive opening, reconfiguring and releasing the camera.
 */
public class ImageCaptureActivity extends Activity implements
		SurfaceHolder.Callback {

	// constants
	private static final String LOG_TAG = ImageCaptureActivity.class
			.getCanonicalName();

	/**
	 * Camera opened first, and also the one whose CameraInfo the orientation listener reads,
	 * whichever camera is currently selected.
	 */
	private static final int DEFAULT_CAMERA_ID = 0;

	/**
	 * Also used as the rounding step in the orientation listener, which snaps raw degrees to the
	 * nearest multiple of 90.
	 */
	private static final int DEFAULT_CAMERA_ORIENTATION = 90;

	// swipe vars
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * With SWIPE_MAX_OFF_PATH these are pixel distances and a pixels-per-second speed checked in
	 * onFling; only a leftward swipe that passes both minimums and drifts vertically no more than
	 * the maximum opens the feed.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// drawing surface view
	private DrawingView drawingView;

	// Camera Views
	private SurfaceView cameraPreview;

	/**
	 * Shows the decoded captured file while in metadata mode; showCameraElements clears its bitmap
	 * and hides it.
	 */
	private ImageView snappedDropImage;

	private SurfaceHolder surfaceHolder;

	/**
	 * postImageCaptureViewGroup holds the undo, caption and drop controls shown after a capture;
	 * the gesture listeners are attached to controlsViewGroup.
	 */
	private ViewGroup controlsViewGroup, postImageCaptureViewGroup,
			permissionViewGroup;

	// Camera Buttons
	private ImageButton captureButton, switchButton, flashButton, undoButton,
			dropButton, captionButton, sharePermissionButton;

	/**
	 * Frame animation taken from the drop button's background; showMetaDataElements runs it for a
	 * fixed duration.
	 */
	private AnimationDrawable submitAnimation;

	// Autocomplete
	private AutoCompleteTextView autocompleteView;

	/**
	 * places comes from the latitude/longitude query and autoCompletePlaces from text searches;
	 * addDrop looks up the typed name in both, and both are saved across a restart as JSON
	 * strings.
	 */
	private List<Place> places, autoCompletePlaces;

	/**
	 * Read from shared preferences in setUp; when it is null the screen sends the user to the
	 * splash screen and finishes.
	 */
	private User currentUser;

	private Spinner permissionSpinner;

	private EditText captionBox;

	/**
	 * Holds the cached strings for the last selected place and permission, and is given the
	 * recent-drops URL once location is known.
	 */
	private RequestPrefetcher prefetcher;

	/**
	 * Created only in the location onConnected callback, with the location it had at that moment.
	 */
	private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;

	/**
	 * Null until the location client connects, so the place queries and the autocomplete filter
	 * cannot run before then.
	 */
	private PlacesHelper placesHelper;

	// Picture Callbacks
	Camera.PictureCallback jpegCallback;

	private OnDropAdded onDropAdded;

	// fields used for camera state
	private boolean flashOn = false;

	/**
	 * Cycled by switchCameras, wrapping back to 0 after the last camera index.
	 */
	private int currentCameraId;

	private String[] permissionArray;

	// synchronize the eventual servers pic with the temp pic
	private SortedMap<String, File> pendingPhotos;

	/**
	 * True only in metadata mode; it gates the caption button and the double-tap caption gesture.
	 */
	private boolean canAcceptCaption = false;

	/**
	 * Built when the drop button is pressed, replaced by syncLocalDrop, and serialized into the
	 * feed intent.
	 */
	private Drop localDrop;

	// location
	private LocationHelper locationHelper;

	// helpers
	DefensiveChecksHelper defensiveChecksHelper;

	private InputMethodManager imm;

	/**
	 * True while the captured photo and its metadata controls are shown; saved in the bundle so a
	 * restart returns to the same mode.
	 */
	private boolean savingPhoto = false;

	/**
	 * Set to null by releaseCamera, so other methods test it for null before use.
	 */
	private Camera camera;

	/**
	 * Result of the location checks run in each onResume; it gates capturing and the disconnect
	 * calls in onPause and onStop.
	 */
	private boolean locationEnabled;

	private GestureDetectorCompat mDetector;

	private SharedPreferences preferences;

	/**
	 * Intermediate rotated bitmap used only in the Samsung branch of the JPEG callback.
	 */
	private Bitmap mSharedBitmap;

	private Size mPreviewSize;

	private List<Size> mSupportedPreviewSizes;

	/**
	 * Set when rotation is computed, and read by the JPEG callback to choose between rotating by
	 * -90 and by +90.
	 */
	private boolean mCurrentOrientationFront;

	/**
	 * True while the caption keyboard is open; resetButtons and the back key use it to close the
	 * caption first.
	 */
	private boolean isCaptionButtonOn;

	private IMMResult immResult;

	private Camera.Parameters mCameraParams;

	private DropHelper dropHelper;

	/**
	 * Installed in onResume and removed in onPause, so the camera is released if the UI thread
	 * dies while resumed.
	 */
	private UnexpectedTerminationHelper mUnexpectedTerminationHelper;

	/**
	 * Decode options shared by every bitmap load of a captured file.
	 */
	private BitmapFactory.Options mBitmapFactoryOptions;

	/**
	 * setContentView must run before setUp, which looks up every view. setUp may call finish()
	 * when no user is stored, but the remaining lines still run in that case. The JPEG callback is
	 * created last, before any capture can happen.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "on create ImageCapture");
		super.onCreate(savedInstanceState);
		mUnexpectedTerminationHelper = new UnexpectedTerminationHelper();
		setContentView(R.layout.image_capture);
		setupBitmapFactoryOptions();
		prefetcher = new RequestPrefetcher(getApplicationContext());
		setUp();
		mDetector = new GestureDetectorCompat(this,
				new MyGestureListener());
		mDetector.setOnDoubleTapListener(new MyDoubleTapListener());
		dropHelper = new DropHelper(this);
		defensiveChecksHelper = new DefensiveChecksHelper(this);
		initializePictureCallbacks();
	}

	/**
	 * RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory a full-size
	 * photo needs on decode; dithering smooths the colour banding that the lower depth causes.
	 */
	private void setupBitmapFactoryOptions() {
		this.mBitmapFactoryOptions = new BitmapFactory.Options();
		this.mBitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		this.mBitmapFactoryOptions.inDither = true;
	}

	/**
	 * Persists the metadata screen only while a photo is pending. Places are stored as JSON
	 * strings because a Bundle cannot hold Place objects, empty lists are stored when either list
	 * is null, and the newest photo path is stored so the image can be decoded again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(LOG_TAG, "saving instance state");
		outState.putBoolean(getString(R.string.image_capture_is_saving),
				savingPhoto);
		// The && short-circuit reads pendingPhotos only when savingPhoto is true. The size check
		// keeps lastKey, which throws on an empty TreeMap, from running on an empty map.
		if (savingPhoto && pendingPhotos.size() > 0) {
			ArrayList<String> autocompletePlacesJson = new ArrayList<String>();
			if (autoCompletePlaces != null && autoCompletePlaces.size() != 0) {
				for (Place pl : autoCompletePlaces) {
					autocompletePlacesJson.add(pl.toJsonString());
				}
			}
			ArrayList<String> placesJson = new ArrayList<String>();
			if (places != null && places.size() != 0) {
				for (Place pl : places) {
					placesJson.add(pl.toJsonString());
				}
			}
			outState.putStringArrayList(getString(R.string.image_capture_places),
					placesJson);
			outState.putStringArrayList(
					getString(R.string.image_capture_autocomplete_places),
					autocompletePlacesJson);
			outState.putString(
					getString(R.string.image_capture_selected_place),
					autocompleteView.getText().toString());
			outState.putInt(
					getString(R.string.image_capture_selected_privacy),
					permissionSpinner.getSelectedItemPosition());
			outState.putString(
					getString(R.string.image_capture_selected_caption),
					captionBox.getText().toString().trim());
			String lastPath = pendingPhotos.lastKey();
			outState.putString(
					getString(R.string.image_capture_photo_location), lastPath);
		}
	}

	/**
	 * Runs before onResume, so setting savingPhoto here makes onResume skip reopening the camera
	 * and keep the metadata screen.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		Log.d(LOG_TAG, "restoring instance state");
		savingPhoto = savedState.getBoolean(getString(R.string.image_capture_is_saving));
		// showMetaDataElements runs first so the restored views are visible and canAcceptCaption
		// is true before the fields are filled.
		if (savingPhoto) {
			showMetaDataElements();
			autocompleteView.setText(savedState.getString(getString(R.string.image_capture_selected_place)));
			permissionSpinner.setSelection(savedState.getInt(getString(R.string.image_capture_selected_privacy)));
			captionBox.setText(savedState.getString(getString(R.string.image_capture_selected_caption)));
			String cachePath = savedState.getString(getString(R.string.image_capture_photo_location));
			// Re-registers the restored file so that undo and drop find it through lastKey.
			pendingPhotos.put(cachePath, new File(cachePath));
			// When decoding runs out of memory, the error is swallowed and the preview image stays
			// empty while the rest of the state is still restored.
			try {
				snappedDropImage.setImageBitmap(BitmapFactory
						.decodeFile(cachePath, mBitmapFactoryOptions));
			} catch (OutOfMemoryError e) {
				
			}
			ArrayList<String> autoCompletePlacesJson = savedState.getStringArrayList(getString(R.string.image_capture_autocomplete_places));
			// A saved empty list leaves the field as it was. An entry that fails to parse is
			// logged and skipped while the other entries are kept.
			if (autoCompletePlacesJson.size() != 0) {
				autoCompletePlaces = new ArrayList<Place>();
				for (String jsonPl : autoCompletePlacesJson) {
					try {
						JSONObject placeObj = new JSONObject(jsonPl);
						Place pl = Place.getFromJson(placeObj);
						autoCompletePlaces.add(pl);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			ArrayList<String> placesJson = savedState.getStringArrayList(getString(R.string.image_capture_places));
			if (placesJson.size() != 0) {
				places = new ArrayList<Place>();
				for (String jsonPl : placesJson) {
					try {
						JSONObject placeObj = new JSONObject(jsonPl);
						Place pl = Place.getFromJson(placeObj);
						places.add(pl);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Builds the screen after login: it loads the user, opens the default camera, binds every view
	 * and attaches the touch, key and item listeners.
	 */
	@SuppressLint("NewApi")
	private void setUp() {
		OrientationEventListener myOrientationEventListener = new OrientationEventListener(
				this) {
			@Override
			public void onOrientationChanged(int orientation) {
				Log.d(LOG_TAG, "orientation changed " + orientation);
				// We keep the last known orientation. So if the user first
				// orient
				// the camera then point the camera to floor or sky, we still
				// have
				// the correct orientation.
				if (orientation == ORIENTATION_UNKNOWN)
					return;
				android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				android.hardware.Camera.getCameraInfo(DEFAULT_CAMERA_ID, info);
				// Rounds to the nearest quarter turn, e.g. 100 gives (100+45)/90*90 = 90 and 350
				// gives 395/90*90 = 360. For a back camera with orientation 90, an input of 100
				// gives a rotation of (90+90)%360 = 180.
				int roundedOrientation = ((orientation + DEFAULT_CAMERA_ORIENTATION / 2) / DEFAULT_CAMERA_ORIENTATION)
						* DEFAULT_CAMERA_ORIENTATION;
				int rotation = 0;
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
					rotation = (info.orientation - roundedOrientation + 360) % 360;
					mCurrentOrientationFront = true;
				} else {
					rotation = (info.orientation + roundedOrientation) % 360;
					mCurrentOrientationFront = false;
				}
				mCameraParams.setRotation(rotation);
			}
		};
		// The stored user is read from the private "text" preferences file.
		preferences = getSharedPreferences("text", Context.MODE_PRIVATE);
		currentUser = null;
		try {
			currentUser = UserHelper.getUserFromPreferences(preferences);
		} catch (Exception e1) {
			Log.d(LOG_TAG, "user does not exist");
		}
		// Without a user none of the later fields are initialised, so the screen is finished right
		// after the redirect.
		if (currentUser == null) {
			LoginHelper.sendToSplash(this);
			finish();
		} else {
			// A TreeMap keeps paths sorted. With the timestamped file names in one folder, lastKey
			// is the latest capture.
			pendingPhotos = new TreeMap<String, File>();
			this.imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			this.immResult = new IMMResult();
			// user is loggedIn
			TrackingHelper.trackEvent(getApplication(),
					currentUser.getUsername(), "UserAction",
					"ImageCaptureActivityReached", "ImageCaptureActivity");
			// there is always a back camera
			currentCameraId = DEFAULT_CAMERA_ID;
			openCamera(currentCameraId);
			cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
			drawingView = (DrawingView) findViewById(R.id.drawing_surface);
			autocompleteView = (AutoCompleteTextView) findViewById(R.id.autocomplete);
			setUpAutocompleteView();
			captureButton = (ImageButton) findViewById(R.id.capture_button);
			switchButton = (ImageButton) findViewById(R.id.switch_cameras_button);
			flashButton = (ImageButton) findViewById(R.id.flash_button);
			undoButton = (ImageButton) findViewById(R.id.undo_button);
			dropButton = (ImageButton) findViewById(R.id.drop_button);
			// The background is set before it is read back, because the cast to AnimationDrawable
			// needs drop_animation to be the button's current background.
			dropButton.setBackgroundResource(R.drawable.drop_animation);
			submitAnimation = (AnimationDrawable) dropButton.getBackground();
			captionButton = (ImageButton) findViewById(R.id.caption_button);
			permissionSpinner = (Spinner) findViewById(R.id.sharing_permission_spinner);
			permissionSpinner
					.setPopupBackgroundResource(R.layout.custom_spinner_background);
			populatePermissionsSpinner();
			snappedDropImage = (ImageView) findViewById(R.id.snapped_drop_image);
			postImageCaptureViewGroup = (ViewGroup) findViewById(R.id.post_capture_controls_group);
			controlsViewGroup = (ViewGroup) findViewById(R.id.controls_layout);
			// Every touch on the controls layer goes to the gesture detector, and returning true
			// claims the whole stream so that taps, double taps and flings are recognised.
			controlsViewGroup.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mDetector.onTouchEvent(event);
					return true;
				}
			});
			captionBox = (EditText) findViewById(R.id.caption_edit_text);
			// Enter on key-down closes the caption keyboard and returns true so no newline is
			// inserted; all other keys and actions fall through to the default handling.
			captionBox.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
					if (keyCode == KeyEvent.KEYCODE_ENTER
							&& keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						hideCaptionInput();
						return true;
					}
					return false;
				}
			});
			onDropAdded = new OnDropAdded() {
				@Override
				public void onDropAdded(Drop drop) {
				}
			};
		}
	}

	/**
	 * Makes the suggestion list open on both focus and click, and caches the chosen name.
	 */
	private void setUpAutocompleteView() {
		// make sure autocomplete drops down on focus and on arrow click
		autocompleteView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					autocompleteView.showDropDown();
				}
			}
		});

		autocompleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				autocompleteView.showDropDown();
			}
		});

		// The cached name becomes the default place text the next time the nearby-places query
		// succeeds.
		autocompleteView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				toggleKeyboard(false, view);
				String str = (String) adapterView.getItemAtPosition(position);
				prefetcher.setCache(getString(R.string.cache_key_selected_place), str);
			}
		});
	}

	/**
	 * Hiding uses the token of the focused window, and showing passes immResult to receive the
	 * keyboard's result; both do nothing before imm is set.
	 */
	private void toggleKeyboard(boolean show, View view) {
		if (imm != null) {
			if (show) {
				imm.showSoftInput(view, 0, immResult);
			} else {
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Returns to camera mode. When initial is true the post-capture group is hidden at once;
	 * otherwise it fades to transparent, is hidden, and has its alpha reset to 1 so the next
	 * showMetaDataElements shows it fully opaque. The flash button is shown only when the camera
	 * reports flash modes. The caption text and the preview bitmap are cleared.
	 */
	private void showCameraElements(boolean initial) {
		savingPhoto = false;
		captureButton.setVisibility(View.VISIBLE);
		switchButton.setVisibility(View.VISIBLE);
		if (camera.getParameters().getSupportedFlashModes() != null) {
			flashButton.setVisibility(View.VISIBLE);
			if (flashOn) {
				flashButton.setImageResource(R.drawable.ico_flash_on);
			} else {
				flashButton.setImageResource(R.drawable.ico_flash_off);
			}
		}
		autocompleteView.setVisibility(View.GONE);
		snappedDropImage.setImageBitmap(null);
		snappedDropImage.setVisibility(View.GONE);
		if (initial) {
			postImageCaptureViewGroup.setVisibility(View.GONE);
		} else {
			postImageCaptureViewGroup.animate().alpha(0f)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(final Animator animation) {
							super.onAnimationEnd(animation);
							postImageCaptureViewGroup.setVisibility(View.GONE);
							postImageCaptureViewGroup.setAlpha(1f);
						}
					});
		}
		captionBox.setVisibility(View.GONE);
		captionBox.getText().clear();
		canAcceptCaption = false;
	}

	/**
	 * Switches to metadata mode; it hides the capture, switch and flash buttons and leaves the
	 * camera untouched.
	 */
	private void showMetaDataElements() {
		savingPhoto = true;
		captureButton.setVisibility(View.GONE);
		switchButton.setVisibility(View.GONE);
		flashButton.setVisibility(View.GONE);
		autocompleteView.setVisibility(View.VISIBLE);
		postImageCaptureViewGroup.setVisibility(View.VISIBLE);
		snappedDropImage.setVisibility(View.VISIBLE);
		canAcceptCaption = true;
		AnimationRunners.runAnimationForDuration(submitAnimation,
				getResources().getInteger(R.integer.animation_duration));
	}

	/**
	 * Only the keyboard, the icon and the flag change; the caption box stays visible with its
	 * text. Focus moves to the controls layout.
	 */
	private void hideCaptionInput() {
		captionButton.setImageResource(R.drawable.caption_off);
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		findViewById(R.id.controls_layout).requestFocus();
		captionButton.setImageResource(R.drawable.caption_off);
		isCaptionButtonOn = false;
	}

	/**
	 * Shows the caption box, focuses it and asks for the keyboard with SHOW_IMPLICIT.
	 */
	private void showCaptionInput() {
		captionButton.setImageResource(R.drawable.caption_on);
		captionBox.setVisibility(View.VISIBLE);
		captionBox.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(captionBox, InputMethodManager.SHOW_IMPLICIT);
		isCaptionButtonOn = true;
	}

	/**
	 * Restores the last chosen permission label from the prefetcher cache by finding its position
	 * in the adapter. The listener writes every new choice back to the cache, so the next capture
	 * starts with the same permission.
	 */
	private void populatePermissionsSpinner() {
		List<String> permissionList = Drop.getSharingPermissionList();
		ArrayAdapter<String> spinnerAdapter = new PermissionsAdapter(this,
				R.layout.custom_spinner_item, permissionList);
		permissionSpinner.setAdapter(spinnerAdapter);
		String cachePermission = prefetcher
				.getCache(getString(R.string.cache_key_selected_permission));
		if (cachePermission != null) {
			permissionSpinner.setSelection(spinnerAdapter
					.getPosition(cachePermission));
		}
		permissionSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(
							AdapterView<?> adapter, View view,
							int pos, long id) {
						String str = (String) adapter.getItemAtPosition(pos);
						prefetcher.setCache(
								getString(R.string.cache_key_selected_permission),
								str);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});
	}

	/**
	 * Asynchronous; the result arrives in the callback built by onPlacesQuerySuccess.
	 */
	private void getPlaces(Location location) {
		// get places
		placesHelper.getPlacesByLatLng(currentUser, location.getLatitude(),
				location.getLongitude(), onPlacesQuerySuccess());
	}

	/**
	 * Runs a text search for whatever the place field holds now, in the background, with the given
	 * location.
	 */
	private void getAutocompletePlaces(Location location) {
		String cachedAutoComplete = autocompleteView.getText().toString();
		if (cachedAutoComplete != null) {
			new AutoCompleteLoaderAsyncTask().execute(cachedAutoComplete,
					location);
		}
	}

	/**
	 * Gives the prefetcher the recent-drops URL built by DropHelper.
	 */
	private void loadDrops(Location location) {
		String dropsUrl = dropHelper.getRecentDropsUrl();
		prefetcher.load(dropsUrl, false);
	}

	/**
	 * Parses the places response as a JSON array. An empty array leaves the previous places and
	 * text untouched. Returning false leaves the message unconsumed by this callback.
	 */
	public Handler.Callback onPlacesQuerySuccess() {
		return new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (HandlerMessageParser.isMessageSuccessful(msg)) {
					String response = (String) msg.obj;
					try {
						JSONArray placesArr = new JSONArray(response);
						if (placesArr.length() != 0) {
							places = new ArrayList<Place>();
							for (int i = 0; i < placesArr.length(); i++) {
								JSONObject obj = placesArr.getJSONObject(i);
								Place place = Place.getFromJson(obj);
								places.add(place);
							}
							setFirstEntryUsingCache();
						}
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Error parsing places");
						e.printStackTrace();
					}
				}
				return false;
			}

			// prefer the last selected place, fall back to the nearest one
			private void setFirstEntryUsingCache() {
				String cachePlace = prefetcher
						.getCache(getString(R.string.cache_key_selected_place));
				if (cachePlace != null) {
					autocompleteView.setText(cachePlace);
				} else {
					autocompleteView.setText(places.get(0).getName());
				}
			}
		};
	}

	/**
	 * Takes the search text and a Location, in that order, and writes the result straight into
	 * autoCompletePlaces from the worker thread; it publishes nothing back to the UI.
	 */
	private class AutoCompleteLoaderAsyncTask extends
			AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			// load autocompleteview
			String constraint = (String) params[0];
			Location loc = (Location) params[1];
			autoCompletePlaces = placesHelper.getPlacesAutocompleteSync(constraint,
					loc.getLatitude(), loc.getLongitude());
			return null;
		}
	}

	/**
	 * Serves place names from resultList, which only publishResults replaces. getCount reports 0
	 * while the list is null, so the list view never asks getItem for a row.
	 */
	private class PlacesAutoCompleteAdapter extends ArrayAdapter<String>
			implements Filterable {
		private List<Place> resultList;
		private Location cLocation;

		public PlacesAutoCompleteAdapter(Context context,
				int textViewResourceId, Location location) {
			super(context, textViewResourceId);
			cLocation = location;
		}

		@Override
		public int getCount() {
			return resultList != null ? resultList.size() : 0;
		}

		@Override
		public String getItem(int index) {
			return resultList.get(index).getName();
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					// Runs on a worker thread, so the adapter's list is only swapped in
					// publishResults.
					List<Place> found;
					boolean continueChecking = true;
					for (Place place : places) {
						if (place.getName().equals(constraint)) {
							found = places;
							continueChecking = false;
							break;
						}
					}
					if (continueChecking && constraint != null
							&& constraint.length() != 0) {
						// Retrieve the autocomplete results.
						autoCompletePlaces = placesHelper
								.getPlacesAutocompleteSync(
										constraint.toString(),
										cLocation.getLatitude(),
										cLocation.getLongitude());
						found = autoCompletePlaces;
					} else {
						found = places;
					}
					// Assign the data to the FilterResults
					filterResults.values = found;
					filterResults.count = found.size();
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// A non-empty result refreshes the dropdown; an empty result invalidates it so
					// the dropdown shows nothing.
					resultList = (List<Place>) results.values;
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
			return filter;
		}
	}

	/**
	 * Installs the crash handler on the UI thread, reopens the camera only in camera mode,
	 * attaches the surface callback that starts the preview, then connects location services when
	 * the checks pass.
	 */
	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();
		mUnexpectedTerminationHelper.init();
		if (!savingPhoto) {
			openCamera(currentCameraId);
			showCameraElements(true);
		}
		this.cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
		this.surfaceHolder = cameraPreview.getHolder();
		this.surfaceHolder.addCallback(this);
		// Push-buffer surface type is required for a camera preview on old platform versions.
		this.surfaceHolder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		locationEnabled = defensiveChecksHelper.runLocationChecks();
		if (locationEnabled) {
			locationHelper = new LocationHelper(this, this);
			locationHelper.mLocationClient
					.registerConnectionCallbacks(new ConnectionCallbacks() {
						@Override
						public void onConnected(Bundle connectionInfo) {
							try {
								// placesHelper is created before getPlaces, and the adapter before
								// the loaders, because both read it. Any exception here, such as
								// from a null last location, is logged and skips the remaining
								// steps.
								Location currentLocation = locationHelper.mLocationClient
										.getLastLocation();
								// placesHelper and the autocomplete adapter exist only after this
								// callback has run. The filter and the loaders depend on them.
								placesHelper = new PlacesHelper(currentLocation,
										ImageCaptureActivity.this, true);
								getPlaces(currentLocation);
								placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(
										getApplicationContext(),
										R.layout.list_item, currentLocation);
								autocompleteView
										.setAdapter(placesAutoCompleteAdapter);
								loadDrops(currentLocation);
								getAutocompletePlaces(currentLocation);
								Log.d(LOG_TAG, "onConnected location helper");
								Log.d(LOG_TAG, "currentLocation "
										+ currentLocation.toString());
							} catch (Exception e) {
								Log.e(LOG_TAG,
										"Location Services may not be loaded");
							}
						}

						@Override
						public void onDisconnected() {
						}
					});
			locationHelper.mLocationClient.connect();
		}
	}

	/**
	 * Releases the camera so other apps can use it, restores the previous crash handler, and
	 * disconnects location when it was connected.
	 */
	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause");
		super.onPause();
		releaseCamera();
		mUnexpectedTerminationHelper.finish();
		if (locationEnabled) {
			locationHelper.mLocationClient.disconnect();
		}
	}

	/**
	 * Repeats the release and disconnect; releaseCamera does nothing once camera is null.
	 */
	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "onStop");
		super.onStop();
		if (locationEnabled) {
			locationHelper.mLocationClient.disconnect();
		}
		releaseCamera();
	}

	/**
	 * Applies rotation, flash and preview size, then starts the preview. When no camera is open
	 * the parameters are skipped and the resulting exception is logged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(LOG_TAG, "surfaceCreated");
		setCameraParams();
		try {
			this.camera.setPreviewDisplay(surfaceHolder);
			this.camera.startPreview();
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Failed to set surface as camera preview in surfaceCreated()");
		}
	}

	/**
	 * Any size or format change reopens the camera completely and reconfigures it for the new
	 * surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d(LOG_TAG, "surfacechanged");
		refreshCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(LOG_TAG, "surfaceDestroyed");
		releaseCamera();
	}

	/**
	 * Releases any held camera first so only one Camera is ever open. When Camera.open throws,
	 * because the camera is busy or the id is invalid, the failure is logged, camera may stay null
	 * and false is returned.
	 */
	private boolean openCamera(int id) {
		boolean isOpened = false;
		try {
			releaseCamera();
			camera = Camera.open(id);
			camera.cancelAutoFocus();

			if (camera != null) {
				isOpened = true;
			} else {
				isOpened = false;
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to open Camera");
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "Succesfully opened camera: " + isOpened);
		return isOpened;
	}

	/**
	 * Rebuilds the camera rather than only restarting the preview: it releases, reopens
	 * currentCameraId, reapplies the parameters and starts the preview. It returns early when the
	 * surface is gone.
	 */
	public void refreshCamera() {
		if (surfaceHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		releaseCamera();

		// open camera with new param
		if (camera == null) {
			openCamera(currentCameraId);
		}
		setCameraParams();

		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Failed to set surface as camera preview in refreshCamera()");
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}

		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}

	}

	/**
	 * Stops the preview before releasing, and clears the field so later null checks see there is
	 * no camera; calling it twice is harmless.
	 */
	private void releaseCamera() {
		if (camera != null) {
			Log.d(LOG_TAG, "Releasing camera");
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
		}
	}

	/**
	 * Overload with no parameter; the framework calls only the version that takes a Configuration.
	 */
	public void onConfigurationChanged() {
		Log.d(LOG_TAG, "log");
	}

	/**
	 * Computes both the JPEG rotation and the preview display orientation from the sensor mounting
	 * angle and the screen rotation. With a back camera at 90 and the screen at 0, both are
	 * (90-0+360)%360 = 90. With a front camera at 270 and the screen at 0, the JPEG gets 270 and
	 * the display gets (360-270)%360 = 90, which undoes the mirror.
	 */
	private void setCameraParams() {
		if (camera != null) {
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(currentCameraId, info);
			int displayRotation = this.getWindowManager().getDefaultDisplay()
					.getRotation();
			int degrees = 0;
			switch (displayRotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}
			int rotate = 0;
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				rotate = (info.orientation + degrees) % 360;
				mCurrentOrientationFront = true;
			} else {
				rotate = (info.orientation - degrees + 360) % 360;
				mCurrentOrientationFront = false;
			}
			Camera.Parameters params = camera.getParameters();
			params.setRotation(rotate);

			// Only ON is reapplied after a reopen, and only on a camera with flash. A fresh camera
			// keeps its own default flash mode when flashOn is false.
			if (flashOn && params.getSupportedFlashModes() != null) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}
			// Chooses the preview size from the surface view's current pixel size.
			mPreviewSize = getOptimalPreviewSize(
					params.getSupportedPreviewSizes(), cameraPreview.getWidth(),
					cameraPreview.getHeight());
			params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			this.camera.setParameters(params);

			int result = 0;
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else {
				result = (info.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(result);
		}
	}

	/**
	 * Compares each camera size's width/height with the view's height/width, since camera sizes
	 * are listed landscape. For a 1080x1920 portrait view the target is about 1.78; 1920x1080 and
	 * 1280x720 both match within 0.1, and 1920x1080 wins because its height of 1080 is closer to
	 * 1920. When no size matches the ratio, the closest height is taken regardless of ratio.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int screenWidth,
			int screenHeight) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) screenHeight / screenWidth;
		if (sizes == null)
			return null;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = screenHeight;
		// Try to find an size match aspect ratio and size.
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}

		}

		// Cannot find the one match the aspect ratio, ignore the requirement.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Toggles based on the mode the camera reports, not on flashOn, so any mode other than off,
	 * such as auto, is turned off. A camera that reports no flash mode is left unchanged.
	 */
	public void switchFlashMode(View v) {
		Camera.Parameters params = camera.getParameters();
		String flashMode = params.getFlashMode();
		if (flashMode != null) {
			if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				flashOn = true;
				flashButton.setImageResource(R.drawable.ico_flash_on);
			} else {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				flashOn = false;
				flashButton.setImageResource(R.drawable.ico_flash_off);
			}
			camera.setParameters(params);
		}
	}

	/**
	 * Advances to the next camera index and wraps, e.g. with 2 cameras, 1 goes to 2 and then back
	 * to 0. A camera without flash has its flash forced off and the button hidden.
	 */
	public void switchCameras(View view) {
		currentCameraId++;
		if (currentCameraId >= Camera.getNumberOfCameras()) {
			currentCameraId = 0;
		}
		releaseCamera();
		openCamera(currentCameraId);
		refreshCamera();
		Camera.Parameters params = camera.getParameters();
		if (params.getSupportedFlashModes() == null) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			flashButton.setVisibility(View.GONE);
		} else {
			flashButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Requires location because addDrop later reads the last known location for the post.
	 */
	public void captureImage(View v) throws IOException {
    if (locationEnabled) {
			camera.takePicture(null, null, jpegCallback);
    } else {
      Toast.makeText(this, "Location must be enabled to Drop", Toast.LENGTH_SHORT).show();
    }
	}

	/**
	 * Builds the JPEG callback. On Samsung devices the bytes are decoded, rotated by -90 for the
	 * front camera or +90 for the back, and re-encoded at quality 100; an out-of-memory error
	 * keeps the original bytes. The photo is then saved, registered in pendingPhotos and shown.
	 * The preview stays stopped after takePicture until undo or drop calls refreshCamera.
	 */
	private void initializePictureCallbacks() {
		jpegCallback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
			  if (Build.MANUFACTURER.equals("samsung")) {
					try {
						Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						Matrix matrix = new Matrix();
						if (mCurrentOrientationFront) {
							matrix.postRotate(-90);
						} else {
							matrix.postRotate(90);
						}
						mSharedBitmap = Bitmap.createBitmap(bm, 0,
								0, bm.getWidth(), bm.getHeight(),
								matrix, true);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						mSharedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						// data is replaced only after compression succeeds, so a failure before
						// this point keeps the camera's own bytes.
						data = stream.toByteArray();
						bm.recycle();
						mSharedBitmap.recycle();
						} catch (OutOfMemoryError e) {
						}
			  }
				showMetaDataElements();
				File savedPhoto = savePicture(data);
				pendingPhotos.put(savedPhoto.getAbsolutePath(), savedPhoto);
				try {
					snappedDropImage.setImageBitmap(BitmapFactory
							.decodeFile(savedPhoto.getAbsolutePath(), mBitmapFactoryOptions));
				} catch (OutOfMemoryError e) {
				}
			}
		};
	}

	/**
	 * Names the file from a timestamp with one-second resolution, so two captures in the same
	 * second share a name and the second overwrites the first. Write errors are only logged, and
	 * the File is still added to the gallery and returned.
	 */
	private File savePicture(byte[] data) {
		// Create File
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "DROP_" + timeStamp;
		String storageDirectory = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).toString()
				+ File.separator
				+ getResources().getString(R.string.app_name);
		File storageDirectoryFile = new File(storageDirectory);
		storageDirectoryFile.mkdirs();
		Log.d("Log", "storageDirectory: " + storageDirectory);
		File newFile = new File(storageDirectory + File.separator
				+ imageFileName + ".jpg");

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(newFile);
			fos.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		addPicToGallery(newFile.getAbsolutePath());
		Log.d("Log", "Saved picture: " + newFile.getAbsolutePath());
		return newFile;
	}

	/**
	 * Takes the drop built from the photo and removes that photo from the pending map using its
	 * local path.
	 */
	public void syncLocalDrop(Drop drop) {
		this.localDrop = drop;
		pendingPhotos.remove(drop.getLocalPath());
	}

	/**
	 * Removes a photo whose upload failed from the pending map; the file on disk stays.
	 */
	public void savingFailed(File storedPhoto) {
		pendingPhotos.remove(storedPhoto.getAbsolutePath());
	}

	// add picture to users gallery
	private void addPicToGallery(String photoPath) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(photoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Forgets the newest pending photo, keeping the file on disk, closes the caption keyboard,
	 * fades back to camera mode and restarts the preview. lastKey throws when nothing is pending.
	 */
	public void onUndoButtonClick(View view) {
		Log.d(LOG_TAG, "Registered 'Undo' click");
		pendingPhotos.remove(pendingPhotos.lastKey());
		resetButtons();
		showCameraElements(false);
		refreshCamera();
	}

	/**
	 * Opens the caption only in metadata mode while it is closed; every other press closes it.
	 */
	public void onCaptionButtonClick(View view) {
		if (canAcceptCaption && !isCaptionButtonOn) {
			showCaptionInput();
		} else {
			hideCaptionInput();
		}
	}

	/**
	 * Posts the newest pending photo with a new local Drop, then returns to camera mode. The
	 * pending entry stays until syncLocalDrop or savingFailed removes it.
	 */
	public void onDropButtonClick(View view) {
		Log.d(LOG_TAG, "Registered 'Drop' click");
		localDrop = new Drop();
		addDrop(pendingPhotos.lastKey());
		resetButtons();
		refreshCamera();
		showCameraElements(false);
	}

	/**
	 * Resolves the typed place name first among nearby places and then among search results, and
	 * maps the spinner label to its permission value. It fills localDrop and posts the JSON
	 * request in the background. When no place matches, selectedPlace stays null and building the
	 * request throws, so the user sees the toast and nothing is posted; a null location ends the
	 * same way.
	 */
	private void addDrop(String photoPath) {
		JSONObject params = new JSONObject();
		String dropUrl = getString(R.string.server_location) + "/drops";
		Location currentLocation = locationHelper.mLocationClient
				.getLastLocation();
		Place selectedPlace = PlacesHelper.getPlaceFromName(autocompleteView.getText()
				.toString(), places);
		if (selectedPlace == null) {
			selectedPlace = PlacesHelper.getPlaceFromName(autocompleteView.getText()
					.toString(), autoCompletePlaces);
		}
		String permissionLabel = permissionSpinner.getSelectedItem().toString();
		String permission = SharingPermission.getEnumString(permissionLabel);
		String caption = captionBox.getText().toString().trim();
		localDrop.setPhotoLink(photoPath);
		localDrop.setLocalPath(photoPath);
		localDrop.setCaption(caption);
		localDrop.setPrivacy(permission);
		localDrop.setPlace(selectedPlace);
		localDrop.setLocation(currentLocation);
		localDrop.setUser(currentUser);
		localDrop.setActive(true);
		Date date = new Date();
		localDrop.setCreatedAt(date);
		localDrop.setUpdatedAt(date);
		try {
			params.put("photoPath", photoPath)
					.put("place", selectedPlace.toJsonString())
					.put("url", dropUrl)
					.put("token", currentUser.getSessionToken())
					.put("latitude",
							String.valueOf(currentLocation.getLatitude()))
					.put("longitude",
							String.valueOf(currentLocation.getLongitude()))
					.put("caption", caption)
					.put("sharingPermission", permission);
			new PostDropAsyncTask(this, onDropAdded)
					.execute(params);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Could not add location to Picture", Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	public void onFeedButtonClick(View view) {
		Log.d(LOG_TAG, "Registered 'Feed' click");
		goToFeedActivity();
	}

	/**
	 * Reorders an existing feed activity to the front instead of stacking a new one. Coordinates
	 * are passed as strings and left out when there is no location. The drop extra is null when no
	 * drop was built or serialization failed.
	 */
	private void goToFeedActivity() {
		Intent intent = FeedActivity.createIntent(this);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		try {
			Location currentLocation = locationHelper.mLocationClient
					.getLastLocation();
			intent.putExtra("myLat",
					Double.toString(currentLocation.getLatitude()));
			intent.putExtra("myLon",
					Double.toString(currentLocation.getLongitude()));
		} catch (NullPointerException e) {
			
		}
		// drop not null is not equivalent to a drop just sent
		String dropString = null;
		if (localDrop != null) {
			try {
				dropString = localDrop.toJsonString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		intent.putExtra(getString(R.string.local_drop_intent_extra), dropString);
		startActivity(intent);
	}

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, ImageCaptureActivity.class);
		return intent;
	}

	/**
	 * Claims every down event and turns a leftward fling into navigation to the feed.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			Log.d(LOG_TAG, "onDown: " + event.toString());
			return true;
		}

		/**
		 * diffX is start minus end, so it is positive for a leftward swipe. Starting at x 600 and
		 * ending at 400 gives 200 > 120, and at 300 px/s > 200 the feed opens. More than 250 px of
		 * vertical drift returns false.
		 */
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			boolean result = false;
			int diffY = (int) Math.abs(event1.getY() - event2.getY());
			int diffX = (int) (event1.getX() - event2.getX());
			if (diffY > SWIPE_MAX_OFF_PATH) {
				result = false;
			} else {
				if (diffX > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// swipe left
					goToFeedActivity();
				}
				result = true;
			}
			return result;
		}
	}

	/**
	 * A single tap in camera mode draws a 200-pixel marker for one second and focuses and meters
	 * on a 300-unit box in the camera's -1000 to 1000 coordinate space. A double tap in metadata
	 * mode opens the caption.
	 */
	class MyDoubleTapListener implements GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d(LOG_TAG, "onSingleTapConfirmed");
			if (camera != null && !savingPhoto) {
				camera.cancelAutoFocus(); // Cancel any previous
																	// focus actions
				Rect focusRect = calculateFocusArea(e.getX(), e.getY());
				Rect drawRect = getDrawRect(e.getX(), e.getY());
				drawingView.setHaveTouch(true, drawRect);
				drawingView.invalidate();
				// Turn off visualization of focus areas after 1 second
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Turn off focus areas
						drawingView.setHaveTouch(false, new Rect(0, 0, 0,
								0));
						// And make the visualization disappear
						drawingView.invalidate();
					}
				}, 1000);

			// Focus and metering share one area of maximum weight 1000. A camera that rejects
			// these parameters throws a RuntimeException, which is swallowed. The autofocus
			// callback cancels focus once it finishes.
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			focusAreas.add(new Camera.Area(focusRect, 1000));
			parameters.setFocusAreas(focusAreas);
			parameters.setMeteringAreas(focusAreas);
			try {
				camera.setParameters(parameters);
				camera.autoFocus(new AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {
						camera.cancelAutoFocus();
					}
				});
			} catch (RuntimeException e2) {

			}
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(LOG_TAG, "onDoubleTap");
			if (canAcceptCaption && !isCaptionButtonOn) {
				showCaptionInput();
				return true;
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Touches outside the controls layer also go to the gesture detector and are always consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.mDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * A 200-pixel square in view coordinates centred on the tap, e.g. a tap at (500, 800) gives
	 * (400, 700, 600, 900).
	 */
	private Rect getDrawRect(float x, float y) {
		final int FOCUS_AREA_SIZE = 200;
		int left = (int) (x - FOCUS_AREA_SIZE / 2);
		int top = (int) (y - FOCUS_AREA_SIZE / 2);
		int right = (int) (x + FOCUS_AREA_SIZE / 2);
		int bottom = (int) (y + FOCUS_AREA_SIZE / 2);

		return new Rect(left, top, right, bottom);
	}

	/**
	 * Maps view pixels to the camera's -1000 to 1000 range. With a 1000-pixel-wide preview, x 500
	 * maps to 0 and clamps to a box from -150 to 150, while x 990 maps to 980 and, since 980+150 >
	 * 1000, is pinned to a box from 700 to 1000.
	 */
	private Rect calculateFocusArea(float x, float y) {
		final int FOCUS_AREA_SIZE = 300;
		int left = clamp(
				Float.valueOf((x / cameraPreview.getWidth()) * 2000 - 1000)
						.intValue(), FOCUS_AREA_SIZE);
		int top = clamp(
				Float.valueOf((y / cameraPreview.getHeight()) * 2000 - 1000)
						.intValue(), FOCUS_AREA_SIZE);

		return new Rect(left, top, left + FOCUS_AREA_SIZE, top
				+ FOCUS_AREA_SIZE);
	}

	/**
	 * Returns the low edge of a box of focusAreaSize centred on the coordinate. When half the box
	 * would pass ±1000, the box is pinned inside the edge, its low edge at 1000 - focusAreaSize or
	 * -1000.
	 */
	private int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
		int result;
		if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000) {
			if (touchCoordinateInCameraReper > 0) {
				result = 1000 - focusAreaSize;
			} else {
				// E.g. -990 with a size of 300 passes the limit, so the box is pinned to run from
				// -1000 to -700.
				result = -1000;
			}
		} else {
			result = touchCoordinateInCameraReper - focusAreaSize / 2;
		}
		return result;
	}

	/**
	 * Returns true only when it actually closed an open caption, which lets the caller treat the
	 * action as consumed.
	 */
	private boolean resetButtons() {
		if (isCaptionButtonOn) {
			hideCaptionInput();
			return true;
		}
		return false;
	}

	/**
	 * Swaps in an uncaught-exception handler on the thread that calls init, the UI thread from
	 * onResume. The handler releases the camera before passing the error to the previous handler.
	 * init and finish must be paired, because finish assumes init stored a thread.
	 */
	private class UnexpectedTerminationHelper {
		private Thread mThread;
		private Thread.UncaughtExceptionHandler mOldUncaughtExceptionHandler = null;
		private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				releaseCamera();
				if (mOldUncaughtExceptionHandler != null) {
					// Give previous handler a chance (ex. default handler)
					mOldUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			}
		};

		void init() {
			mThread = Thread.currentThread();
			mOldUncaughtExceptionHandler = mThread.getUncaughtExceptionHandler();
			mThread.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
		}

		void finish() {
			mThread.setUncaughtExceptionHandler(mOldUncaughtExceptionHandler);
			mOldUncaughtExceptionHandler = null;
			mThread = null;
		}
	}

	/**
	 * The first back press closes an open caption; only when none is open does the activity handle
	 * back as usual.
	 */
	@Override
	public void onBackPressed() {
		if (!resetButtons()) {
			super.onBackPressed();
		}
	}
}
