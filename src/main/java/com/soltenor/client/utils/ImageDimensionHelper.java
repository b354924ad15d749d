/*
 * Works out pixel sizes for requested images as maps keyed "width" and "height". Screen-based
 * sizes start from the display size plus a computed width buffer, and are divided by a resource
 * factor when Wi-Fi is not connected. Thumbnails fix the width at 100 and keep the screen's aspect
 * ratio. Full-screen sizes come from the preferred or fallback resources. A value of -1 in either
 * key marks a full-size request.
 */
package com.soltenor.client.utils;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.WindowManager;

import com.soltenor.client.R;

import java.util.HashMap;
import java.util.Map;

public class ImageDimensionHelper {
	public static Map<String, Integer> getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int width = size.x;
		int height = size.y;

		Map<String, Integer> sizeMap = new HashMap<String, Integer>();

		sizeMap.put("width", width + getBuffer(display));

		sizeMap.put("height", height);

		return sizeMap;
	}

	/**
	 * Extra width derived from the gap between the usable and the real display height. With real
	 * 1080x1920 and usable height 1794, the factor is 0.934375 and the required width is about
	 * 1155.85. The 75.85 difference times aspect 0.5625 gives 42. Equal heights give 0.
	 */
	public static int getBuffer(Display display) {
		Point realSize = new Point();
		display.getRealSize(realSize);
		int realHeight = realSize.y;
		int realWidth = realSize.x;
		Point size = new Point();
		display.getSize(size);
		float aspectRatio = (float) realWidth / realHeight;

		// Calculate the scaling factor
		float scalingFactor = (float) size.y / realHeight;
		// Calculate the required width
		float requiredWidth = realWidth / scalingFactor;

		// Calculate the required padding
		float requiredPadding = (requiredWidth - realWidth) * aspectRatio;

		return (int) requiredPadding;
	}

	public static Map<String, Integer> getDimensions(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		Map<String, Integer> dimens = getScreenSize(context);

		if (!mWifi.isConnected()) {
			int scalingFactor = context.getResources().getInteger(R.integer.img_bytes_to_skip);
			// Integer division truncates, so a height of 1920 with factor 7 becomes 274.
			dimens.put("height", dimens.get("height")/scalingFactor);
			dimens.put("width", dimens.get("width")/scalingFactor);
		}

		return dimens;
	}

	public static Map<String, Integer> getThumbnailDimensions(Context context) {
		Map<String, Integer> dimens = getScreenSize(context);
		// Height over width: 1122x1920 gives about 1.711, so the thumbnail is 100 wide and 171
		// high.
		float aspectRatio = (float) dimens.get("height")/dimens.get("width");
		dimens.put("height", (int) (100 * aspectRatio));
		dimens.put("width", 100);

		return dimens;
	}

	public static Map<String, Integer> getFullScreenDimensions(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		Map<String, Integer> dimens = new HashMap<String, Integer>();
		if (mWifi.isConnected()) {
			int height = context.getResources().getInteger(R.integer.preferred_full_image_height);
			int width = context.getResources().getInteger(R.integer.preferred_full_image_width);
			dimens.put("height", height);
			dimens.put("width", width);
		} else {
			int height = context.getResources().getInteger(R.integer.fallback_full_image_height);
			int width = context.getResources().getInteger(R.integer.fallback_full_image_width);
			dimens.put("height", height);
			dimens.put("width", width);

		}
		return dimens;
	}

	public static boolean isFullSize(Map<String, Integer> dimensions) {
		return dimensions != null && 
				(dimensions.get("height") == -1 || dimensions.get("width") == -1);
	}
}
