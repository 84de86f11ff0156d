/*
 * Keeps the product IDs of themes earned through promotions as a list in its own preferences file.
 * Element i is stored under "promotion_array_" + i, and the count under "promotion_array_size".
 * Saving appends an ID only when it is absent, and the lookup and listing methods rebuild the list
 * from these keys each time.
 */
package com.peldalia.weatherwise.themes.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PromotionManager {

	private static final String PREFERENCES_SIZE = "_size";

	private static final String PROMOTION_PREFERENCES_ARRAY = "promotion_array";

	private static final String PROMOTION_PREFERENCES_NAME = "promotion_prefs";

	public static boolean earnedThemeWithPromotion(String productID,
			Context context) {
		return saveElementToPreferencesArray(PROMOTION_PREFERENCES_NAME,
				PROMOTION_PREFERENCES_ARRAY, productID, context);
	}

	public static boolean isThemeEarnedFromPromotion(String productID,
			Context context) {
		return isElementInPreferencesArray(PROMOTION_PREFERENCES_NAME,
				PROMOTION_PREFERENCES_ARRAY, productID, context);
	}

	public static String[] getThemesEarnedFromPromotion(Context context) {
		return loadArray(PROMOTION_PREFERENCES_NAME, PROMOTION_PREFERENCES_ARRAY, context);
	}

	private static SharedPreferences getPreferencesWithName(
			String preferencesName, Context context) {
		return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	private static boolean saveElementToPreferencesArray(
			String preferencesName, String arrayToSaveName,
			String elementToSave, Context context) {
		SharedPreferences prefs = getPreferencesWithName(preferencesName,
				context);
		SharedPreferences.Editor editor = prefs.edit();

		String arrayToSaveSizeName = arrayToSaveName + PREFERENCES_SIZE;
		String arrayToSaveElement = arrayToSaveName + "_";
		int arraySize = 1;
		int index = 0;

		// A size of -1 means nothing was ever saved, so the element goes to index 0 with size 1.
		if (prefs.getInt(arrayToSaveName + PREFERENCES_SIZE, -1) != -1) {
			String[] preferencesArray = loadArray(preferencesName,
					arrayToSaveName, context);

			if (isElementInPreferencesArray(preferencesName, arrayToSaveName,
					elementToSave, context)) {
				// A duplicate writes nothing and is reported as saved.
				return true; // element has already been added
			}

			// Appends after the last element: with 2 stored (_0 and _1), the new ID goes to _2 and
			// the size becomes 3.
			arraySize = preferencesArray.length + 1;
			index = arraySize - 1;
		}

		editor.putInt(arrayToSaveSizeName, arraySize);
		editor.putString(arrayToSaveElement + index, elementToSave);

		// Returns the commit result, false when the write failed.
		return editor.commit();
	}

	private static boolean isElementInPreferencesArray(String preferencesName,
			String arrayToLoadName, String element, Context context) {
		String[] preferencesArray = loadArray(preferencesName, arrayToLoadName,
				context);

		for (int i = 0; i < preferencesArray.length; i++) {
			// Null entries, from a missing element key, are skipped; compareTo returning 0 means
			// the strings are equal.
			if (preferencesArray[i] != null
					&& preferencesArray[i].compareTo(element) == 0) {
				return true;
			}
		}

		return false;
	}

	private static String[] loadArray(String preferencesName,
			String arrayToLoadName, Context context) {
		SharedPreferences prefs = getPreferencesWithName(preferencesName,
				context);
		// A missing size key gives 0 and an empty array; a missing element key leaves null in its
		// slot.
		int size = prefs.getInt(arrayToLoadName + PREFERENCES_SIZE, 0);
		String array[] = new String[size];

		for (int i = 0; i < size; i++) {
			array[i] = prefs.getString(arrayToLoadName + "_" + i, null);
		}

		return array;
	}
}
