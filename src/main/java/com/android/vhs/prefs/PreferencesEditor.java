/*
 * A typed editor over the given preferences that exposes the isShotsButtonEnabled boolean. Writes
 * can then be chained with other EditorHelper calls.
 */
package com.android.vhs.prefs;

import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.EditorHelper;

public final class PreferencesEditor extends EditorHelper<PreferencesEditor> {
	PreferencesEditor(SharedPreferences prefs) {
		super(prefs);
	}

	public BooleanPrefEditorField<PreferencesEditor> getShotsButtonEnabled() {
		return booleanField("isShotsButtonEnabled");
	}
}
