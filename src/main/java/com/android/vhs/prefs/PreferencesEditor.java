package com.android.vhs.prefs;

import android.content.SharedPreferences;

import lib.support.common.prefs.BasePreferencesEditor;
import lib.support.common.prefs.PreferenceEntry;

public final class PreferencesEditor extends BasePreferencesEditor {
	PreferencesEditor(SharedPreferences prefs) {
		super(prefs);
	}

	public PreferenceEntry getShotsButtonEnabled() {
		// Key must match PreferencesStore.getShotsButtonEnabled() so both touch one value.
		return entry("isShotsButtonEnabled");
	}
}
