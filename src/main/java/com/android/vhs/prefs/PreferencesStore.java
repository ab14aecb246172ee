package com.android.vhs.prefs;

import android.content.Context;

import lib.support.common.prefs.BasePreferences;
import lib.support.common.prefs.BooleanPreference;

public final class PreferencesStore extends BasePreferences {

	public PreferencesStore(Context context) {
		// Backed by the private "UIPrefs" file.
		super(context.getSharedPreferences("UIPrefs",
				Context.MODE_PRIVATE));
	}

	public PreferencesEditor getShotsPreferences() {
		return new PreferencesEditor(getSharedPreferences());
	}

	public BooleanPreference getShotsButtonEnabled() {
		// Reads false until the key is written; PreferencesEditor uses the same key.
		return booleanPreference("isShotsButtonEnabled", false);
	}

}
