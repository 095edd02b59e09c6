/*
 * Keeps achievement progress earned while signed out, one int per id in private SharedPreferences
 * under the key "Ach" plus the id. unlock adds steps to the stored count and isUnlocked means a
 * count above zero. reset sets the count back to 0 once GooglePlayGameServices has sent it. One
 * instance serves the whole process, built from the first Context given.
 */
package com.evsavex.titanquest.social;

import android.content.Context;
import android.content.SharedPreferences;

public final class Achievements {
	protected static final String AchPrefFile		= "AchPrefFile";
	protected static final String AchPrefPrefix		= "Ach";

	private static Achievements instance;
	private SharedPreferences preferences;

	public static Achievements getInstance(Context context) {
		if (instance == null) {
			instance = new Achievements(context);
		}

		return instance;
	}

	private Achievements(Context context) {
		preferences	= context.getSharedPreferences(AchPrefFile, Context.MODE_PRIVATE);
	}

	public void unlock(String id, int numSteps) {
		String internalName = getInternalName(id);

		// A missing key reads as 0, so two unlock(id, 1) calls leave 2. commit writes
		// synchronously before it returns.
		int unlockedSteps	= preferences.getInt(internalName, 0);
		unlockedSteps		+= numSteps;

		preferences.edit().putInt(internalName, unlockedSteps).commit();
	}

	public void reset(String id) {
		String internalName = getInternalName(id);

		preferences.edit().putInt(internalName, 0).commit();
	}

	public boolean isUnlocked(String id) {
		String internalName = getInternalName(id);

		return preferences.getInt(internalName, 0) > 0;
	}

	public int getUnlockedValue(String id) {
		String internalName = getInternalName(id);

		return preferences.getInt(internalName, 0);
	}

	private String getInternalName(String id) {
		return AchPrefPrefix + id;
	}
}
