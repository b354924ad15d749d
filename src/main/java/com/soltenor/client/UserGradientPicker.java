/*
 * Gives each username a solid oval drawable in one of five fixed colors and keeps it stable. The
 * first request for a name draws a random palette index different from the previous draw and
 * records that color in a map, so later requests for the name reuse it. The state belongs to the
 * instance, and getInstance lazily creates one shared instance.
 */
package com.soltenor.client;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UserGradientPicker {
	/**
	 * Index of the previous random draw; it starts at 0, so the very first draw never picks the
	 * first color.
	 */
	private int lastIndex;
	private Map<String, Integer> userColors;
	private List<Integer> colors;

	private static UserGradientPicker picker;
	
	public UserGradientPicker() {
		userColors = new HashMap<>();
		colors = new ArrayList<>();
		colors.add(Color.parseColor("#2B9464"));
		colors.add(Color.parseColor("#28ABE3"));
		colors.add(Color.parseColor("#F07818"));
		colors.add(Color.parseColor("#29ABA4"));
		colors.add(Color.parseColor("#35404F"));
	}
	
	public static UserGradientPicker getInstance() {
		if(picker != null) {
			return picker;
		} else {
			picker = new UserGradientPicker();
			return picker;
		}
	}
	
	public GradientDrawable getUserGradient(String username) {
		GradientDrawable gradient = null;
		if (userColors.containsKey(username)) {
			int color = userColors.get(username);
			// Gradient start and end are the same color, so the oval is a flat fill.
			gradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color,
							color });
		} else {
			// Pick a random color that differs from the last one picked
			int randomNumber = randInt(0, colors.size() - 1);
			while (randomNumber == lastIndex)
				randomNumber = randInt(0, colors.size() - 1);
			lastIndex = randomNumber;
			int randomColor = colors.get(randomNumber);
			gradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							randomColor, randomColor });
			userColors.put(username, randomColor);
		}
		gradient.setShape(GradientDrawable.OVAL);
		return gradient;
	}

	/**
	 * Inclusive on both ends: randInt(0, 4) calls nextInt(5) and adds 0, giving 0 to 4.
	 */
	public static int randInt(int min, int max) {
		Random rand = new Random();
		int randomNum = rand.nextInt((max - min) + 1) + min;
		return randomNum;
	}
}
