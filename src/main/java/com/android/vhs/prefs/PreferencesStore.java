package com.android.vhs.prefs;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

/**
 * Wraps the private "UIPrefs" SharedPreferences file. getShotsButtonEnabled reads
 * isShotsButtonEnabled with false as the default.
 */
public final class PreferencesStore extends SharedPreferencesHelper {

	public PreferencesStore(Context context) {
		super(context.getSharedPreferences("UIPrefs",
				Context.MODE_PRIVATE));
	}

	public PreferencesEditor edit() {
		// The editor is built over the same preferences object, so values it writes are what
		// getShotsButtonEnabled later reads.
		return new PreferencesEditor(getSharedPreferences());
	}

	public BooleanPrefField getShotsButtonEnabled() {
		return booleanField("isShotsButtonEnabled", false);
	}

}
